/*
 * Three requests used by the status page, each reporting through an OpeResultListener. One
 * refreshes the paid order's success info, one reloads the channel's options, and one asks the pay
 * API for the order's current status. The first two go through answer, which maps any successful
 * result to code 0 and otherwise passes the result's own code.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PayOrderInfo;
import cn.m4399.operate.RechargeChannel;
import cn.m4399.operate.StatusParsers;
import cn.m4399.operate.provider.ActivityTracker;
import cn.m4399.operate.provider.ApiUrls;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The status page's requests; each answers its listener with code 0 on success.
 */
class StatusRequests {
    private static void answer(OpeResultListener listener, AlResult<?> result) {
        // For example, a failed result with code 500 is reported as 500 with its message, and a
        // successful one as 0.
        listener.onResult(result.success() ? 0 : result.code(), result.message());
    }

    /**
     * The paid order's success info.
     */
    static class RefreshRequest {
        void execute(final OpeResultListener listener) {
            // The tracker stores the new state before this answer is sent, so the listener can
            // read it from the tracker.
            RechargeManager.getInstance().getStatusTracker().check(new ResultCallback<OrderStatus>() {
                @Override
                public void onResult(AlResult<OrderStatus> result) {
                    answer(listener, result);
                }
            });
        }
    }

    /**
     * The channel's tips for an order that did not go through.
     */
    static class AbnormalRefreshRequest {
        void execute(final OpeResultListener listener) {
            RechargeManager.getInstance().getChannel().load(new ResultCallback<RechargeChannel.ChannelOptions>() {
                @Override
                public void onResult(AlResult<RechargeChannel.ChannelOptions> result) {
                    answer(listener, result);
                }
            });
        }
    }

    /**
     * The order's status now (ac=status); a settled one becomes the recharge's status.
     */
    static class OrderQueryRequest {
        void execute(final OpeResultListener listener) {
            final PayOrderInfo order = RechargeManager.getInstance().getOrder();
            NetworkRequest.post().url(ApiUrls.PAY)
                    .addBodyParam("ac", "status")
                    .addBodyParam("order", order.getPid())
                    .addBodyParam("uid", ActivityTracker.getInstance().getUser().uid)
                    .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                        @Override
                        public void onResult(AlResult<JsonResponse> result) {
                            // A failed request or a body with no JSON is reported as it is, and
                            // the recharge's status is not touched.
                            if (!result.success() || result.data().getJson() == null) {
                                answer(listener, result);
                                return;
                            }
                            // The parser is chosen by the order's channel id, so each channel
                            // reads the status from the JSON in its own way.
                            AlResult<Void> status = StatusParsers.forCode(order.channelId())
                                    .parse(result.data().getJson());
                            // Code 2 means the order is still being paid, so the recorded status
                            // is left alone. Any other result overwrites the code and message,
                            // which also refreshes the icon, colour and title through setCode.
                            if (status.code() != 2) {
                                RechargeManager.getInstance().getPayStatus()
                                        .setCode(status.code()).setMessage(status.message());
                            }
                            listener.onResult(status.code(), status.message());
                        }
                    });
        }
    }
}
