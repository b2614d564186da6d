/*
 * Acts as a viewless bridge screen. It opens an external app's game detail page for a result as
 * soon as it is created, and closes when that app returns. On return it reports through
 * ActivityTracker's commentResultCallback. When the installed app version compares at or above
 * minVersion, the server's comment status decides OK or BAD; otherwise OK is reported without a
 * check. If no activity can handle the intent, it closes and starts GameBoxDownloader's default
 * download instead.
 */
package cn.m4399.operate.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;

public class CommentFragment extends OperateFragment {
    private static final String minVersion = "6.7.0.0";

    @Override
    protected int navBarType() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void initUI() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGameBox();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppUtils.compareVersion(AppUtils.gameBoxVersion(), minVersion) >= 0) {
            ActivityTracker.getInstance().commentManager.checkCommentStatus(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    // A successful status maps to OK, so the dialog counts an experience and
                    // closes. Anything else, including a failed request, maps to BAD.
                    ActivityTracker.getInstance().commentResultCallback.onResult(result.success() ?
                            AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            ActivityTracker.getInstance().commentResultCallback.onResult(AlResult.OK);
        }
        // close runs at once, before the asynchronous status check answers.
        close();
    }

    private void openGameBox() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        ActivityTracker operateProvider = ActivityTracker.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        // The extras carry the game id, user uid, client id, access token and device id, so the
        // target app can open the matching page for this user.
        intent.putExtra("game_id", operateProvider.config().box.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", operateProvider.getUser().uid);
        intent.putExtra("client_id", operateProvider.config().game.clientId);
        intent.putExtra("access_token", operateProvider.getUser().accessToken);
        intent.putExtra("device_id", operateProvider.deviceId());

        // Checked before launching, so a missing app leads to the download fallback rather than a
        // failed start.
        if (ActivityUtils.isResolvable(intent)) {
            startActivityForResult(intent, 0);
        } else {
            close();
            new GameBoxDownloader().downloadDefault(ActivityTracker
                            .getInstance().getActivity(), false);
        }
    }
}
