/*
 * Hosts the game box sign-in: onCreate launches it through GameBoxOauth, and onActivityResult
 * hands back whatever result arrives.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The game box sign-in, in the SDK's translucent activity: it starts the game box app with the
 * action of its extra (sign in or switch account) and hands the app's result to GameBoxOauth,
 * which finishes the activity.
 */
public class GameBoxFragment extends Fragment {
    private final GameBoxOauth oauth = new GameBoxOauth();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched only on first creation; a fragment recreated with saved state waits for the
        // result instead of starting the app again.
        if (savedInstanceState == null && getArguments() != null) {
            oauth.launchGameBoxOauth(this, getArguments().getString(GameBoxOauth.ACTION_OAUTH_KEY));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the request code is not checked here.
        oauth.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
