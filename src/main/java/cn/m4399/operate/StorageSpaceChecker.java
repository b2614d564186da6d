package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import cn.m4399.operate.support.ActivityStarter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Checker for detecting whether the internal storage available is enough or not.
 * <p>
 * android.os.StatFs
 */
public class StorageSpaceChecker {
    /**
     * Decimal units are used, so the default threshold of 50 * 1000 * 1000 equals 50 MEGABYTE, not
     * 50 MiB.
     */
    public static final long MEGABYTE = 1000 * 1000;
    public static final long DEFAULT_THRESHOLD = 50 * 1000 * 1000;

    private final long threshold;

    public StorageSpaceChecker() {
        this(DEFAULT_THRESHOLD);
    }

    /**
     * Create checker with given threshold of storage space(in bytes).
     *
     * @param threshold The threshold of storage space(in bytes).
     */
    public StorageSpaceChecker(long threshold) {
        this.threshold = threshold;
    }

    /**
     * Show a dialog for the tip of insufficient storage.
     *
     * @param activity Activity can be destroyed on switching to the setting of storage.
     * @param path     The path checked again when the activity resumes.
     */
    private void showStorageDialog(final Activity activity, final String path) {
        // The activity is passed both as the dialog context and as the activity watched for resume
        // and destroy.
        final InsufficientStorageDialog dialog = new InsufficientStorageDialog(this, activity,
                new AbsDialog.DialogBuilder().width(ResUtils.dimenId("m4399_dialog_width_medium"))
                        .layout(ResUtils.layoutId("m4399_ope_insufficient_storage_space_dialog"))
                        .cancelable(false) // Not cancelable by the user
                        .setPositiveButton(ResUtils.getString("m4399_ope_video_clean_space"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open the internal storage settings
                                Intent intent = new Intent();
                                // A plain action string is used, so no settings constant is
                                // needed.
                                intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                                ActivityStarter.start(activity, intent);
                            }
                        }),
                activity,
                path);
        dialog.show();
    }

    /**
     * Perform a check on internal storage for free space.
     * <p>
     * This will Notify the user if there is not enough free space available.
     *
     * @param activity The activity hosting the dialog.
     * @param callback The callback that will be called when finishing checking.
     */
    public void checkStorage(final Activity activity, final String path, ResultCallback<Void> callback) {
        AlResult<Void> result;

        // The callback gets BAD immediately while the dialog is posted to the main looper. This
        // lets checkStorage be called off the UI thread.
        if (hasEnoughSpace(path)) {
            result = AlResult.OK;
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showStorageDialog(activity, path);
                }
            });
            result = AlResult.BAD;
        }

        callback.onResult(result);
    }

    /**
     * check free space is whether enough or not.
     * <p>
     * If the threshold  exceeds the free storage space, it will return false.
     *
     * @param path The path used for checking on local storage file system
     * @return true if free space is enough, otherwise false.
     */
    public boolean hasEnoughSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            // Get the block size
            long blockSize = Build.VERSION.SDK_INT >= 18 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
            // Get the available free block count
            long availableBlocks = Build.VERSION.SDK_INT >= 18 ? statFs.getAvailableBlocksLong()
                    : statFs.getAvailableBlocks();
            // Calculate free space
            long freeSpaceInBytes = blockSize * availableBlocks;

            return (freeSpaceInBytes >= threshold);
        } catch (Throwable e) {
            Logger.error(e);
            // Any failure, such as a bad path, counts as enough space so the caller is not
            // blocked.
            return true;
        }
    }
}
