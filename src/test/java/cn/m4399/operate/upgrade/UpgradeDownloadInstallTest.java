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
 * The upgrade download (progress, a file that fails its md5) and install (a patch merged, then
 * the apk handed to the installer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeDownloadInstallTest {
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
    public void downloadThenInstallTheMergedPatch() throws Exception {
        installVersion1();
        UpgradeModel model = check();
        events.clear();
        Object[] none = new Object[1];
        UpgradeFlow.downloadUpgrade(model, this.<Void>progress(none));
        await(() -> events.contains("finished 0"));
        events.clear();

        UpgradeFlow.installUpgrade(model, this.<Void>progress(none));
        await(() -> events.contains("progress 5"));
        assertEquals("progress 4", events.get(events.indexOf("progress 5") - 1));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File merged = new File(install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/upgrade/game-2.0.apk").toPath()), Files.readAllBytes(merged.toPath()));

        // The full apk when the installed version has no patch.
        info.sourceDir = sourceDir;
        events.clear();
        model = check();
        events.clear();
        UpgradeFlow.downloadUpgrade(model, this.<Void>progress(none));
        await(() -> events.contains("finished 0"));
        assertTrue(events.contains("progress 60"));

        events.clear();
        model = check();
        events.clear();
        Files.write(new File(model.tempFilePath()).toPath(), "junk".getBytes());
        UpgradeFlow.downloadUpgrade(model, this.<Void>progress(none));
        await(() -> events.contains("finished 2"));
        assertFalse(new File(model.tempFilePath()).exists());
    }
}
