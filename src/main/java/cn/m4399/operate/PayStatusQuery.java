/*
 * Queries a payment status endpoint for one order and maps its plain-text reply to an AlResult.
 * The constructor appends the order id to the inquiry URL; createTask returns a poller that sends
 * one GET to that URL per call and turns the body into a processing, success or cancelled result.
 * isFinal and queryResult adjust the InquiryTask hooks so that a cancelled result also counts as
 * final.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.concurrent.Callable;

public class PayStatusQuery extends InquiryTask {
    /**
     * The order id is appended as is to this query prefix.
     */
    private static final String MINISTAT_URL = "https://pay.example/v3/netpay/ministat?porder=";

    public PayStatusQuery(String porder, ResultCallback<Void> callback) {
        super(callback);
        // inquiryUrl is an inherited field; StatusPoller reads it when it is constructed.
        inquiryUrl = MINISTAT_URL + porder;
        Logger.debug("======> %s", toString());
    }

    @Override
    protected Callable<AlResult<Void>> createTask() {
        return new StatusPoller();
    }

    @Override
    protected boolean isFinal(final AlResult<Void> status) {
        // Also final when the order was cancelled.
        return super.isFinal(status) || status.code() == 1;
    }

    @Override
    protected AlResult<Void> queryResult() {
        // Answers with the processing result without sending a request.
        return PROCESSING_RESULT;
    }

    /**
     * An inner class so it can read inquiryUrl; its client is built once per poller, so a poller
     * keeps the URL it saw when created.
     */
    private class StatusPoller implements Callable<AlResult<Void>> {
        private static final String STATUS_WAITING = "0";
        private static final String STATUS_SUCCESS = "1";
        private static final String STATUS_CANCELLED = "3";

        private final NetworkRequest client;

        {
            client = NetworkRequest.get().url(inquiryUrl);
        }

        /**
         * Body "1" gives code 0 (success), "3" gives code 1 (cancelled), and "0" or anything else,
         * such as "2" or an empty body, gives the processing result.
         */
        private AlResult<Void> parseStatus(NetworkResponse resp) {
            String status = resp.getBodyString();
            if (STATUS_WAITING.equals(status)) {
                return PROCESSING_RESULT;
            } else if (STATUS_SUCCESS.equals(status)) {
                return new AlResult<Void>(0, true,
                        ResUtils.stringId("m4399_ope_pay_status_success_details"));
            } else if (STATUS_CANCELLED.equals(status)) {
                return new AlResult<Void>(1, false,
                        ResUtils.stringId("m4399_ope_pay_status_cancelled_details"));
            } else {
                // default
                return PROCESSING_RESULT;
            }
        }

        @Override
        public AlResult<Void> call() {
            NetworkResponse resp = client.send();
            Logger.debug("---------: %s, %s", String.valueOf(resp), String.valueOf(resp.getBodyString()));
            // Only status code 0 leads to parsing the body; any other code gives result 188 with
            // the processing message.
            if (resp.getStatusCode() == 0) {
                return parseStatus(resp);
            } else {
                return new AlResult<Void>(188, false,
                        ResUtils.stringId("m4399_ope_pay_status_processing_details"));
            }
        }
    }
}
