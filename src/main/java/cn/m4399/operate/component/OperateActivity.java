/*
 * Locks the SDK's page activity to the orientation in the game's config, when a config exists.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's activity for its pages, in the game's orientation unless the page sets its own.
 */
public class OperateActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate. With no config, the activity keeps
        // whatever orientation it would otherwise get.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);
    }
}
