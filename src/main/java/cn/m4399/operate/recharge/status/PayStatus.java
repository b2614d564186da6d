/*
 * Builds the display state of a recharge from its code. setCode derives the icon, colour and title
 * from the code. The other setters return this, so calls chain, for example new
 * PayStatus(code).setMessage(text).
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.support.ResUtils;

/**
 * The status of a recharge as the status page shows it: the code (0 paid, 1 cancelled, 2 being
 * paid, 41 paid in test mode, others failed), its message and tips, and the icon, colour and title
 * that go with the code.
 */
public class PayStatus {
    public int code;
    public String message = "";
    public int icon;
    public int color;
    public String title = "";
    public CharSequence tips = "";

    public PayStatus(int code) {
        setCode(code);
    }

    public PayStatus setCode(int code) {
        this.code = code;
        // Codes 0 and 41 map to success, 2 to processing, and every other code, 1 included, to
        // failed; for example, 41 picks the success icon and colour.
        String kind = code == 0 || code == 41 ? "success" : code == 2 ? "processing" : "failed";
        icon = ResUtils.drawableId("m4399_ope_pay_status_ic_" + kind);
        color = ResUtils.colorId("m4399_ope_pay_status_color_" + kind);
        // Code 1 keeps the failed icon and colour but gets its own cancelled title.
        title = ResUtils.getString(code == 1 ? "m4399_ope_pay_status_title_cancelled"
                : "m4399_ope_pay_status_title_" + kind);
        return this;
    }

    public PayStatus setDetails(int messageId) {
        return setMessage(ResUtils.getString(messageId));
    }

    public PayStatus setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public PayStatus setTips(int tipsId) {
        this.tips = ResUtils.getString(tipsId);
        return this;
    }

    /**
     * Only 0 counts here, so a test-mode payment (41) is shown as a success but not reported as
     * one by this method.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "PayStatus{code=" + code + ", message='" + message + "'}";
    }
}
