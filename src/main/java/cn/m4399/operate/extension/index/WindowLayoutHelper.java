/*
 * Sizes and places the SDK's side or bottom dialogs and their placeholders from a cached screen
 * size, and closes them through two app-wide broadcasts. getLayoutDimension is the core: it
 * measures the visible frame once, or again after checkOrientationChanged or setNeedRefresh, and
 * derives named widths and heights from fixed fractions of that size. setupDialogWindow,
 * adjustDialogLayout and bindDialogClickListeners read those dimensions to size windows and views,
 * and wire close buttons and outside taps to sendCloseBroadcasts. Each receiver from
 * registerCloseReceiver then finishes its activity or cancels its dialog. The cutout size is read
 * after layout through a posted runnable and cached in a static field.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.List;

public class WindowLayoutHelper {
    /**
     * Cached screen size in pixels, shared by all dialogs; getLayoutDimension replaces a value
     * only when a new reading differs by more than 50dp.
     */
    private static int screenWidth, screenHeight;
    /**
     * Set by checkOrientationChanged; while true, every getLayoutDimension call measures the
     * screen again.
     */
    private static boolean orientationChanged;
    /**
     * Set through setNeedRefresh and cleared after the next measurement, so it forces one
     * remeasure.
     */
    private static boolean needRefresh;
    /**
     * Time of the last ACTION_DOWN on either outside area, shared by both touch listeners in
     * adjustDialogLayout.
     */
    private static long lastTouchTime;
    private static final String
            closeUserCenterAction = "new.handler.close.user.center" + gameKey(),
            closeViceAction = "new.handler.close.vice" + gameKey();

    /**
     * Starts at -1, so the first check reports a change unless the config's orientation is also
     * -1.
     */
    private static int lastOrientation = -1;

    /**
     * The game's key, or "" when the class loads before the SDK has the game's config; the
     * actions' senders and receivers read the same constants, so they still meet.
     */
    static String gameKey() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config == null ? "" : config.getGameKey();
    }

    /**
     * 获取指定布局尺寸
     */
    public static int getLayoutDimension(Window window, String type) {
        // The tracked activity's frame gives the screen edges, while the passed window gives the
        // dialog's right edge; a missing activity, window or decor view returns 0 for every type.
        Activity activity = ActivityTracker.getInstance().getActivity();

        if (activity == null || window == null) {
            return 0;
        }

        Window currentWindow = activity.getWindow();
        if (currentWindow == null) {
            return 0;
        }

        View decorView = currentWindow.getDecorView();
        if (decorView == null) {
            return 0;
        }

        Rect activityRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(activityRect);
        int screenLef = activityRect.left;
        int screenRight = activityRect.right;

        View dialogView = window.getDecorView();
        Rect dialogRect = new Rect();
        dialogView.getWindowVisibleDisplayFrame(dialogRect);
        int dialogWidth = dialogRect.right;

        // Measures on the first call, after an orientation change or when a refresh was requested;
        // otherwise the cached size is reused.
        if (screenWidth == 0 || orientationChanged || needRefresh) {
            int width;
            // From API 28 the activity frame's right edge is the width; on API 26 it is the
            // dialog's right edge minus the activity's left inset; API 27 and older versions other
            // than 26 use right minus left of the activity frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                width = screenRight;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                width = Math.abs(dialogWidth) - screenLef;
            } else {
                width = Math.abs(screenRight) - screenLef;
            }
            // Changes up to 50dp keep the old value; e.g. at 3px per dp the threshold is 150px, so
            // a reading of 2280 against a cached 2340 leaves 2340 in place.
            if (Math.abs(width - screenWidth) > ResUtils.dpToPx(50f)) {
                screenWidth = width;
            }

            int height = ResUtils.screenHeight();
            if (Math.abs(height - screenHeight) > ResUtils.dpToPx(50f)) {
                screenHeight = height;
            }

            // Only the explicit refresh flag is cleared here; orientationChanged stays as
            // checkOrientationChanged left it.
            needRefresh = false;
        }
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // For cloud play in portrait, a landscape-shaped cache is swapped, and the swap stays in
        // the static fields for later calls.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            if (portrait && screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        // Landscape example with screenWidth 2340 and 48px for 16dp: left = 2340*11/32 = 804,
        // right = 585-48 = 537, viceWidth = 2340-804-537 = 999, width = 2340-537 = 1803, mainRight
        // = 2340-804-48 = 1488. Portrait sets left and right to 0.
        int left = (portrait) ? 0 : (screenWidth * 11) / 32;
        int right = (portrait)
                ? 0
                : ((screenWidth / 4) - ResUtils.dpToPx(16f));

        // Height types use screenHeight: for 2340, height is 2340*13/16 = 1901 and heightPadding
        // is 438 minus 20dp; an unknown type falls through to 0.
        switch (type) {
            case "left":
                return left;
            case "right":
                return right;
            case "width":
                return screenWidth - right;
            case "mainRight":
                return portrait ? 0 : screenWidth - left - ResUtils.dpToPx(16f);
            case "height":
                return (screenHeight * 13) / 16;
            case "heightPadding":
                return (screenHeight * 3 / 16 - ResUtils.dpToPx(20f));
            case "viceWidth":
                return screenWidth - left - right;
        }
        return 0;
    }

    // 注册关闭窗口广播
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog, String type) {
        // With no dialog the activity itself is finished; errors while finishing or cancelling are
        // printed and swallowed so the broadcast dispatch goes on.
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        // Registered on the Application context, so the receiver must later be removed through
        // unregisterCloseReceiver with the same returned object.
        activity.getApplication().registerReceiver(closeReceiver, buildCloseFilter(type));
        return closeReceiver;
    }

    /**
     * Only userCenter and vice map to actions; any other type yields a filter with no actions,
     * which matches no broadcast.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter intentFilter = new IntentFilter();
        switch (type) {
            case "userCenter":
                intentFilter.addAction(closeUserCenterAction);
                break;
            case "vice":
                intentFilter.addAction(closeViceAction);
                break;
        }
        return intentFilter;
    }

    /**
     * Closes the user center and the vice window together, whichever one triggered it.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendCloseUserCenterBroadcast(activity);
        sendCloseViceBroadcast(activity);
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver closeReceiver) {
        if (activity == null || closeReceiver == null) {
            return;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // printed and ignored, so a second unregister call has no further effect.
        try {
            activity.getApplication().unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册屏幕变化监听
     */
    public static void registerDisplayListener2(Activity activity, WindowLayoutHelper.DisplayChangeListener listener) {
        // DisplayManager exists from API 17; older devices register nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // The new Handler is bound to the calling thread's looper, so this must run on a thread
        // that has one, such as the main thread.
        displayManager.registerDisplayListener(listener, new Handler());
    }

    @SuppressLint("ClickableViewAccessibility")
    public static void adjustDialogLayout(final Dialog dialog) {
        // Both the real container and its placeholder get the same size; if either container is
        // missing, nothing is changed or wired.
        View relativeLayout = dialog.findViewById(ResUtils.id("m4399_ope_id_container"));
        View relativeLayoutClose = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        View relativeLayoutP = dialog.findViewById(ResUtils.id("m4399_ope_id_placeholder_container"));
        View relativeLayoutClose2 = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_placeholder_close"));

        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        Window dialogWindow = dialog.getWindow();

        if (relativeLayout != null && relativeLayoutP != null) {

            RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();

            if (containerLp == null) {
                return;
            }

            // Landscape gives width = left dimension plus 16dp and full height; portrait gives
            // full width and height = height dimension plus 20dp.
            containerLp.width = portrait
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : getLayoutDimension(dialogWindow, "left") + ResUtils.dpToPx(16f);
            containerLp.height = portrait
                    ? getLayoutDimension(dialogWindow, "height") + ResUtils.dpToPx(20f)
                    : ViewGroup.LayoutParams.MATCH_PARENT;

            relativeLayout.setLayoutParams(containerLp);

            RelativeLayout.LayoutParams containerLp2 = (RelativeLayout.LayoutParams) relativeLayoutP.getLayoutParams();

            if (containerLp2 == null) {
                return;
            }

            containerLp2.width = portrait
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : getLayoutDimension(dialogWindow, "left") + ResUtils.dpToPx(16f);
            containerLp2.height = portrait
                    ? getLayoutDimension(dialogWindow, "height") + ResUtils.dpToPx(20f)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            relativeLayoutP.setLayoutParams(containerLp2);

            // 点击竖屏半浮层之外区域，关闭窗口
            dialog.findViewById(ResUtils.id("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A down and an up within 200ms count as a tap outside the panel and close
                        // all windows; returning false leaves the event to other handlers.
                        if (System.currentTimeMillis() - lastTouchTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    }
                    return false;
                }

            });

            dialog.findViewById(ResUtils.id("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - lastTouchTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                    }
                    return false;
                }

            });

            // 窗口关闭按钮大小调整
            ViewGroup.LayoutParams layoutParams = relativeLayoutClose2.getLayoutParams();
            // The placeholder close button's params object is shared by both close buttons, so
            // they end up the same size: 64x20dp in portrait, 16x48dp in landscape.
            layoutParams.width = ResUtils.dpToPx(portrait ? 64f : 16f);
            layoutParams.height = ResUtils.dpToPx(portrait ? 20f : 48f);
            relativeLayoutClose.setLayoutParams(layoutParams);
            relativeLayoutClose2.setLayoutParams(layoutParams);
        }
    }

    public static void updatePlaceholderVisibility(Dialog dialog, int height) {
        final View relativeLayoutP = dialog.findViewById(ResUtils.id("m4399_ope_id_placeholder_container"));
        if (relativeLayoutP != null) {
            // Above 99 the real content shows: the placeholder hides and the close button appears;
            // at 99 or less the placeholder shows and the close button stays invisible but keeps
            // its space.
            relativeLayoutP.setVisibility((height > 99) ? View.GONE : View.VISIBLE);
        }
        View relativeLayoutClose = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        if (relativeLayoutClose != null) {
            relativeLayoutClose.setVisibility((height > 99) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @SuppressLint("RtlHardcoded")
    public static void setupDialogWindow(final Dialog dialog, boolean negativeApertureConfig, boolean hasClose) {
        // 对话框允许边缘触摸
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams params = window.getAttributes();
        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // Portrait windows sit at the bottom edge, landscape windows at the left edge.
        params.gravity = portrait ? Gravity.BOTTOM : Gravity.LEFT;

        final View closeBtn = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        final View closeBtnP = dialog.findViewById(ResUtils.id("m4399_ope_id_iv_placeholder_close"));
        // The callback can run twice, first with the cached cutout size and again after layout
        // when the cache was 0, so the attributes below are applied once per run.
        getCutoutHeight(window, new ResultCallback<Integer>() {
            @Override
            public void onResult(AlResult<Integer> result) {
                int rotationValue = getDisplayRotation();
                // The notch only shifts the landscape window when the display is rotated 90
                // degrees; otherwise the offset is 0.
                int notchHeight = (rotationValue == Surface.ROTATION_90 && !portrait) ? result.data() : 0;

                // With this flag the window lets outside touches through and is moved right by the
                // left dimension plus the notch; without it the separator lines hide and the close
                // buttons scroll their content by half a dp.
                if (negativeApertureConfig) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    params.x = getLayoutDimension(window, "left") + notchHeight;
                } else {

                    View lineS = dialog.findViewById(ResUtils.id("m4399_ope_id_line"));
                    if (lineS != null) {
                        lineS.setVisibility(View.GONE);
                    }
                    View lineS2 = dialog.findViewById(ResUtils.id("m4399_ope_id_placeholder_line"));
                    if (lineS2 != null) {
                        lineS2.setVisibility(View.GONE);
                    }

                    // 关闭按钮水平偏移
                    closeBtn.scrollTo(ResUtils.dpToPx(0.5f), 0);

                    closeBtnP.scrollTo(ResUtils.dpToPx(0.5f), 0);
                }

                // Landscape width is viceWidth plus half a dp on API 26 and later; portrait height
                // is the height dimension plus 20dp.
                params.width = portrait
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : getLayoutDimension(window, "viceWidth") + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? ResUtils.dpToPx(0.5f) : 0);
                params.height = portrait ? getLayoutDimension(window, "height") + ResUtils.dpToPx(20f)
                        : ViewGroup.LayoutParams.MATCH_PARENT;

                // A failure here is ignored, leaving the window's earlier attributes in effect.
                try {
                    window.setAttributes(params);
                } catch (Exception e1) {
                    // 忽略设置失败
                }
            }
        });

        // Same shared sizing as in adjustDialogLayout, done at once without waiting for the cutout
        // callback.
        ViewGroup.LayoutParams layoutParams = closeBtnP.getLayoutParams();
        layoutParams.width = ResUtils.dpToPx(portrait ? 64f : 16f);
        layoutParams.height = ResUtils.dpToPx(portrait ? 20f : 48f);
        closeBtn.setLayoutParams(layoutParams);
        closeBtnP.setLayoutParams(layoutParams);

        // Without a close option the buttons are only transparent and still take clicks.
        closeBtn.setAlpha(hasClose ? 1 : 0);
        closeBtnP.setAlpha(hasClose ? 1 : 0);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        // A click on the container itself also closes; children that handle their own clicks do
        // not pass them here.
        dialog.findViewById(ResUtils.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        closeBtnP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    public static void applyImmersiveFlags(Window window) {
        if (window == null) {
            return;
        }

        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // Landscape on API 21 and later draws a transparent navigation bar; on API 19 and 20 it
        // becomes translucent instead. Portrait keeps its bar settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !portrait) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !portrait) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // From API 29 the system contrast scrim behind both bars is turned off in either
        // orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Cached cutout size in pixels; 0 means not measured yet or no cutout found, so such a device
     * posts a new measurement on each call.
     */
    private static int cutoutHeight = 0;
    public static void getCutoutHeight(Window window, ResultCallback<Integer> callback) {

        AlResult result;
        // The callback always gets an immediate result with the current cache; when the cache is 0
        // on API 28 and later, a posted runnable reads the insets after layout and calls back
        // again only if a cutout rect exists.
        if (supportsDisplayCutout() && window != null) {
            if (cutoutHeight == 0) {
                final View decorView = window.getDecorView();
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        WindowInsets windowInsets = decorView.getRootWindowInsets();
                        if (windowInsets != null) {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if (displayCutout != null) {
                                List<Rect> rects = displayCutout.getBoundingRects();
                                if (rects != null && rects.size() > 0) {
                                    // Portrait takes the first cutout rect's height, landscape its
                                    // width; e.g. a rect from left 0 to right 90 gives 90.
                                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                        cutoutHeight = rects.get(0).bottom - rects.get(0).top;
                                    } else {
                                        cutoutHeight = rects.get(0).right - rects.get(0).left;
                                    }
                                    callback.onResult(new AlResult<>(AlResult.OK, cutoutHeight));
                                }
                            }
                        }
                    }
                });

                result = new AlResult<>(AlResult.OK, cutoutHeight);
            } else {
                result = new AlResult<>(AlResult.OK, cutoutHeight);
            }

        } else {
            result = new AlResult<>(AlResult.OK, cutoutHeight);
        }

        callback.onResult(result);
    }

    /**
     * Makes the next getLayoutDimension call remeasure the screen.
     */
    public static void setNeedRefresh(boolean needRefresh) {
        WindowLayoutHelper.needRefresh = needRefresh;
    }

    private static void sendCloseUserCenterBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    /**
     * 注销屏幕变化监听
     */
    public static void unregisterDisplayListener2(Activity activity, WindowLayoutHelper.DisplayChangeListener listener) {
        // Same API 17 guard as registering; a null activity or listener is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (activity != null && listener != null) {
            DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(listener);
        }
    }

    /**
     * Sets the placeholder's parent, hiding or showing the placeholder together with its outside
     * tap area.
     */
    public static void updatePlaceholderParentVisibility(Dialog dialog, int visibility) {
        View parent = dialog.findViewById(ResUtils.id("m4399_ope_id_placeholder_parent"));
        if (parent != null) {
            parent.setVisibility(visibility);
        }
    }

    public static void applyNotchLayout(Window window) {
        if (window == null) {
            return;
        }

        View notch = window.findViewById(ResUtils.id("m4399_ope_id_notch"));
        if (notch == null) {
            return;
        }

        final boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // Only landscape on API 28 and later extends into the cutout; otherwise the notch view is
        // left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !portrait) {
            try {
                // 要求界面内容延伸到 cutout 中
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception ignore) {
            }
            // At rotation 90 the layout extends behind the system bars and the notch spacer shows;
            // at other rotations those two flags are cleared and the spacer hides.
            final View decorView = window.getDecorView();
            // 布局延伸到系统栏区域
            decorView.setSystemUiVisibility((getDisplayRotation() == Surface.ROTATION_90) ?
                    (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) :
                    (decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE))
            );
            // 控制标题栏预留区域
            notch.setVisibility((getDisplayRotation() == Surface.ROTATION_90) ? View.VISIBLE : View.GONE);

            // The spacer's width follows the cutout size and may be set twice, once from the cache
            // and once after layout.
            getCutoutHeight(window, new ResultCallback<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    ViewGroup.LayoutParams lp = notch.getLayoutParams();
                    lp.width = result.data();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notch.setLayoutParams(lp);
                }
            });
        }
    }

    public static void sendCloseViceBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean supportsDisplayCutout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Reads the default display through the application context, not the dialog's own window.
     */
    private static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) AppContext.context().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * 绑定绘制dialog回调事件
     */
    public static void bindDialogClickListeners(final Activity activity) {
        if (activity == null) {
            return;
        }

        View relativeLayout = activity.findViewById(ResUtils.id("m4399_ope_id_container"));
        View relativeLayoutClose = activity.findViewById(ResUtils.id("m4399_ope_id_iv_close"));
        View relativeLayoutP = activity.findViewById(ResUtils.id("m4399_ope_id_placeholder_container"));
        View relativeLayoutClose2 = activity.findViewById(ResUtils.id("m4399_ope_id_iv_placeholder_close"));

        int left = getLayoutDimension(activity.getWindow(), "left");
        int right = getLayoutDimension(activity.getWindow(), "right");

        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        // Landscape pads both containers by the left and right dimensions; portrait makes taps on
        // the parent close, sets bottom gravity and sizes the container to the height dimension
        // plus 20dp.
        if (!portrait) {
            // 横屏
            relativeLayout.setPadding(left, 0, right, 0);
            relativeLayoutP.setPadding(left, 0, right, 0);
        } else {
            Window dialogWindow = activity.getWindow();
            // 竖屏
            View parentView = activity.findViewById(ResUtils.id("m4399_ope_id_parent"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = getLayoutDimension(dialogWindow, "height") + ResUtils.dpToPx(20f);
            relativeLayout.setLayoutParams(layoutParams);
        }

        relativeLayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });
        activity.findViewById(ResUtils.id("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });

        // Same shared close button sizing as the dialog methods, 64x20dp in portrait and 16x48dp
        // in landscape.
        ViewGroup.LayoutParams layoutParams = relativeLayoutClose2.getLayoutParams();
        layoutParams.width = ResUtils.dpToPx(portrait ? 64f : 16f);
        layoutParams.height = ResUtils.dpToPx(portrait ? 20f : 48f);
        relativeLayoutClose.setLayoutParams(layoutParams);
        relativeLayoutClose2.setLayoutParams(layoutParams);
    }

    /**
     * Returns true only on the first call after the config's orientation differs from the last one
     * seen; the flag also keeps getLayoutDimension remeasuring until a later call clears it.
     */
    public static boolean checkOrientationChanged() {
        OperateCenter operateCenter = OperateCenter.getInstance();
        if (operateCenter == null) {
            return false;
        }
        OperateConfig config = operateCenter.getConfig();
        if (config == null) {
            return false;
        }
        int currentOrientation = config.getOrientation();
        if (lastOrientation == currentOrientation) {
            orientationChanged = false;
        } else {
            lastOrientation = currentOrientation;
            orientationChanged = true;
        }
        return orientationChanged;
    }

    /**
     * All three callbacks are empty, so only an override gives a registered listener any effect.
     */
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int i) {
        }

        @Override
        public void onDisplayChanged(int i) {
        }

        @Override
        public void onDisplayRemoved(int i) {
        }
    }
}
