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
 * The upgrade check against the server: a patch for the installed version, the apk alone, no
 * upgrade, and no source apk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeCheckTest {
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
    public void checkFindsAPatchOrTheApkOrNoUpgradeOrNoSource() throws Exception {
        installVersion1();
        UpgradeModel model = check();
        assertEquals("start", events.get(0));
        assertTrue(events.contains("finished 200"));
        assertEquals("2.0.0", model.apkVersionName());
        assertTrue(model.isPatchMode());

        events.clear();
        info.sourceDir = sourceDir;
        model = check();
        assertTrue(model.apkUrl().endsWith("/upgrade/game-2.0.apk"));
        assertFalse(model.isPatchMode());
    
        events.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        check();
        assertTrue(events.contains("finished 10501"));

        events.clear();
        info.sourceDir = null;
        assertNull(check());
        assertTrue(events.contains("finished 3"));
    }
}
