package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Other apps on the device as the SDK finds them: installed at a version, and the game box with
 * its router page that takes the SDK's intents.
 */
public final class Apps {
    public static final String GAME_BOX = "com.m4399.gamecenter";

    private Apps() {
    }

    /** Installs the app, or replaces it with this version. */
    public static void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        packages().installPackage(info);
    }

    public static void installGameBox(String version) {
        install(GAME_BOX, version);
        ComponentName router = new ComponentName(GAME_BOX, GAME_BOX + ".RouterActivity");
        packages().addActivityIfNotPresent(router);
        packages().addIntentFilterForActivity(router, new IntentFilter(GAME_BOX + ".action.ROUTER"));
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }
}
