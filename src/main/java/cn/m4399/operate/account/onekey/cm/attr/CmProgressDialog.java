/*
 * Loading dialog that shows a spinning image from the given icon resource in a fixed layout.
 * Cancel and outside touches are turned off, but the key listener dismisses the dialog on any key
 * release. The icon and rotation are applied whenever window focus changes, once the content view
 * exists.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtils;

public class CmProgressDialog extends AlertDialog {
    private final int loadingIconRes;

    public CmProgressDialog(Context context, int loadingIcon) {
        super(context);
        loadingIconRes = loadingIcon;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key release dismisses the dialog, not only back. Returning true only for
                // back consumes back events and lets other keys pass on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.layoutId("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, and restarts the animation each time. The
        // layout must contain this view or findViewById returns null.
        ImageView view = findViewById(ResUtils.id("ct_account_login_loading"));
        view.setImageResource(loadingIconRes);

        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), ResUtils.animId("ct_account_rotate_anim_iv"));
        view.startAnimation(rotateAnim);
    }
}
