package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StubServerProcess.await;

import android.content.Intent;

import cn.m4399.operate.UpgradeProgress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The upgrade download (progress, a file that fails its md5) and install (a patch merged, then
 * the apk handed to the installer).
 */
public class UpgradeDownloadInstallTest extends UpgradeTestBase {
    @Test
    public void downloadThenInstallTheMergedPatch() throws Exception {
        installVersion1();
        UpgradeModel model = check();
        events.clear();
        Object[] none = new Object[1];
        // Installed as soon as the download ends.
        final UpgradeModel patch = model;
        UpgradeFlow.downloadUpgrade(model, new UpgradeProgress<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long... values) {
            }

            @Override
            public void onFinished(int code, String message, Void data) {
                UpgradeFlow.installUpgrade(patch, UpgradeDownloadInstallTest.this.<Void>progress(none));
            }
        });
        await(() -> events.contains("progress 5"));
        assertEquals("progress 4", events.get(events.indexOf("progress 5") - 1));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Handed over as content, as a file URI leaving the app throws from N on.
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/upgrade/game-2.0.apk").toPath()),
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()).readAllBytes());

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
