/*
 * Calls the base class's check four times and changes the installed state between calls. In turn:
 * the version 1.0 apk is copied in, the test's own apk path is restored, the package's versionCode
 * is raised to 2, and the source path is cleared. Each check records progress events and returns
 * the model handed to onFinished, or null when none came.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The upgrade check against the server: a patch for the installed version, the apk alone, no
 * upgrade, and no source apk.
 */
public class UpgradeCheckTest extends UpgradeTestBase {
    @Test
    public void checkFindsAPatchOrTheApkOrNoUpgradeOrNoSource() throws Exception {
        installVersion1();
        UpgradeModel model = check();
        assertEquals("start", events.get(0));
        // check waits for one of three finish codes, and 200 is the one that comes with an upgrade
        // found.
        assertTrue(events.contains("finished 200"));
        assertEquals("2.0.0", model.apkVersionName());
        assertTrue(model.isPatchMode());

        events.clear();
        // With the test's own apk path restored, the model carries the full apk instead of a
        // patch.
        info.sourceDir = sourceDir;
        model = check();
        assertTrue(model.apkUrl().endsWith("/upgrade/game-2.0.apk"));
        assertFalse(model.isPatchMode());
    
        events.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        // With versionCode 2 installed, the check finishes with 10501 instead of 200.
        check();
        assertTrue(events.contains("finished 10501"));

        events.clear();
        // With no source path, check finishes with 3 and hands back no model.
        info.sourceDir = null;
        assertNull(check());
        assertTrue(events.contains("finished 3"));
    }
}
