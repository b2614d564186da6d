/*
 * Parses the pay config response into one PayChannelConfig per entry of its "channels" object,
 * plus the count of channels the page shows before its expander. isSuccess gates parse: parse
 * dereferences "channels" without a null check, so it relies on the require check having passed.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The pay channels of the pay config (its "channels" object, by channel id) and how many the pay
 * page shows before its expander ("channel_count").
 */
public class PayChannelList implements ResponseParser {
    List<PayChannelConfig> channels = new ArrayList<>();
    int count;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Both "result" and "channels" must be present and non-null at the top level of the
        // response.
        return new ResponseChecker().require("result", "channels").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject all = json.optJSONObject("channels");
        Iterator<String> ids = all.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            // Entries whose value is not a JSON object are skipped without error.
            JSONObject channel = all.optJSONObject(id);
            if (channel != null) {
                // A channel whose money list fails to parse throws from the constructor here and
                // ends the whole parse.
                channels.add(new PayChannelConfig(id, channel));
            }
        }
        // Without channel_count the page shows every parsed channel; entries skipped above are not
        // counted.
        count = json.optInt("channel_count", channels.size());
    }
}
