/*
 * Adapter that shows a list of items through ItemViewBinder instances created by reflection. An
 * optional filter decides which items are enabled: items that fail it are faded and skipped by
 * checkFirstMatch. Check state lives in the AbsListView, and getView shows it by selecting a
 * container view.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResUtils;

import java.util.List;

/**
 * Adapter for item data list.
 * <p>
 * There are indexes that are set to /un/checked for list view.
 */
public class ItemAdapter<M> extends BaseAdapter {

    /**
     * The caller's list is stored directly, so addItems appends to that same list.
     */
    private final List<M> items;
    private final int layoutRes;
    private final Class<? extends ItemViewBinder<M>> viewHolderClass;
    private final AbsListView listView;
    private Predicate<M> itemFilter;

    public ItemAdapter(final AbsListView listView, final List<M> dataSource,
                       final Class<? extends ItemViewBinder<M>> holder, final int layoutRes) {
        this.listView = listView;
        this.items = dataSource;
        this.viewHolderClass = holder;
        this.layoutRes = layoutRes;
    }

    /**
     * Checks the position in the list view and refreshes the rows so their container selection is
     * redrawn.
     */
    public void checkItem(int pos) {
        listView.setItemChecked(pos, true);
        notifyDataSetChanged();
    }

    /**
     * Checks only the first item that passes both the filter and the condition. It does not call
     * notifyDataSetChanged, unlike checkItem.
     */
    public void checkFirstMatch(Predicate<M> condition) {
        for (int i = 0; i < items.size(); i++) {
            M current = items.get(i);
            boolean success = itemFilter == null || itemFilter.test(current);
            if (success && condition.test(current)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void addItems(List<M> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setFilter(Predicate<M> filter) {
        itemFilter = filter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return (M) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewBinder<M> holder = null;
        if (view == null) {
            // If the holder can't be created, view stays null and is returned as null.
            holder = ClassFactory.newInstance(viewHolderClass);
            if(holder != null) view = holder.inflate(layoutRes);
        } else if (viewHolderClass.isInstance(view.getTag())) {
            holder = viewHolderClass.cast(view.getTag());
        }

        // We make disabled item faded.
        if (holder != null) {
            // Items that fail the filter are drawn at 0.8 alpha and disabled.
            view.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
            view.setEnabled(isEnabled(position));
            // Uses the list's single checked position, so at most one row is marked selected.
            boolean isChecked =
                    ((AbsListView) parent).getCheckedItemPosition() == position;

            // Mark the container selected when this position is checked.
            View container = view.findViewById(ResUtils.id("m4399_item_view_container"));
            if (container != null) {
                container.setSelected(isChecked);
            }

            holder.bind(position, getItem(position));
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every item is enabled when no filter is set.
        return itemFilter == null || itemFilter.test(getItem(position));
    }
}
