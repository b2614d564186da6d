/*
 * Shows a finished recording with a rounded preview image and a grid of three share channels, and
 * sends the video to the chosen one. The video is identified by a static path set in showDialog,
 * and its VideoModel comes from the container's video store. When the store has no entry,
 * launchShareTarget asks the store for a thumbnail and looks the path up again 500 ms later. The
 * game store channel checks the store app's version and a LimitService limit, then hands the
 * cover, video and thumbnail to the store's publish screen. The other two channels send the file
 * to a fixed activity with ACTION_SEND. The caller's callback is wrapped so that, on success, the
 * store entry for the path can be deleted.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.LimitService;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Toaster;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.VideoRecordContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Video publish view, sharing to the game store, QQ and WeChat.
 */
public class PublishDialog extends ActionDialog {

    private static final String QQ_JUMP_ACTIVITY =
            "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY =
            "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String GAME_STORE_VERSION = "6.7.0";
    private static final String FILE_PROVIDER_VERSION = "6.8.0";
    /**
     * Shared by all instances and set by showDialog before the dialog is built. initView and the
     * delayed lookups in launchShareTarget read it.
     */
    private static String videoPath;
    /**
     * Set once a thumbnail has been requested for an uncached video. Later taps then do not
     * request again, and the delayed task knows to reload the model.
     */
    private boolean cacheRequested;
    /**
     * Null when the video store had no entry for the path at open; the delayed lookup fills it in.
     */
    private VideoModel model;
    private final ResultCallback<Void> callback;

    PublishDialog(Activity activity, VideoModel model, ResultCallback<Void> cb) {
        super(activity, new AbsDialog.DialogBuilder()
                .width(ResUtils.dimenId("m4399_dialog_width_304"))
                .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .layout(ResUtils.layoutId("m4399_record_publish_dialog")));
        this.model = model;
        this.callback = cb;
        setOwnerActivity(activity);
    }

