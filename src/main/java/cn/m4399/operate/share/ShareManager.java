/*
 * Builds a GameBoxLauncher aimed at its share page and opens it as an HTML dialog over the given
 * activity.
 */
package cn.m4399.operate.share;

import android.app.Activity;

import cn.m4399.operate.GameBoxLauncher;

/**
 * Shares the game through the game box's share page; without the game box its download page
 * opens.
 */
public class ShareManager {
    public static void show(Activity activity) {
        new GameBoxLauncher().openShare().launchHtmlDialog(activity);
    }
}
