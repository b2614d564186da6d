/*
 * Binds one grid cell: it shows the video's thumbnail through the static cache shared with
 * BaseVideoListFragment and shows the formatted duration. setup finds the two views once, and bind
 * fills them for each position.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.video.record.container.VideoRecordContainer;
import cn.m4399.operate.video.record.storage.VideoModel;

class VideoItemHolder extends ItemViewBinder<VideoModel> {
    private ImageView thumbnail;
    private TextView durationView;

    @Override
    protected void bind(int position, VideoModel data) {
        // The fragment nulls the cache in onDestroy, so it is rebuilt here on demand.
        if (BaseVideoListFragment.thumbnailCache == null) {
            BaseVideoListFragment.initThumbnailCache();
        }
        Bitmap thumbnailBitmap;
        // On a cache miss the file is decoded with the shared sampling options; if decoding
        // returns null, the image view is left unchanged.
        if (BaseVideoListFragment.thumbnailCache.get(data.getThumbnailPath()) == null) {
            thumbnailBitmap = BitmapFactory.decodeFile(data.getThumbnailPath(),
                    BaseVideoListFragment.decodeOptions);
        } else {
            thumbnailBitmap = BaseVideoListFragment.thumbnailCache.get(data.getThumbnailPath());
        }
        if (thumbnailBitmap != null) {
            // Also runs on a cache hit, re-inserting the same bitmap under its path.
            BaseVideoListFragment.thumbnailCache.put(data.getThumbnailPath(), thumbnailBitmap);
            thumbnail.setImageBitmap(thumbnailBitmap);
        }
        durationView.setText(VideoRecordContainer.getInstance()
                .videoStore.formatDuration(data.getDuration()));
    }

    @Override
    protected void setup(View view) {
        thumbnail = (ImageView) view.findViewById(ResUtils.id("m4399_record_video_thumbnail"));
        durationView = (TextView) view.findViewById(ResUtils.id("m4399_record_video_item_duration"));
    }
}
