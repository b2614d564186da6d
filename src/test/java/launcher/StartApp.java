/*
 * Drives the app under Robolectric from its launcher intent for twenty simulated seconds and
 * prints the text tree of each screen and dialog whenever it changes. start() keeps a list of
 * running activities. On each tick it prints every unfinished activity and the latest showing
 * dialog. It then drains the intents the application recorded as started, turning each into a
 * set-up activity or a printed system request, and advances the main looper's clock by a second.
 * The printed map holds the last dump of each activity or dialog object between ticks, so an
 * unchanged screen is not printed again.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbevio.ads.LaunchActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.StubServerProcess;

/**
 * Starts the app under Robolectric as a phone's launcher would, and prints what each screen shows.
 * It plays the host's part only: the MAIN/LAUNCHER intent, the activities the app starts, the
 * main looper and the clock. Run it with the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Keyed by the activity or dialog object itself, so two screens of the same class keep
     * separate last dumps.
     */
    private final Map<Object, String> printed = new HashMap<>();

    /** The servers are up before Robolectric creates the application, as a phone's network is. */
    @BeforeClass
    public static void startServer() throws Exception {
        // ensureRunning returns at once when something already listens, so a server from an
        // earlier run is reused.
        StubServerProcess.ensureRunning();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class);
        List<Activity> running = new ArrayList<>();
        // setup() runs create, start and resume and makes the window visible, so the first tick
        // already has views to print.
        running.add(Robolectric.buildActivity(LaunchActivity.class, launch).setup().get());
        // The host's clock runs for 20 s; the app moves on by itself, and every activity it starts
        // is started in turn.
        for (int second = 0; second < 20; second++) {
            for (Activity activity : running) {
                if (!activity.isFinishing()) {
                    print(activity, "screen " + activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
                }
            }
            // Only the most recent dialog is checked; an earlier one still showing under it is not
            // printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                print(dialog, "dialog " + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
            }
            // getNextStartedActivity removes the intent it returns, so this loop drains the queue
            // and handles each intent once.
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                // Intents are handled against the last activity in the list; a system request
                // returns that same activity, and the contains check keeps it from being added
                // twice.
                Activity started = start(next, running.get(running.size() - 1));
                if (!running.contains(started)) {
                    running.add(started);
                }
                next = shadowOf(app).getNextStartedActivity();
            }
            // idleFor advances the looper's fake clock by one second and runs whatever became due,
            // so delayed posts such as timeouts fire over the 20 ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The short real sleep gives work on other threads wall-clock time to post its results
            // before the next tick.
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Activity current) throws Exception {
        // An intent with no component, or one naming another package, is treated as a request to
        // the system rather than a screen of this app, and is never launched.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(current.getPackageName())) {
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            // A permission dialog is recognised by the action suffix together with a permission
            // request recorded on the current activity.
            if (request != null && intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
                // The player allows what the app asks for.
                System.out.println("== the system asks for " + String.join(", ", request.requestedPermissions) + ": allowed");
                shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
                // every requested permission is reported granted.
                int[] granted = new int[request.requestedPermissions.length];
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            } else {
                System.out.println("== the app asks the system for " + intent);
            }
            return current;
        }
        // The activity is built with the intent itself, so it sees the extras its starter put in.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Prints what is shown each time it changes. */
    private void print(Object shown, String title, View root) {
        StringBuilder views = new StringBuilder();
        dump(root, "  ", views);
        // Map.put returns the previous dump for this object, which is null the first time, so one
        // comparison both records the new dump and prints only when it differs.
        if (!views.toString().equals(printed.put(shown, views.toString()))) {
            System.out.print("== " + title + "\n" + views);
        }
    }

    private void dump(View view, String indent, StringBuilder out) {
        // A gone or invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with text prints its text, another leaf prints only its class name, and a
        // view group prints nothing itself but indents its children one level; e.g. a root
        // LinearLayout holding a TextView with text OK gives the single line "    TextView: OK".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (!(view instanceof ViewGroup)) {
            out.append(indent).append(view.getClass().getSimpleName()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
