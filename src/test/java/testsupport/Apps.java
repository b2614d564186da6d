/*
 * Registers fake installed packages in Robolectric's package manager, so code that queries
 * installed apps or resolves intents finds them. install() writes a PackageInfo, adds one activity
 * named after the package, and gives that activity a DEFAULT-category filter for each action.
 * installGameBox() calls install with the fixed package name and its page actions, then adds a
 * view filter for its scheme and a launcher filter to the same activity. Every call goes through
 * the shadow of the current application's package manager, so all registrations share that one
 * package manager's state.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Other apps on the phone as the SDK finds them: installed at a version with one activity that
 * takes the actions given, and the game box with the actions of its pages.
 */
public final class Apps {
    /**
     * The package name used by every game box registration, so tests can look the app up by it.
     */
    public static final String GAME_BOX = "com.m4399.gamecenter";

    private Apps() {
    }

    /** The game box app, with the actions the SDK starts its pages by and its launcher entry. */
    public static void installGameBox(String version) {
        install(GAME_BOX, version, "com.m4399.gamecenter.action.ROUTER",
                "com.m4399.gamecenter.action.FORUMS_DETAILS", "com.m4399.gamecenter.action.GAME_DETAILS",
                "com.m4399.gamecenter.action.GAME_GIFT", "com.m4399.gamecenter.action.SHARE");
        IntentFilter detail = new IntentFilter(Intent.ACTION_VIEW);
        detail.addCategory(Intent.CATEGORY_DEFAULT);
        // Matches view intents whose data uses this scheme, with any host or path.
        detail.addDataScheme("m4399");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm().addIntentFilterForActivity(activity(GAME_BOX), detail);
        pm().addIntentFilterForActivity(activity(GAME_BOX), launcher);
    }

    /** Installs the app, or replaces it with this version. */
    public static void install(String packageName, String versionName, String... actions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        pm().installPackage(info);
        // Adds the activity only once, so calling install again for a new version does not create
        // a second one.
        pm().addActivityIfNotPresent(activity(packageName));
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents started as activities carry the DEFAULT category, so a filter
            // without it would never match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm().addIntentFilterForActivity(activity(packageName), filter);
        }
    }

    private static ComponentName activity(String packageName) {
        // Every fake app has exactly one activity, named by appending .MainActivity to the
        // package; e.g. a.b gives a.b.MainActivity.
        return new ComponentName(packageName, packageName + ".MainActivity");
    }

    private static ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }
}
