package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.network.ImageFetcher;

import java.io.File;

/**
 * The SDK's application context, with the game's config: set up once by the SDK's init.
 */
public final class AppContext extends ContextWrapper {
    private static AppContext instance;

    private final OperateConfig operateConfig;
    private final Config config = new Config();
    private final Settings settings = new Settings();
    /**
     * The SDK's part of its FileProvider's authority, "(package).(authority).FileProvider", which
     * the app's manifest declares.
     */
    public final String authority = "operate";
    /** The game's activity was full-screen at init. */
    public boolean fullScreen;

    private AppContext(Context base, OperateConfig operateConfig) {
        super(base);
        this.operateConfig = operateConfig;
        config.appKey = operateConfig.getGameKey();
        config.userAgent = "m4399-operate/" + ActivityTracker.getSdkVersion() + " (" + config.appKey + ")";
    }

    /**
     * The SDK's FileProvider's authority in this app.
     */
    public String fileProviderAuthority() {
        return getPackageName() + "." + authority + ".FileProvider";
    }

    public static void init(Context context, OperateConfig config) {
        instance = new AppContext(context.getApplicationContext(), config);
        instance.fullScreen = context instanceof Activity && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static AppContext context() {
        return instance;
    }

    public static boolean isDebug() {
        return instance.operateConfig.isDebugEnabled();
    }

    public static Config config() {
        return instance.config;
    }

    public static Settings settings() {
        return instance.settings;
    }

    public static AppInfo app() {
        return new AppInfo();
    }

    public static ImageFetcher imageFetcher() {
        return ImageFetcher.getInstance();
    }

    public static View inflate(int layoutId) {
        return LayoutInflater.from(instance).inflate(layoutId, null);
    }

    public static TransitionAnim transitionAnim() {
        return new TransitionAnim();
    }

    public static class Config {
        public String appKey;
        public String userAgent;
    }

    /**
     * The game and the SDK it runs, as crash reports name them.
     */
    public static class AppInfo {
        public final String gameKey = instance.config.appKey;
        public final String sdkName = "m4399-operate";
        public final String sdkVersion = ActivityTracker.getSdkVersion();

        /**
         * The SDK's folder in the app's private data.
         */
        public String dataDir() {
            return instance.settings.dir().getAbsolutePath();
        }
    }

    /**
     * Where the SDK keeps its preferences and files.
     */
    public static class Settings {
        public final String name = "m4399_operate";
        public final String dirName = "m4399";

        public File dir() {
            File dir = new File(instance.getFilesDir(), dirName);
            dir.mkdirs();
            return dir;
        }

        public String downloadDir() {
            File dir = instance.getExternalFilesDir(dirName);
            return (dir != null ? dir : dir()).getAbsolutePath();
        }
    }

    /**
     * The animations of the SDK's own page changes.
     */
    public static class TransitionAnim {
        public final int enterAnim = android.R.anim.fade_in;
        public final int exitAnim = android.R.anim.fade_out;
    }
}
