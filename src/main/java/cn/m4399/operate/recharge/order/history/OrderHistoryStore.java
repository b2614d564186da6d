/*
 * Keeps a per-user set of order ids in preferences as one comma-joined string, keyed by the
 * history key and the uid. Every method reads the whole string, edits the list and writes it back.
 * All methods are synchronized on the store, so concurrent add and remove calls do not lose each
 * other's writes.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;

import cn.m4399.operate.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A player's orders that were made but not known to be paid, kept in the SDK's preferences under
 * the pay config's history key and the uid.
 */
public class OrderHistoryStore {
    private final String key;

    public OrderHistoryStore(String uid, String historyKey) {
        this.key = "PayHistory." + historyKey + "." + uid;
    }

    public synchronized List<String> pendingOrders() {
        String joined = Preferences.getString(key, "");
        // An absent or empty value gives an empty list; split results are copied into an
        // ArrayList, so callers may change them.
        return TextUtils.isEmpty(joined) ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    public synchronized void add(String orderId) {
        List<String> orders = pendingOrders();
        // An id already present is ignored, and nothing is written.
        if (!orders.contains(orderId)) {
            orders.add(orderId);
            Preferences.putString2(key, TextUtils.join(",", orders));
        }
    }

    public synchronized void remove(String orderId) {
        List<String> orders = pendingOrders();
        if (orders.remove(orderId)) {
            Preferences.putString2(key, TextUtils.join(",", orders));
        }
    }
}
