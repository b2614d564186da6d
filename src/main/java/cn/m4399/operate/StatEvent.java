/*
 * Builds one stat event as a string map that always starts with traceKey set to onekey. Chained
 * setters fill in the action and filter, and the event is sent through StatReporter.report.
 * reportWithCost adds tc, the milliseconds since markStart; without markStart, startTime is 0 and
 * tc becomes the whole current epoch time. The map is kept after sending, so reporting again
 * resends it with any newer values.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;

import java.util.HashMap;
import java.util.Map;

public class StatEvent {
    public static final String start = "pre_login";
    public static final String login = "login";

    private final Map<String, String> params = new HashMap<>();

    // 当前事件的开始时间.
    private long startTime;

    public StatEvent() {
        params.put("traceKey", "onekey");
    }

    public StatEvent setAction(String name) {
        params.put("action", name);
        return this;
    }

    public StatEvent setFilter(String action, String filter) {
        // Example: setFilter("login", "ok") stores "login:<mnType>:ok", with the network type from
        // MNC in the middle.
        filter = action + ":" + MNC.mnType() + ":" + filter;
        params.put("filter", filter);

        return this;
    }

    /**
     * 直接上报当前事件.
     */
    public void report() {
        StatReporter.report(params);
    }

    /**
     * 计算耗时后将当前事件添加耗时属性 tc 并上报.
     */
    public void reportWithCost() {
        // Example: markStart at 1000 ms and a report at 1350 ms give tc "350".
        params.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
        StatReporter.report(params);
    }

    /**
     * 标记事件开始，后续可以使用 {@link #reportWithCost()} 上报当前事件并包含耗时信息.
     */
    public StatEvent markStart() {
        startTime = System.currentTimeMillis();
        return this;
    }
}
