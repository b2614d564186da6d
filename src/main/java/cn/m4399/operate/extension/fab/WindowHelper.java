/*
 * Builds the overlay window parameters and works out the usable screen size that the float ball is
 * placed within. createLayoutParams picks a window type by context and API level, and sets flags
 * so the ball window takes no focus and lets touches outside it pass through. getScreenSizePair
 * starts from the default display's reported size and corrects it for notch, status bar,
 * navigation bar and certain brands. It has one path for API 28 and above and another for lower
 * levels. Which axis gets the correction depends on the configured orientation.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.component.NavBarHelper;
import cn.m4399.operate.support.DeviceInfo;

public class WindowHelper {

    static WindowManager.LayoutParams createLayoutParams(Context context) {
        final int s = Build.VERSION.SDK_INT;
        final WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
        // Not focusable keeps key input in the app's window; not touch modal sends touches outside
        // the ball to the windows behind; no layout limits lets the window extend past the screen
        // bounds.
        wm.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (s >= 28 && NavBarHelper.hasNavBar()) {
            wm.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // An Activity context gets an application window. Otherwise the type depends on the API
        // level: TYPE_PHONE below 19, TYPE_TOAST on 19 to 24 (TYPE_PHONE for Xiaomi), TYPE_PHONE
        // on 25, and TYPE_APPLICATION_OVERLAY from 26.
        if (context instanceof Activity) {
            wm.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (s < Build.VERSION_CODES.KITKAT) {
            wm.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (s < Build.VERSION_CODES.N_MR1) {
            if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                wm.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                wm.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        } else if (s >= 26) {
            wm.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wm.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        wm.format = PixelFormat.RGBA_8888;
        // Top-start gravity makes x and y offsets from the top-left corner, the same frame posX
        // and posY use.
        wm.gravity = Gravity.START | Gravity.TOP;

        wm.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The current time makes each window's title distinct.
        wm.setTitle("GameAssistWindow:" + System.currentTimeMillis());
        StatusBarCompat.adjustLayoutParams(wm);
        return wm;
    }

    /**
     * Returns (width, height). Every status-bar and navigation-bar correction goes to the height
     * in portrait and to the width in landscape.
     */
    public static Pair<Integer, Integer> getScreenSizePair(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int w = wm.getDefaultDisplay().getWidth();
        int h = wm.getDefaultDisplay().getHeight();
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        int statusBarHeight = StatusBarCompat.getStatusBarHeight(context);
        boolean hasNavBar = NavBarHelper.hasNavBar();
        String brand = Build.BRAND;

        if (DeviceInfo.sdkInt >= 28) {
            final Point p = new Point();
            wm.getDefaultDisplay().getRealSize(p);

            // True when the real size exceeds the reported size by more than the status bar along
            // the portrait or landscape axis. Example: real 2400, reported 2200, status bar 80
            // gives 2400 > 2280, so true. For ZTE the NavBarHelper.hasNavBar field decides
            // instead.
            boolean statusBarOverlaped = portrait ? p.y > h + statusBarHeight :
                    p.x > w + statusBarHeight;
            if (statusBarOverlaped && "ZTE".equals(brand)) {
                statusBarOverlaped = NavBarHelper.hasNavBar;
            }

            // Switches to the real display size when there is a notch, when the overlap comes with
            // a nav bar, or on ZTE without the overlap. The status bar is then subtracted again,
            // except with a notch or on the blackshark and HONOR brands.
            if (StatusBarCompat.getNotchHeight() != 0 ||
                    (statusBarOverlaped && hasNavBar) ||
                    (!statusBarOverlaped && "ZTE".equals(brand))) {
                // Use the real display size
                h = p.y;
                w = p.x;
                if (StatusBarCompat.getNotchHeight() == 0 && !"blackshark".equals(brand)
                        && !"HONOR".equals(brand)) {
                    if (portrait) {
                        h -= statusBarHeight;
                    } else {
                        w -= statusBarHeight;
                    }
                }
            }

            // With a notch, the overlap and no nav bar, the bottom inset from NavBarHelper is also
            // taken off.
            if (StatusBarCompat.getNotchHeight() != 0 && statusBarOverlaped && !hasNavBar) {
                // Remove the bottom inset.
                int navHeight = NavBarHelper.getBottomInset(true, context);
                if (portrait) {
                    h -= navHeight;
                } else {
                    w -= navHeight;
                }
            }
        }

        // Below API 28, tall screens drop the status bar and add the bottom inset when a nav bar
        // exists; ZTE devices without a nav bar add twice the status bar height.
        if (DeviceInfo.sdkInt < 28) {
            if (isTallScreen(context)) {
                if (portrait) {
                    h = h - statusBarHeight + (hasNavBar ?
                            NavBarHelper.getBottomInset(true, context) : 0);
                } else {
                    w = w - statusBarHeight + (hasNavBar ?
                            NavBarHelper.getBottomInset(true, context) : 0);
                }
            } else if ("ZTE".equals(brand) && !NavBarHelper.hasNavBar) {
                // Add twice the status bar height
                if (portrait) {
                    h += statusBarHeight * 2;
                } else {
                    w += statusBarHeight * 2;
                }
            }
        }

        return new Pair<>(w, h);
    }

    /**
     * Compares the long side of the real display to the short side. Example: 2160x1080 gives 2.0,
     * which counts as tall; 1920x1080 gives about 1.78, which does not. Below API 21, or without a
     * WindowManager, the result is false.
     */
    private static boolean isTallScreen(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point max = new Point();
            display.getRealSize(max);
            float width = max.x < max.y ? max.x : max.y;
            float height = max.x < max.y ? max.y : max.x;
            //the value of tall screen which aspect radio is 19.5:9 and 18:9.
            return height / width >= 1.97f;
        }
        return false;
    }
}
