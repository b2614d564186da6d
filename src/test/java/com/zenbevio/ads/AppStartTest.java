/*
 * Launches LaunchActivity the way the launcher would and answers its permission request by calling
 * onRequestPermissionsResult by hand. The main screen's start is a delayed post, so the looper is
 * run 2 s ahead before reading the started intent. The denial test first makes the package manager
 * ask for a rationale for every permission, which leads to the permission dialog instead of going
 * straight on.
 */
package com.zenbevio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.smg.bpb.m4399.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import testsupport.Views;

/**
 * Start: the launch screen asks for the permissions, then the main screen follows 2 s later; a
 * denial shows the permission dialog, whose button asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Uses the launcher's MAIN action and LAUNCHER category with an explicit class, so the
     * activity starts as from the home screen.
     */
    private LaunchActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    @Test
    public void theLaunchScreenAsksForPermissionsThenOpensTheMainScreen() {
        LaunchActivity activity = launch();
        assertTrue(Views.texts(activity.getWindow().getDecorView()).contains("健康游戏忠告"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One request covers every permission in LaunchActivity.permissions.
        assertEquals(LaunchActivity.permissions.length, request.requestedPermissions.length);

        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so this answers that every
        // permission is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Nothing starts at once; the main screen follows only after 2 s, and the launch screen
        // then finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDenialShowsThePermissionDialogWhoseButtonAsksAgain() {
        // With rationale set for every permission, a denial shows the dialog instead of going
        // straight on.
        for (String permission : LaunchActivity.permissions) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        LaunchActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the showing PermissionDialog, titled "authorization settings".
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertEquals("授权设置", ((TextView) dialog.findViewById(R.id.per_title)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(R.id.per_positive).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // The positive button sends a new request object, not the first one again.
        assertTrue(again != request);
        // The second answer, whatever it is, lets the game start.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
