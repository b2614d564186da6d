/*
 * A two-button dialog with a title, a message, an optional icon and an optional negative button.
 * The setters only store values and return this for chaining. onCreate inflates the layout and
 * binds the views. applyContent copies the stored values into the views; it runs in onCreate and
 * again after every show. Button clicks go to a PermissionListener; the dialog does not dismiss
 * itself on either click.
 */
package com.zenbevio.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smg.bpb.m4399.R;

public class PermissionDialog extends Dialog {
    public TextView messageView;
    public TextView titleView;
    public Button negativeButton;
    public Button positiveButton;
    public ImageView image;
    public View divider;

    /**
     * -1 means no icon, and the image view is then hidden.
     */
    public int iconResId = -1;
    public String message;
    public String title;
    /**
     * These labels have no setter, so they are set through the public fields. Null or empty falls
     * back to the default labels.
     */
    public String positiveText;
    public String negativeText;
    public PermissionListener listener;

    public boolean hideNegative = false;
    public PermissionDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public PermissionDialog setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public PermissionDialog setListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public PermissionDialog setHideNegative(boolean bHide) { hideNegative = bHide; return this;}
    public PermissionDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        // Touching outside does not close the dialog. Back still can, because cancelable is left
        // unchanged.
        setCanceledOnTouchOutside(false);
        bindViews();
        // The views must be bound before applyContent, which uses them without null checks.
        applyContent();
        bindListeners();
    }

    @Override
    public void show() {
        super.show();
        // Reapplies the content after super.show, so values changed between shows appear. On the
        // first show, super.show runs onCreate, which has already applied them once.
        applyContent();
    }

    private void bindListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the click does nothing.
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
    }

    private void bindViews() {
        negativeButton = (Button) findViewById(R.id.per_negtive);
        positiveButton = (Button) findViewById(R.id.per_positive);
        titleView = (TextView) findViewById(R.id.per_title);
        messageView = (TextView) findViewById(R.id.per_message);
        image = (ImageView) findViewById(R.id.per_image);
        divider = findViewById(R.id.per_column_line);
    }

    private void applyContent() {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        else  {
            titleView.setVisibility(View.GONE);
        }
        // An empty message leaves the layout's own text in place, whereas an empty title hides the
        // title view.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        else {
            positiveButton.setText("确定");
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        else {
            negativeButton.setText("取消");
        }
        if (iconResId != -1) {
            image.setImageResource(iconResId);
            image.setVisibility(View.VISIBLE);
        }
        else {
            image.setVisibility(View.GONE);
        }

        // The divider is hidden along with the negative button, so no separator is left beside the
        // single button.
        if (hideNegative) {
            divider.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        else {
            negativeButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    public interface PermissionListener {

         void onPositiveClick();

         void onNegativeClick();
    }
}
