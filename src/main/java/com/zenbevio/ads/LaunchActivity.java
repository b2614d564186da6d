/*
 * Entry screen that asks for five runtime permissions and then opens MainActivity after a 2-second
 * delay. onCreate drops a duplicate launcher start, calls delete on the app's external Downloads
 * directory and calls requestPermissions. If nothing is missing, MainActivity is scheduled at
 * once; otherwise onRequestPermissionsResult decides. On the first denied result it shows one of
 * two dialogs, one that asks again and one that opens the app's system settings page. Any later
 * result, or a return from settings through onResume, schedules MainActivity whatever was granted.
 */
package com.zenbevio.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.smg.bpb.m4399.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class LaunchActivity extends Activity {
    public static int launchCount = 0;
    /**
     * Set when the switch to MainActivity is queued; later permission results are then ignored.
     */
    public boolean mainScheduled;
    /**
     * Set when the settings page is opened, so onResume knows the user is coming back from it.
     */
    public boolean settingsOpened;
    /**
     * One entry per permission, in the order of the permissions array: 0 means granted or not yet
     * reported, -1 means denied, and -2 means denied with no rationale left to show.
     */
    public int[] permissionResults;
    /**
     * Number of permission results handled; a denial can open a dialog only while this is 0.
     */
    public int requestCount;


    /**
     * 权限
     */
    private static final int PERMISSIONS_CODE = 100;
    /**
     * Requested all together, and hasMissingPermissions checks each of them.
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    static {
        new Handler();
        new Runnable() {
            @Override
            public void run() {

                launchCount++;
            }
        };
    }

    public LaunchActivity() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    private void openMainActivity() {

        startActivity(new Intent(this, MainActivity.class));
        // Finishing here keeps the back button from returning to this screen.
        finish();
    }

    private void scheduleMainActivity() {
        // Set before the delay so that results arriving during the 2 seconds do not open a dialog.
        mainScheduled = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, 2000);
    }

    private void requestPermissions() {
        // Requests all five together even when only some are missing; with none missing it skips
        // the system prompt entirely.
        if (hasMissingPermissions()) {
            AppUtils.log("获取权限");
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_CODE);
        } else {
            AppUtils.log("已经拥有权限");
            scheduleMainActivity();
        }
    }

    public boolean hasMissingPermissions() {
        for (String permission : permissions) {
            // Returns at the first permission that is not granted.
            if (AppUtils.checkSelfPermission(getApplicationContext(),permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start into a task that already runs the game finishes at once instead of
        // stacking a second launch screen.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.activity_launch_health);

        mainScheduled = false;
        // Entries start at 0 and are filled only for permissions the result actually reports.
        permissionResults = new int[permissions.length];
        requestCount = 0;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //删除下载目录
        File fileDirectory2 = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (fileDirectory2 != null && fileDirectory2.exists()) {
            fileDirectory2.delete();
        }

        requestPermissions();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume for Umeng's session tracking.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_CODE) {
            boolean granted = true;
            if (grantResults.length > 0) {

                // Results are matched to the stored array by name, so the order and number of
                // returned permissions do not matter.
                for (int grantIndex = 0; grantIndex < permissions.length; grantIndex++) {
                    for (int permIndex = 0; permIndex < this.permissions.length; permIndex++) {
                        if (TextUtils.equals(permissions[grantIndex], this.permissions[permIndex]))
                            permissionResults[permIndex] = grantResults[grantIndex];
                    }
                }

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;

                        // If no rationale is to be shown after a denial, the system will not ask
                        // again, so the entry is marked -2.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this, this.permissions[i])) {
                            permissionResults[i] = -2;  // Never ask
                        }
                    }
                }
            } else {
                // An empty result means the request was interrupted, which counts as a denial.
                granted = false;
            }

            // Returns before requestCount++, so the count does not change once the switch is
            // queued.
            if (mainScheduled) {
                return;
            }

            // Example: first result with one denial opens a dialog; if the user asks again, the
            // second result arrives with requestCount 1 and goes straight to scheduleMainActivity.
            if (!granted && requestCount <= 0) {
                PermissionDialog permissionDialog;

                boolean canAskAgain = false;

                // A plain -1 means at least one permission can still be requested from the system.
                for (int i = 0; i < permissionResults.length; i++) {
                    if (permissionResults[i] == -1) {
                        canAskAgain = true;
                        break;
                    }
                }
                if (canAskAgain) {

                    permissionDialog = new PermissionDialog(this);
                    final PermissionDialog finalDialog = permissionDialog;
                    permissionDialog.setListener(new PermissionDialog.PermissionListener() {
                        @Override
                        public void onPositiveClick() {
                            finalDialog.dismiss();
                            // Asks the system again; the result comes back into this method.
                            requestPermissions();
                        }

                        @Override
                        public void onNegativeClick() {
                            finalDialog.dismiss();
                        }
                    });
                    permissionDialog.setMessage("需要您提供以下权限：设备信息、存储信息、位置信息。");
                    permissionDialog.setIconResId(R.drawable.img_shouquanshezhi);

                    permissionDialog.setTitle("授权设置");
                    permissionDialog.setHideNegative(true);
                } else {

                    permissionDialog = new PermissionDialog(this);
                    final PermissionDialog finalDialog = permissionDialog;
                    permissionDialog.setListener(new PermissionDialog.PermissionListener() {
                        @Override
                        public void onPositiveClick() {
                            finalDialog.dismiss();
                            // Opens the system page for this app's details, using a package: uri
                            // built from the package name.
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            settingsOpened = true;
                        }

                        @Override
                        public void onNegativeClick() {
                            finalDialog.dismiss();
                        }
                    });
                    permissionDialog.setMessage("需要您提供以下权限：设备信息、存储信息、位置信息。");
                    permissionDialog.setIconResId(R.drawable.img_shouquanshezhi);

                    permissionDialog.setTitle("授权设置");
                    permissionDialog.setHideNegative(true);
                }

                permissionDialog.show();
            } else {
                scheduleMainActivity();
            }
            // Counted whether a dialog was shown or the main activity was scheduled.
            requestCount++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Back from the app's settings page: the game goes on.
        if (settingsOpened) {
            settingsOpened = false;
            scheduleMainActivity();
        }
    }

}
