/*
 * Hosts one fragment page, named by class in the activity's intent. Launcher gathers the
 * fragment's class name, an optional theme and the arguments into that intent. onCreate applies
 * the theme before super.onCreate, builds a FrameLayout container whose id is looked up by name,
 * and creates the fragment by reflection on first creation only. addFragment replaces whatever
 * fills the container, and the back key is offered to an AbsFragment page before the activity
 * handles it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;

/**
 * An activity of the SDK that hosts one page, a fragment named in its intent:
 * {@code AbsActivity.with(activity, OperateActivity.class).fragment(Page.class).start()}.
 */
public class AbsActivity extends FragmentActivity {
    private static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    private static final String KEY_THEME = "AbsActivity.KEY_THEME";
    private static final String KEY_ARGUMENTS = "AbsActivity.KEY_ARGUMENTS";

    /**
     * Set in onCreate; addFragment and onBackPressed use it to find the page.
     */
    private int containerId;

    public static Launcher with(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Launcher(activity, activityClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        // 0 means no theme was given, so the manifest's theme stays.
        if (theme != 0) {
            // setTheme must come before super.onCreate and setContentView to apply to this
            // activity.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        containerId = ResUtils.id("m4399_id_fragment_container");
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        setContentView(container);

        // After a restart the fragment manager brings the page back by itself.
        String fragmentName = getIntent().getStringExtra(KEY_FRAGMENT);
        // With a saved state the fragment manager has already restored the page, and adding
        // another would stack a duplicate.
        if (savedInstanceState == null && fragmentName != null) {
            try {
                // Needs a public no-argument constructor, which the fragment manager also needs to
                // restore the page.
                Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
                // The bundle Launcher.start stores under KEY_ARGUMENTS; the arguments are null if
                // the intent has none.
                fragment.setArguments(getIntent().getBundleExtra(KEY_ARGUMENTS));
                addFragment(fragment, false);
            } catch (Exception e) {
                Logger.error(e);
                // A page that cannot be created closes the activity instead of leaving an empty
                // container on screen.
                finish();
            }
        }
    }

    /**
     * Shows the page in place of the current one.
     *
     * @param addToBackStack true to come back to the current page on the back key.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allowing state loss means a call after onSaveInstanceState does not throw, but the
        // change can be lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        // A page that returns true has handled the key itself; otherwise the default behaviour
        // pops the back stack or finishes the activity.
        if (current instanceof AbsFragment && ((AbsFragment) current).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * What to start: the page, its arguments and the activity's theme.
     */
    public static class Launcher {
        private final Activity activity;
        private final Intent intent;
        /**
         * Gathered across calls and written into the intent only by start.
         */
        private final Bundle arguments = new Bundle();

        Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Launcher fragment(Class<? extends Fragment> fragmentClass) {
            intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Launcher theme(int styleId) {
            intent.putExtra(KEY_THEME, styleId);
            return this;
        }

        /**
         * Given to the page as its arguments, and to the activity as extras.
         */
        public Launcher arguments(Bundle arguments) {
            if (arguments != null) {
                // Merged, so later calls add keys or overwrite those of earlier calls.
                this.arguments.putAll(arguments);
            }
            return this;
        }

        public Launcher extra(String key, String value) {
            // Shares the arguments bundle, so this extra also reaches the page as an argument.
            arguments.putString(key, value);
            return this;
        }

        public void start() {
            // The same bundle goes in twice: whole under KEY_ARGUMENTS for the page, and spread
            // into the intent's extras for the activity.
            intent.putExtra(KEY_ARGUMENTS, arguments);
            intent.putExtras(arguments);
            activity.startActivity(intent);
        }
    }
}