    private void setupShareChannels(final Activity activity, GridView gvChannel) {
        final List<ShareItemHolder.ShareItem> items = new ArrayList<>();
        items.add(new ShareItemHolder.ShareItem(
                ResUtils.getString(ResUtils.stringId("m4399_ope_share_game_store")),
                ResUtils.drawableId("m4399_ope_share_gamebox_icon")));
        items.add(new ShareItemHolder.ShareItem(
                ResUtils.getString(ResUtils.stringId("m4399_ope_share_qq")),
                ResUtils.drawableId("m4399_ope_share_qq_icon")));
        items.add(new ShareItemHolder.ShareItem(
                ResUtils.getString(ResUtils.stringId("m4399_record_publish_wechat")),
                ResUtils.drawableId("m4399_ope_share_weixin")));
        // One column per channel, so the three items sit in a single row.
        gvChannel.setNumColumns(items.size());

        gvChannel.setAdapter(new ItemAdapter<>(gvChannel,
                items, ShareItemHolder.class,
                ResUtils.layoutId("m4399_ope_share_channel_item")));
        gvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // This default message is shown when the network is down. A missing app replaces
                // it with an install prompt, and every path that launches something returns before
                // the toast.
                String toast = "m4399_network_error_no_connection";

                if (ActivityUtils.isNetworkAvailable()) {
                    ShareItemHolder.ShareItem item = (ShareItemHolder.ShareItem)
                            parent.getAdapter().getItem(position);
                    // Channels are told apart by comparing the shown title with the localized
                    // resource strings, so the three titles must stay distinct.
                    if (item.title.equals(ResUtils.getString(
                            ResUtils.stringId("m4399_ope_share_game_store")))) {

                        if (ActivityUtils.isGameBoxAvailable()) {
                            launchGameStore(activity);
                        } else {
                            // Without the store app installed, its download is started instead of
                            // a share.
                            new GameBoxDownloader().downloadDefault(activity, false);
                        }
                        return;
                    } else if (item.title.equals(ResUtils.getString(
                            ResUtils.stringId("m4399_ope_share_qq")))) {
                        if (ActivityUtils.isQqInstalled()) {
                            launchShareTarget(activity, "com.tencent.mobileqq",
                                    QQ_JUMP_ACTIVITY);
                            return;
                        } else {
                            toast = "m4399_ope_share_install_qq_worn";
                        }
                    } else if (item.title.equals(ResUtils.getString(
                            ResUtils.stringId("m4399_record_publish_wechat")))) {
                        if (ActivityUtils.isWechatInstalled()) {
                            launchShareTarget(activity, "com.tencent.mm",
                                    WECHAT_SHARE_ACTIVITY);
                            return;
                        } else {
                            toast = "m4399_ope_share_install_wechat_worn";
                        }
                    } else {
                        // An unrecognised title does nothing and shows no toast.
                        return;
                    }
                }

                Toaster.show(ResUtils.stringId(toast));
            }
        });
    }

    private void launchGameStore(final Activity activity) {

        // Versions are compared part by part as numbers. For example, "10.0.0" is newer than
        // "6.7.0".
        if (AppUtils.compareVersion(AppUtils.gameBoxVersion(), GAME_STORE_VERSION) >= 0) {

            LimitService.query(new ResultCallback<LimitService.LimitInfo>() {
                @Override
                public void onResult(AlResult<LimitService.LimitInfo> r) {
                    // A failed query ends the flow without a message.
                    if (r.success()) {

                        // With no cached model, the package is passed with an empty activity name.
                        // launchShareTarget then fetches the model and, for this package, calls
                        // launchGameStore again instead of sending an intent.
                        if (model == null) {
                            launchShareTarget(activity,
                                    "com.m4399.gamecenter", "");
                            return;
                        }

                        // Milliseconds are rounded to whole seconds, so 29,600 ms becomes 30. A
                        // clip shorter than the limit only gets the limit message, and the model
                        // is inserted into the store when this dialog requested its thumbnail. A
                        // clip at or over the limit is published.
                        long duration = Math.round(model.duration / 1000.f);
                        if (duration < r.data().maxSeconds) {
                            Toaster.show(r.data().message);
                            if (cacheRequested) {
                                getCacheManager().videoStore.insert(model);
                            }
                        } else {
                            shareVideo(activity, "com.m4399.gamecenter", (int) duration);
                        }
                    }
                }
            });
        } else {
            // Older store versions are only opened; no video is handed over.
            new GameBoxLauncher().launch(activity);
        }
    }

    private void shareVideo(Activity activity, String pkg, int duration) {
        // Needs a non-null model. The cover is the game's icon file, not a frame of the video.
        String cover = ensureThumbnail();
        String video = model.path;
        String thumbnail = model.thumbnailPath;

        // From Android 11 on, the plain paths are replaced by FileProvider content URIs, and the
        // target package is granted read access to each. A store app older than
        // FILE_PROVIDER_VERSION is only opened instead.
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.R) {
            if (AppUtils.compareVersion(AppUtils.gameBoxVersion(), FILE_PROVIDER_VERSION) < 0) {
                new GameBoxLauncher().launch(activity);
                return;
            }

            String authority = AppContext.context().fileProviderAuthority();
            Uri coverUri = FileProvider.getUriForFile(activity, authority, new File(cover));
            Uri videoUri = FileProvider.getUriForFile(activity, authority, new File(video));
            Uri thumbUri = FileProvider.getUriForFile(activity, authority, new File(thumbnail));

            activity.grantUriPermission(pkg, coverUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(pkg, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(pkg, thumbUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            cover = String.valueOf(coverUri);
            video = String.valueOf(videoUri);
            thumbnail = String.valueOf(thumbUri);
        }

        // The size is read from the original file path, even when URIs are sent.
        new GameBoxLauncher()
                .openVideoPublish(cover, video, thumbnail, getFileSize(model.path), duration)
                .launchWithCallback(activity, callback);
        Analytics.track(104);
    }

    /**
     * Show publish dialog
     *
     * @param videoPath The path of video file.
     */
    public static void showDialog(final Activity activity,
                                  String videoPath, final ResultCallback<Void> cb) {
        // Stored statically before construction, because initView and the delayed lookups read the
        // path from this field.
        PublishDialog.videoPath = videoPath;
        final VideoModel cache = getCacheManager().videoStore.findByPath(videoPath);

        final boolean isNew = cache == null;
        new PublishDialog(activity, cache, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                cb.onResult(result);
                // isNew is tested first, so a null cache never reaches the type check. On success,
                // the entry for the path is looked up again and deleted when the video had no
                // entry at open or its entry has type 1.
                if (result.success() && (isNew || cache.type == 1)) {
                    getCacheManager().videoStore.delete(
                            getCacheManager().videoStore.findByPath(PublishDialog.videoPath), false);
                }
            }
        }).show();
        Analytics.track(65);
    }

    private void launchShareTarget(
            final Activity owner, final String pkg, final String activity) {

        // Only the first tap on an uncached video requests a thumbnail at time 0; later taps reuse
        // that request.
        if (model == null && !cacheRequested) {
            cacheRequested = true;
            getCacheManager().videoStore.createThumbnail(videoPath, 0);
        }

        // The lookup runs 500 ms later. If it still finds no model, the tap is dropped without a
        // message.
        getCacheManager().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cacheRequested) {
                    model = getCacheManager().videoStore.findByPath(videoPath);
                }

                if (model == null) {
                    return;
                }

                /* Launch gamebox. */
                if (pkg.equals("com.m4399.gamecenter")) {
                     launchGameStore(owner);
                } else {
                    sendToComponent(pkg, activity);
                }
            }
        }, 500);
    }

    private void sendToComponent(String pkg, String activity) {
        // Success is reported before the intent is sent, so the wrapped callback from showDialog
        // may already delete the store entry at this point.
        callback.onResult(AlResult.OK);

        Uri videoUri = Uri.fromFile(new File(model.path));
        if (DeviceInfo.sdkInt >= Build.VERSION_CODES.N) {
            String authority = AppContext.context().fileProviderAuthority();
            videoUri = FileProvider.getUriForFile(getOwnerActivity(),
                    authority, new File(model.path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        shareIntent.setType("video/*");
        shareIntent.setComponent(new ComponentName(pkg, activity));
        // The intent is started from the tracker's current activity, not from the dialog's owner.
        ActivityTracker.getInstance().getActivity().startActivity(shareIntent);
        Analytics.track(pkg.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Takes available() on a fresh stream as the size, and returns 0 when opening the file fails.
     */
    private long getFileSize(String path) {
        long len = 0;
        try {
            FileInputStream fos = new FileInputStream(path);
            len = fos.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * Builds the path <external files dir>/op_video/<game name>icon.jpg. If that file is absent,
     * it writes the icon of the package owning the top running task into it as PNG. Any failure is
     * printed and the path is returned either way, so a caller can receive a path whose file does
     * not exist.
     */
    private String ensureThumbnail() {
        Context context = AppContext.context();
        String thumbnail = FileUtils.joinPath(
                FileUtils.joinPath(context.getExternalFilesDir(null).getAbsolutePath(),
                        "op_video"), ActivityTracker.getInstance().config().game.name
                        + "icon.jpg");
        if (!FileUtils.exists(thumbnail)) {
            try {
                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfo =
                        am.getRunningTasks(1);
                String packageName = runningTaskInfo.get(0).topActivity
                        .getPackageName();
                PackageManager packageManager = context.getPackageManager();
                BitmapDrawable drawable = (BitmapDrawable) packageManager
                        .getApplicationInfo(packageName, 0).loadIcon(packageManager);
                Bitmap bitmap = drawable.getBitmap();
                File file = new File(thumbnail);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return thumbnail;
    }

    private static VideoRecordContainer getCacheManager() {
        return VideoRecordContainer.getInstance();
    }

    @Override
    protected void initView() {
        // Closing reports BAD before dismissing, so the wrapped callback deletes nothing.
        setClickListener(ResUtils.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(AlResult.BAD);
                dismiss();
            }
        });

        GridView gvChannel = (GridView) findViewById(ResUtils.id("m4399_ope_share_gv_channel"));
        ImageView ivPic = (ImageView) findViewById(ResUtils.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;

        // An uncached video is previewed from the frame closest to 500 microseconds, since
        // getFrameAtTime takes microseconds. A cached video uses its thumbnail file.
        if (model == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            drawable = RoundedBitmapDrawableFactory.create(
                    getOwnerActivity().getResources(), model.thumbnailPath);
        }
        // drawable stays null if frame extraction threw, and the image view is then cleared.
        if (drawable != null) {
            drawable.setCornerRadius(ResUtils.dpToPx(12.0F));
        }
        ivPic.setImageDrawable(drawable);

        setupShareChannels(getOwnerActivity(), gvChannel);
    }
}
