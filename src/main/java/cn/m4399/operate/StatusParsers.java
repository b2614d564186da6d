/*
 * Maps payment type codes to parsers that turn an order-status JSON response into a success,
 * pending or failure result, and that also supply a result for onTimeout. forCode picks a class
 * from a static table and creates a fresh instance on each call. The parsers differ in which of
 * the fields stat, upstat and order_stat they require, and in whether a non-success stat counts as
 * failure or pending. Failures carry their text from errorMessage.
 */
package cn.m4399.operate;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.ResUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * get status parser by payment types.
 */
public class StatusParsers {
    /**
     * Several codes share a class; for example 77, 126 and 136 all map to UpstatStrictParser. A
     * code missing from the table is handled by the fallback in forCode.
     */
    private static final Map<String, Class<? extends OrderStatusParser>> CLASS_BY_CODE =
            new ChainedMap<String, Class<? extends OrderStatusParser>>()
                    .chain("0", ErrorStatParser.class)
                    .chain("39", TimeoutSdkParser.class)
                    .chain("54", TimeoutParser.class)
                    .chain("55", UpstatPendingParser.class)
                    .chain("77", UpstatStrictParser.class)
                    .chain("126", UpstatStrictParser.class)
                    .chain("136", UpstatStrictParser.class)
                    .chain("222", ResultOnlyParser.class)
                    .chain("160", ResultOnlyParser.class)
                    .chain("161", UpstatOrderParser.class).chain("162", UpstatOrderParser.class).chain("163", UpstatOrderParser.class);

    /**
     * Get parser by payment type code.
     *
     * @param payTypeCode The code of payment type.
     * @return The parser.
     */
    public static OrderStatusParser forCode(String payTypeCode) {
        Class<? extends OrderStatusParser> clazz = CLASS_BY_CODE.get(payTypeCode);

        // Falls back to UpstatStrictParser both for an unknown code, such as "999", and when
        // ClassFactory yields null for a mapped class, so callers always get a parser.
        if (clazz != null) {
            OrderStatusParser parser = ClassFactory.newInstance(clazz);
            if (parser != null) {
                return parser;
            }
        }

        return new UpstatStrictParser();
    }

    private static String errorMessage(JSONObject json) {
        // msg and error_msg are joined, and either one reads as empty when missing: msg "a" with
        // no error_msg gives "a". An empty result or the literal "null" is replaced by the
        // localized unknown-failure text.
        String defaultMsg = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(defaultMsg) || defaultMsg.equals("null")) {
            return ResUtils.getString(ResUtils.stringId("m4399_ope_pay_status_failed_details_unknown"));
        }

        return defaultMsg;
    }

    /**
     * Parser for code 0; a "error" stat is a failure.
     */
    static class ErrorStatParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            // stat defaults to "error", so a response without stat fails. stat "success" with an
            // order_stat other than "1" also fails. Only some other stat value, such as "pending",
            // stays pending.
            if ("success".equals(json.optString("stat", "error"))) {
                if ("1".equals(json.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(json));
                }
            } else if ("error".equals(json.optString("stat", "error"))) {
                return new AlResult<>(3, false, errorMessage(json));
            }

            return PENDING;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PENDING;
        }
    }

    /**
     * Parser for code 54; a timeout is reported as such.
     */
    static class TimeoutParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            // Both stat "success" and upstat 1 are needed before order_stat decides the outcome; a
            // missing upstat reads as 0 and keeps the order pending.
            if ("success".equals(json.optString("stat", "error"))
                    && 1 == json.optInt("upstat", 0)) {
                if ("1".equals(json.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(json));
                }
            }

            return PENDING;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // Unlike most parsers here, this one reports a timeout as a non-success result with
            // code 1 and the timeout text id.
            return new AlResult<>(1, false, ResUtils.stringId("m4399_ope_pay_status_timeout_details"));
        }
    }

    /**
     * Succeeds only with upstat 1 and order_stat "1"; a failed stat is a failure.
     */
    static class UpstatOrderParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            // Any stat other than "success", including a missing one, is a failure. With stat
            // "success", upstat 1 and order_stat "1" the order succeeds, and every other
            // combination stays pending rather than failing.
            if ("success".equals(json.optString("stat", "error"))) {
                if (1 == json.optInt("upstat", 0)) {
                    if ("1".equals(json.optString("order_stat", "0"))) {
                        return SUCCESS;
                    } else {
                        return PENDING;
                    }
                } else {
                    return PENDING;
                }
            } else {
                return new AlResult<>(3, false, errorMessage(json));
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PENDING;
        }
    }

    /**
     * Parser for codes 222 and 160; only stat and order_stat are checked.
     */
    static class ResultOnlyParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            // upstat is ignored here. A non-success or missing stat is pending, while stat
            // "success" with an order_stat other than "1" is a failure.
            if ("success".equals(json.optString("stat", "error"))) {
                if ("1".equals(json.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(json));
                }
            } else {
                return PENDING;
            }
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PENDING;
        }
    }

    /**
     * Parser for codes 77, 126, 136 and the default one.
     */
    static class UpstatStrictParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject orderStatus) {
            // A failure needs stat "success", upstat 1 and an order_stat other than "1"; every
            // other response, including an error stat, stays pending.
            if ("success".equals(orderStatus.optString("stat", "error"))
                    && 1 == orderStatus.optInt("upstat", 0)) {
                if ("1".equals(orderStatus.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(orderStatus));
                }
            }

            return PENDING;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PENDING;
        }
    }

    /**
     * Parser for code 55.
     */
    static class UpstatPendingParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject orderStatus) {
            // Follows the same rules as UpstatStrictParser; for example, stat "success" with
            // upstat 0 is pending whatever order_stat says.
            if ("success".equals(orderStatus.optString("stat", "error"))
                    && 1 == orderStatus.optInt("upstat", 0)) {
                if ("1".equals(orderStatus.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(orderStatus));
                }
            }

            return PENDING;
        }

        @Override
        public AlResult<Void> onTimeout() {
            return PENDING;
        }
    }

    /**
     * Parser for code 39; a timeout is reported only above API level 23.
     */
    static class TimeoutSdkParser implements OrderStatusParser {
        @Override
        public AlResult<Void> parse(JSONObject json) {
            if ("success".equals(json.optString("stat", "error"))
                    && 1 == json.optInt("upstat", 0)) {
                if ("1".equals(json.optString("order_stat", "0"))) {
                    return SUCCESS;
                } else {
                    return new AlResult<>(3, false, errorMessage(json));
                }
            }

            return PENDING;
        }

        @Override
        public AlResult<Void> onTimeout() {
            // SDK_INT 24 and above reports the timeout with code 1; on 23 and below the order
            // stays pending.
            if (Build.VERSION.SDK_INT > 23) {
                return new AlResult<>(1, false,
                        ResUtils.stringId("m4399_ope_pay_status_timeout_details"));
            }

            return PENDING;
        }
    }
}
