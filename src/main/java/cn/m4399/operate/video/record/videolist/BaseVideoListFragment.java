/*
 * Shows a grid of recorded videos of one category, with an edit mode in which videos are checked
 * and deleted in batches. Subclasses supply the videos, the column count, the item binder class
 * and the category. initView builds the list from files that still exist and wires the adapter,
 * item clicks, the delete button and the select-all box. videos and checkedStates are parallel
 * lists kept index-aligned, and the static selectedCount holds how many entries are checked;
 * refreshDeleteState redraws the delete button and select-all box from that count. On each resume
 * after the first, a delayed pass drops stale entries, and countVideos puts a new recording at the
 * head.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewBinder;
import cn.m4399.operate.StatusBarCompat;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.VideoRecordContainer;
import cn.m4399.operate.video.record.storage.VideoModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class BaseVideoListFragment extends AbsFullScreenFragment {
    private GridView gridView;
    private TextView deleteButton;
    ItemAdapter<VideoModel> adapter;
    /**
     * Parallel to checkedStates: entry i of checkedStates is the checked state of videos.get(i),
     * so every removal or insertion must be made in both lists together.
     */
    List<VideoModel> videos = new ArrayList<>();
    private List<Boolean> checkedStates = new ArrayList<>();
    /**
     * Static, so the count is shared by every instance of every subclass; initData and a completed
     * delete reset it to zero.
     */
    private static int selectedCount;
    private CheckBox selectAllBox;
    /**
     * Number of getVideos() entries whose file exists, recomputed by countVideos.
     */
    static int videoCount;
    boolean editMode;
    /**
     * Set in initView so that the first onResume after creation does not schedule
     * refreshAfterDelete.
     */
    private boolean skipNextRefresh;
    /**
     * Keyed by thumbnail path and measured in kilobytes; shared with VideoItemHolder, which
     * rebuilds it if it is null.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options decodeOptions;

    public abstract VideoModel[] getVideos();

    public abstract int getColumnCount();

    public abstract Class<? extends ItemViewBinder<VideoModel>> getAdapterClass();

    public abstract int getVideoCategory();

    VideoRecordContainer getContainer() {
        return VideoRecordContainer.getInstance();
    }

    private void confirmDelete(final ItemAdapter<VideoModel> adapter) {
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),
                new AbsDialog.DialogBuilder()
                        .setTitle(ResUtils.getString("m4399_record_video_is_delete_title"))
                        .setNegativeButton(ResUtils.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(ResUtils.getString("m4399_record_video_delete"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Walks both parallel lists in step, removing each checked entry
                                // from both through its iterator so indices stay aligned, and
                                // deleting that video from the store.
                                Iterator<Boolean> iterator1 = checkedStates.iterator();
                                Iterator<VideoModel> iterator2 = videos.iterator();
                                while (iterator1.hasNext() && iterator2.hasNext()) {
                                    boolean checked = iterator1.next();
                                    VideoModel videoModel = iterator2.next();
                                    if (checked) {
                                        iterator1.remove();
                                        getContainer().videoStore.delete(videoModel, true);
                                        iterator2.remove();
                                    }
                                }
                                // Every checked video is gone, so the count restarts at zero;
                                // setEditMode(false) then recomputes the mode from the indicator
                                // visibility, which leaves edit mode while the checkboxes are
                                // showing.
                                selectedCount = 0;
                                setEditMode(false);
                                updateNavText(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
                                countVideos();
                                setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
                                adapter.notifyDataSetChanged();
                                dialogInterface.dismiss();
                            }
                        }),
                ResUtils.getString("m4399_record_video_is_delete_content"));
        confirmDialog.show();
    }

    /**
     * editMode is not set from the argument: it flips according to whether the first indicator
     * found in the grid is hidden (enter edit mode) or visible (leave it). With init true and an
     * empty list nothing changes. When entering with init true, each visible box is unchecked, and
     * its listener updates checkedStates and selectedCount.
     */
    void setEditMode(boolean init) {
        if (videos.size() <= 0 && init) return;
        // findViewById returns the first matching descendant, so the state is read from the first
        // shown cell; a grid with no children yields false.
        editMode = gridView.findViewById(ResUtils.id("m4399_record_video_indicator")) != null
                && gridView.findViewById(ResUtils.id("m4399_record_video_indicator")).getVisibility() == View.GONE;
        setText(ResUtils.id("m4399_record_id_nav_tv_edit"),
                ResUtils.toSpannable(ResUtils.getString(editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));

        // Only the cells currently on screen are updated here; cells created later get their
        // indicator visibility in the adapter's getView.
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            CheckBox checkBox = (CheckBox) gridView.getChildAt(i).findViewById(ResUtils.id("m4399_record_video_indicator"));
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && init) {
                checkBox.setChecked(false);
            }
        }

        setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), editMode);
        // The edit bar stays hidden for an empty list even in edit mode.
        if (videos.size() == 0) {
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        }
        adjustGridPadding();
        refreshDeleteState();
    }

    /**
     * With a selection, the button shows the count on a green ripple in white; otherwise it shows
     * the plain label on gray in black. The select-all box is then synced: checked when every
     * video is selected, unchecked when the selection is partial or empty. Example: with 3 videos,
     * a count of 3 checks it and a count of 2 unchecks it.
     */
    private void refreshDeleteState() {
        int selectedNumber = selectedCount;
        if (selectedNumber > 0) {
            deleteButton.setText(ResUtils.format(ResUtils.getString("m4399_record_video_delete_count"),
                    new Object[]{selectedNumber}));
            deleteButton.setBackgroundResource(ResUtils.drawableId("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);

        } else {
            deleteButton.setText(ResUtils.getString("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResUtils.drawableId("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }
        if (selectedNumber > 0 && selectedNumber == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedNumber > 0 && selectedNumber != videos.size() && selectAllBox.isChecked()
                || selectedNumber <= 0) {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * A size of zero makes the text unclickable and gray, with no background; for the edit text,
     * the label reads edit when disabled or outside edit mode and cancel otherwise.
     */
    void updateNavText(int size, int textId) {
        TextView textView = (TextView) findView(textId);
        boolean disable = size == 0;
        textView.setClickable(!disable);
        int color = ResUtils.getColor(ResUtils.colorId(disable
                ? "m4399_ope_color_bbbbbb"
                : "m4399_ope_color_333333"));
        textView.setTextColor(color);

        Drawable background = disable
                ? null : ResUtils.getDrawable(ResUtils.drawableId("m4399_ope_support_ripple_border_radius_grey"));
        textView.setBackground(background);

        if (textId == ResUtils.id("m4399_record_id_nav_tv_edit")) {
            String editedText = ResUtils.getString(
                    disable || !editMode ? "m4399_record_video_edit" : "m4399_action_cancel");
            textView.setText(ResUtils.toSpannable(editedText));
        }
    }

    /**
     * Capacity is a quarter of the maximum heap, in KB, and sizeOf also returns KB so the units
     * match. Example: a 256 MB heap gives 262144 KB, hence a 65536 KB cache; a 400x300 ARGB_8888
     * bitmap has 1600 row bytes, so 480000 bytes, counted as 468 KB.
     */
    static void initThumbnailCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int byteCount = bitmap.getRowBytes() * bitmap.getHeight();
                return byteCount / 1024;
            }
        };
    }

    /**
     * Rebuilds both lists from getVideos(), keeping only videos whose file exists, each unchecked,
     * and replaces the static cache and decode options.
     */
    private void initData() {
        videos = new ArrayList<>();
        checkedStates = new ArrayList<>();
        selectedCount = 0;
        for (VideoModel videoModel : getVideos()) {
            if (getContainer().videoStore.fileExists(videoModel)) {
                videos.add(videoModel);
                checkedStates.add(false);
            }
        }
        initThumbnailCache();
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes thumbnails at a quarter of their width and height, so one
        // sixteenth of the pixels.
        decodeOptions.inSampleSize = 4;
        editMode = false;
    }

    /**
     * Removes entries whose file no longer exists, also deleting them from the store, and entries
     * whose stored type no longer matches this category; each removed entry that was checked
     * lowers selectedCount. The edit bar, empty view, nav text and adapter are then brought in
     * line with the remaining list.
     */
    private void refreshAfterDelete() {
        Iterator<Boolean> iterator1 = checkedStates.iterator();
        Iterator<VideoModel> iterator2 = videos.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            boolean checked = iterator1.next();
            VideoModel videoModel = iterator2.next();
            if (!getContainer().videoStore.fileExists(videoModel)) {
                if (checked) {
                    selectedCount--;
                }
                iterator1.remove();
                getContainer().videoStore.delete(videoModel, true);
                iterator2.remove();
                continue;
            }

            // A video that moved to another category no longer belongs to this list
            int category = getContainer().videoStore.findByPath(videoModel.getPath()).getType();
            if (category != getVideoCategory()) {
                // Every video found in another category is removed together with its
                // checkedStates entry, and a checked one also lowers the selection count.
                if (checked) {
                    selectedCount--;
                }
                iterator1.remove();
                iterator2.remove();
            }
        }
        // An empty list only hides the edit bar; otherwise the delete button and select-all box
        // are redrawn from the adjusted count.
        if (videos.size() == 0) {
            setViewVisible(ResUtils.id("m4399_record_video_rl_edit"), false);
        } else {
            refreshDeleteState();
        }

        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
        updateNavText(videos.size(), ResUtils.id("m4399_record_id_nav_tv_edit"));
        countVideos();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initView() {
        setScreenMode(1);
        StatusBarCompat.applyActivityCompat(getActivity());

        // Makes the onResume that follows creation skip the delayed refresh, since initData has
        // just read the current files.
        skipNextRefresh = true;
        initData();
        gridView = (GridView) findView(ResUtils.id("m4399_record_video_grid_videos"));
        gridView.setNumColumns(getColumnCount());
        // The listener is cleared before setChecked, so restoring a recycled view's state does not
        // fire the listener bound for its previous position and change selectedCount.
        adapter = new ItemAdapter<VideoModel>(gridView, videos, getAdapterClass(), ResUtils.layoutId("m4399_record_video_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckBox checkBox = (CheckBox) view.findViewById(ResUtils.id("m4399_record_video_indicator"));
                checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
                checkBox.setOnCheckedChangeListener(null);
                // A position equal to the list size has no state entry yet, so an unchecked one is
                // appended before get(position) reads it.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }
                checkBox.setChecked(checkedStates.get(position));
                // The listener captures this position; each toggle writes that slot and moves
                // selectedCount by one before redrawing.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        checkedStates.set(position, b);
                        if (b) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        refreshDeleteState();
                    }
                });
                return view;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // In edit mode a tap toggles the cell's checkbox, whose listener records the change;
        // otherwise the video opens in the editor with a new output path from the store.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (editMode) {
                    CheckBox checkBox = (CheckBox) view.findViewById(ResUtils.id("m4399_record_video_indicator"));
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    if (ActivityUtils.isAlive(getActivity())) {
                        long currentTime = SystemClock.elapsedRealtime();
                        // lastClickTime is updated even for ignored taps, so a run of fast taps
                        // opens the editor only once. Example: taps at t, t+600 and t+1200 ms
                        // launch only at t, since each later gap is 600 ms.
                        if (currentTime - lastClickTime > 1000) {
                            VideoEditLauncher.launchVideoEditor(getActivity(),
                                    videos.get(position).getPath(), getContainer().videoStore.newVideoPath());
                        }
                        lastClickTime = currentTime;
                    }
                }
            }
        });

        deleteButton = (TextView) findView(ResUtils.id("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only when at least one video is checked.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResUtils.id("m4399_record_video_all_select"));
        // By the time onClick runs the box has already toggled, so its new state is pushed to the
        // visible checkboxes, whose listeners move the count. The count is then overwritten with
        // the full size or zero, and every checkedStates slot is set so that cells off screen
        // match when they are drawn.
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox checkBox;
            boolean changedState;

            @Override
            public void onClick(View view) {
                changedState = selectAllBox.isChecked();
                for (int i = 0; i < gridView.getChildCount(); ++i) {
                    checkBox = (CheckBox) gridView.getChildAt(i).findViewById(ResUtils.id("m4399_record_video_indicator"));
                    checkBox.setChecked(changedState);
                }
                if (changedState) {
                    selectedCount = checkedStates.size();
                } else {
                    selectedCount = 0;
                }
                refreshDeleteState();
                for (int i = 0; i < checkedStates.size(); ++i) {
                    checkedStates.set(i, changedState);
                }
            }
        });
        // The empty placeholder shows only when no video file was found.
        setViewVisible(ResUtils.id("m4399_record_video_empty_content"), videos.size() == 0);
    }

    /**
     * Reserves a 48 dp bottom margin in edit mode, when the edit bar is shown, and none otherwise.
     */
    private void adjustGridPadding() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        int bottomMargin = ResUtils.dpToPx(editMode ? 48.0F : 0.0F);
        layoutParams.setMargins(layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                bottomMargin);
        gridView.setLayoutParams(layoutParams);
    }

    @Override
    public void onDestroy() {
        // The cache is static, so it is emptied and nulled here; VideoItemHolder creates a new one
        // on its next bind.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume after the first, refreshAfterDelete runs 800 ms later through the
        // container's postDelayed; the flag is cleared either way.
        if (!skipNextRefresh) {
            getContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAfterDelete();
                }
            }, 800);
        }
        skipNextRefresh = false;
    }

    /**
     * Counts getVideos() entries whose file exists. When that count exceeds the list size, only
     * getVideos()[0] is inserted at the head, with an unchecked state, so one call adds at most
     * one video. Example: 5 listed and 6 existing files add one.
     */
    void countVideos() {
        videoCount = 0;
        for (VideoModel videoModel : getVideos()) {
            if (getContainer().videoStore.fileExists(videoModel)) {
                videoCount++;
            }
        }
        // A newly recorded video is put at the head of the list
        if (videoCount > videos.size()) {
            videos.add(0, getVideos()[0]);
            checkedStates.add(0, false);
        }
    }
}
