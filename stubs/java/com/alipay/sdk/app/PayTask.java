// A plain stand-in for Alipay's PayTask, written for this project from its callers; not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Billing stand-in: no payment is made. pay() answers as a player who left the cashier unpaid
 * (resultStatus 6001); only a test may call setResultStatus to have it answer otherwise, such as
 * 9000 (paid), 8000 (being confirmed) or 4000 (failed).
 */
public class PayTask {
    public static final int UNPAID = 6001;
    private static volatile int resultStatus = UNPAID;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the resultStatus the next payments answer.
     */
    public static void setResultStatus(int status) {
        resultStatus = status;
    }

    public String getVersion() {
        return "stub-1.0";
    }

    /**
     * Answers at once, in Alipay's result format.
     */
    public String pay(String orderInfo, boolean showLoading) {
        // The stub returns at once and shows no cashier. Alipay's PayTask shows its cashier and
        // blocks until the player leaves it.
        int status = resultStatus;
        return "resultStatus={" + status + "};memo={" + (status == UNPAID ? "用户中途取消" : "") + "};result={"
                + (status == 9000 ? orderInfo : "") + "}";
    }
}
