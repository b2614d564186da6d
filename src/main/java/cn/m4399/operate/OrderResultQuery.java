/*
 * Fills in InquiryTask with an HTTP GET of the inquiry url. Each JSON answer goes to the
 * OrderStatusParser, and the timeout result comes from parser.onTimeout(). Failed requests become
 * non-final results, so the base loop simply tries again.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Inquiry task querying the pay status from the inquiry url.
 */
public class OrderResultQuery extends InquiryTask {
    private final OrderStatusParser parser;

    /**
     * As an inner class it reads its query's inquiryUrl and parser. The request is built once,
     * when createTask runs in start(), and the same request is sent on every try.
     */
    private class StatusCallable implements Callable<AlResult<Void>> {
        private final NetworkRequest request = NetworkRequest.get().url(inquiryUrl);

        @Override
        public AlResult<Void> call() {
            NetworkResponse response = request.send();
            // A status code of 0 is taken here as a request that got an answer; the parser then
            // decides the order's state.
            if (response.getStatusCode() == 0) {
                JSONObject res = response.getJson();
                // 185 (no JSON) and 188 (no answer) are neither 0 nor 3, so isFinal rejects them
                // and the loop tries again.
                return res != null ?
                        parser.parse(res) :
                        new AlResult<>(185, false, ResUtils.getString("m4399_ope_pay_status_processing_details"));
            }

            return new AlResult<>(188, false, ResUtils.getString("m4399_ope_pay_status_processing_details"));
        }
    }

    public OrderResultQuery(String inquiryUrl, OrderStatusParser parser, ResultCallback<Void> callback) {
        super(callback);

        // Set after super() but before any start(), which is when StatusCallable reads it.
        this.inquiryUrl = inquiryUrl;
        this.parser = parser;
        Logger.debug("======> %s", toString());
    }

    @Override
    protected Callable<AlResult<Void>> createTask() {
        return new StatusCallable();
    }

    @Override
    protected AlResult<Void> queryResult() {
        return parser.onTimeout();
    }

    /**
     * Returns the tries left, not those made: after a final answer on the third try it is 2, and
     * after all five fail it is -1.
     */
    int getAttempts() {
        return retriesLeft.get();
    }

}
