package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.ActivityTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import testsupport.Dialogs;
import testsupport.StubServerProcess;

/**
 * The upgrade dialogs: in-app with its download, compulsory, and the web page of a game-box-only
 * upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeDialogTest {
    private final List<String> events = new ArrayList<>();
    private ApplicationInfo info;
    private String sourceDir;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServerProcess.ensureRunning();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInitializer.init(activity, new OperateConfig.Builder(activity).setGameKey("YOUR_GAME_KEY").build());
        await(() -> ActivityTracker.getInstance().config().box.gameId == 140001);
        info = RuntimeEnvironment.getApplication().getApplicationInfo();
        sourceDir = info.sourceDir;
    }

    @After
    public void tearDown() {
        info.sourceDir = sourceDir;
    }

    /** The installed game is version 1.0, whose patch the server knows. */
    private void installVersion1() throws Exception {
        File source = File.createTempFile("game", ".apk");
        Files.copy(new File("stubs/server/upgrade/game-1.0.apk").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        info.sourceDir = source.getPath();
    }

    private <T> UpgradeProgress<T> progress(final Object[] result) {
        return new UpgradeProgress<T>() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(long... values) {
                events.add("progress " + values[0]);
            }

            @Override
            public void onFinished(int code, String message, T data) {
                events.add("finished " + code);
                result[0] = data;
            }
        };
    }

    private UpgradeModel check() throws Exception {
        Object[] result = new Object[1];
        UpgradeFlow.checkUpgrade(this.<UpgradeInfo>progress(result));
        await(() -> events.contains("finished 200") || events.contains("finished 10501") || events.contains("finished 3"));
        return (UpgradeModel) result[0];
    }

    @Test
    public void theDialogsOfEachUpgradeType() throws Exception {
        UpgradeModel model = check();
        UpgradeFlow.showUpgradeDialog(model, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog && dialog.isShowing());
        Dialogs.tap(dialog, "m4399_id_tv_positive");
        Dialogs.awaitShown("m4399_id_tv_positive", "下载更新");
        Dialogs.tap(dialog, "m4399_id_tv_positive");
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != dialog) {
            // On a mobile network the player confirms the traffic first.
            Dialogs.tap(confirm, "m4399_id_tv_positive");
        }
        await(() -> String.valueOf(Dialogs.text(dialog, "m4399_ope_upd_tv_state")).contains("已下载"));

        JSONObject compulsory = new JSONObject().put("code", 200).put("result", new JSONObject()
                .put("version", "2.0.0").put("versioncode", 2).put("is_compel", "1").put("downurl", model.apkUrl()));
        UpgradeModel compel = new UpgradeModel();
        compel.parse(compulsory.getJSONObject("result"));
        UpgradeFlow.showUpgradeDialog(compel, null);
        Dialog forced = ShadowDialog.getLatestDialog();
        forced.onBackPressed();
        assertTrue(forced.isShowing());
    
        UpgradeModel web = new UpgradeModel();
        web.parse(new JSONObject().put("version", "2.0.0").put("versioncode", 2)
                .put("config", new JSONObject().put("game_box_only", 1).put("alt_url", "https://www.sdkvendor.example/game/140001")));
        UpgradeFlow.showUpgradeDialog(web, null);
        Dialog webDialog = ShadowDialog.getLatestDialog();
        assertEquals("UpgradeDialogs$WebUpdateDialog", webDialog.getClass().getName().replaceAll(".*\\.", ""));
        Dialogs.tap(webDialog, "m4399_id_tv_positive");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cn.m4399.operate.component.OperateActivity", page.getComponent().getClassName());
    }
}
