/*
 * Lets the page's link pick its orientation. "land" or "landscape" selects sensor landscape, and
 * "port" or "portrait" selects sensor portrait.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The 54 customer service system's page, in the orientation its link asks for ("land" or
 * "port"), else in the game's.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate. The literal is on the left, so a null orientation, or any
        // other value, leaves the orientation unchanged.
        if ("land".equals(orientation) || "landscape".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("port".equals(orientation) || "portrait".equals(orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
