/*
 * Gives the upgrade tests a started SDK and a way to run each UpgradeFlow step. setUp waits until
 * the configuration with box.gameId 140001 has loaded, before any test calls check. It also keeps
 * the application's real sourceDir, so tests can point at another apk and tearDown can put the
 * real one back. progress turns every callback into a string in events and stores onFinished's
 * data in the array it was given. check reads that array once one of its three finish codes has
 * appeared.
 */
package cn.m4399.operate.upgrade;

import static testsupport.StubServerProcess.await;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.ActivityTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import testsupport.StubServerProcess;

/**
 * The upgrade tests' common part: the SDK started with the game's settings loaded, the installed
 * apk the check hashes, and the progress events of each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class UpgradeTestBase {
    /**
     * Shared by every progress callback. Tests clear it between steps, because the awaits look for
     * codes anywhere in it.
     */
    protected final List<String> events = new ArrayList<>();
    /**
     * The application's live ApplicationInfo; setting its sourceDir changes the apk the check
     * hashes.
     */
    protected ApplicationInfo info;
    /**
     * The sourceDir found at setUp. tearDown restores it so a changed path does not carry into the
     * next test.
     */
    protected String sourceDir;
    protected Activity activity;

    @Before
    public void setUp() throws Exception {
        // The stub server must be running before init, whose settings load is awaited right after.
        StubServerProcess.ensureRunning();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInitializer.init(activity, new OperateConfig.Builder(activity).setGameKey("YOUR_GAME_KEY").build());
        // Checks only start once the game's settings are loaded into ActivityTracker's config.
        await(() -> ActivityTracker.getInstance().config().box.gameId == 140001);
        info = RuntimeEnvironment.getApplication().getApplicationInfo();
        sourceDir = info.sourceDir;
    }

    @After
    public void tearDown() {
        info.sourceDir = sourceDir;
    }

    /** The installed game is version 1.0, whose patch the server knows. */
    protected void installVersion1() throws Exception {
        // A temp copy, so the test never touches the version 1.0 apk it copies from.
        File source = File.createTempFile("game", ".apk");
        Files.copy(new File("stubs/server/upgrade/game-1.0.apk").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // sourceDir now points at the copy until tearDown restores it.
        info.sourceDir = source.getPath();
    }

    protected <T> UpgradeProgress<T> progress(final Object[] result) {
        return new UpgradeProgress<T>() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(long... values) {
                // Only the first value is recorded, so "progress 5" means values[0] was 5.
                events.add("progress " + values[0]);
            }

            @Override
            public void onFinished(int code, String message, T data) {
                events.add("finished " + code);
                // The slot keeps whatever onFinished got, null included, which is how check
                // returns null for code 3.
                result[0] = data;
            }
        };
    }

    protected UpgradeModel check() throws Exception {
        Object[] result = new Object[1];
        UpgradeFlow.checkUpgrade(this.<UpgradeInfo>progress(result));
        // 200, 10501 and 3 are the only finish codes this waits for; any other code never meets
        // the condition.
        await(() -> events.contains("finished 200") || events.contains("finished 10501") || events.contains("finished 3"));
        // The data handed to onFinished is cast to UpgradeModel, so it must be one or null.
        return (UpgradeModel) result[0];
    }
}
