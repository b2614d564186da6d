// Plain stand-in for the Unity player library, written for this project from its callers; not the vendor's code.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain Activity whose content is a full-screen view standing for the game. */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stands where the real activity builds a UnityPlayer: no game runs, and no lifecycle or
        // input is passed on to one.
        FrameLayout game = new FrameLayout(this);
        game.setBackgroundColor(Color.BLACK);
        TextView label = new TextView(this);
        label.setText("Unity player");
        label.setTextColor(Color.WHITE);
        game.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(game, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
