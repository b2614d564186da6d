/*
 * Supplies BaseVideoListFragment with its layout, the videos of the shared VideoRecordContainer
 * store, a three-column grid and VideoItemHolder as the item binder, then wires the edit button.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;

import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.video.record.container.VideoRecordContainer;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * The page of the player's recorded videos, three to a row; its "edit" button turns the edit mode
 * on and off.
 */
public class VideoListFragment extends BaseVideoListFragment {

    @Override
    protected int getLayoutId() {
        return ResUtils.layoutId("m4399_record_video_list");
    }

    @Override
    protected void initView() {
        super.initView();
        int editId = ResUtils.id("m4399_record_id_nav_tv_edit");
        findView(editId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener passes true on every click.
                setEditMode(true);
            }
        });
        // The nav text is set once from the current video count, when the view is built.
        updateNavText(videos.size(), editId);
    }

    @Override
    public VideoModel[] getVideos() {
        // Read from the shared store's listTypeZero on every call, so a new call sees the current
        // list.
        return VideoRecordContainer.getInstance().videoStore.listTypeZero();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Class<? extends ItemViewBinder<VideoModel>> getAdapterClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getVideoCategory() {
        return VideoModel.TYPE_NORMAL;
    }
}
