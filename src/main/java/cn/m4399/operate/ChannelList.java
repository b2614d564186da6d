/*
 * Splits the config's sorted channels into a shown list and a hidden list, marking the selected
 * one. visibleItems then joins them as the expander asks.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels of the pay page in their order: the first ones the config shows, and the rest
 * behind the expander. The chosen channel is always among the first.
 */
class ChannelList {
    final List<PayChannel> shownItems = new ArrayList<>();
    final List<PayChannel> hiddenItems = new ArrayList<>();

    ChannelList(String selectedId) {
        RechargeConfig config = RechargeManager.getInstance().getConfig();
        int count = config.getChannelCount();
        for (PayChannelConfig channel : config.sortedChannels()) {
            boolean selected = channel.id.equals(selectedId);
            PayChannel item = new PayChannel(channel, selected);
            // A count of zero or less shows every channel. The selected channel is always shown,
            // even past the count. For example, with count 3 and the fifth channel selected,
            // channels 1–3 and 5 are shown and channel 4 is hidden.
            if (count <= 0 || shownItems.size() < count || selected) {
                shownItems.add(item);
            } else {
                hiddenItems.add(item);
            }
        }
    }

    /**
     * A new list the adapter may grow: all channels when expanded, else the first ones.
     */
    List<PayChannel> visibleItems(boolean expanded) {
        // A fresh copy each call, so changes the adapter makes never reach the two source lists.
        List<PayChannel> items = new ArrayList<>(shownItems);
        if (expanded) {
            items.addAll(hiddenItems);
        }
        return items;
    }
}
