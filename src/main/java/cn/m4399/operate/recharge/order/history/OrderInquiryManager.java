/*
 * Delivers goods for orders whose payment turns out confirmed. inquire records the order in the
 * history store and starts a PayStatusQuery for it; start restarts a query for every order the
 * store still holds. On code 0 the order is removed from the store before the listener is told to
 * deliver, so it is not queried again on the next start. stop halts every query started so far.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.PayStatusQuery;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks after the player's unpaid orders, and tells the game to deliver the goods of each one
 * that turns out paid.
 */
public class OrderInquiryManager {
    private final SingleGame.OnDeliveringGoodsListener listener;
    private final List<PayStatusQuery> queries = new ArrayList<>();

    public OrderInquiryManager(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
    }

    /**
     * Asks after the orders the history keeps.
     */
    public void start() {
        OrderHistoryStore store = RechargeManager.getInstance().getOrderHistoryStore();
        // The store can be null; then orders are neither remembered nor restored, but inquire
        // still queries.
        if (store != null) {
            for (String orderId : store.pendingOrders()) {
                query(orderId);
            }
        }
    }

    public synchronized void stop() {
        for (PayStatusQuery query : queries) {
            query.stop();
        }
        queries.clear();
    }

    public void inquire(String orderId, String uid, String sign) {
        Logger.debug("Inquire order %s of %s (%s)", orderId, uid, sign);
        OrderHistoryStore store = RechargeManager.getInstance().getOrderHistoryStore();
        if (store != null) {
            store.add(orderId);
        }
        query(orderId);
    }

    private synchronized void query(final String orderId) {
        PayStatusQuery query = new PayStatusQuery(orderId, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Only code 0 counts as paid; any other result leaves the order stored, so a later
                // start asks again.
                if (result.code() == 0) {
                    OrderHistoryStore store = RechargeManager.getInstance().getOrderHistoryStore();
                    if (store != null) {
                        store.remove(orderId);
                    }
                    listener.onDeliveringGoods(orderId);
                }
            }
        });
        queries.add(query);
        query.start();
    }
}
