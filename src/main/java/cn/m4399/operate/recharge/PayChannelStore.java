/*
 * Keeps in Preferences the last chosen pay channel and a record of which of channels "54" and "55"
 * the last config offered. updateChannels compares that record with a new config. It forgets a
 * remembered "54" when "55" has appeared or disappeared beside it, then writes the new record. The
 * record is only current if every new config goes through updateChannels.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.RechargeConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.support.Logger;

public class PayChannelStore {
    private static final String KEY_LATEST_CHANNEL = "PayPref.KEY_LATEST_CHANNEL";
    private static final String KEY_WECHAT_CHANNEL = "PayPref.KEY_WECHAT_CHANNEL";

    private static String getWechatChannel() {
        return Preferences.getString(KEY_WECHAT_CHANNEL, "");
    }

    public static String getLatestChannel(String defVal) {
        return Preferences.getString(KEY_LATEST_CHANNEL, defVal);
    }

    public static void updateChannels(RechargeConfig cfg) {
        // Remember last content of two keys.
        String memoChannel = getLatestChannel("");
        String prevWechat = getWechatChannel();

        // Scan current wechat channel.
        boolean hasWechatH5 = cfg.findChannel("54") != null;
        boolean hasWechatMp = cfg.findChannel("55") != null;
        Logger.debug("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);

        // Wechat mp channel is added while wechat h5 channel was selected.
        if ("54".equals(memoChannel) && "54".equals(prevWechat)
                && hasWechatH5 && hasWechatMp) {
            saveLatestChannel("");
        }

        // Wechat mp channel is removed while wechat h5 channel was selected.
        if ("54".equals(memoChannel) && "5455".equals(prevWechat)
                && hasWechatH5 && !hasWechatMp) {
            saveLatestChannel("");
        }

        saveWechatChannel(hasWechatH5, hasWechatMp);

        Logger.debug("*** currChannel: %s currWechat: %s",
                getLatestChannel(""), getWechatChannel());
    }

    /**
     * Encodes the pair as "5455", "54", "55" or "" when neither is present. updateChannels
     * compares against exactly these strings.
     */
    private static void saveWechatChannel(boolean h5, boolean mp) {
        String wechatKeysJoined = "";
        if (h5 && mp) {
            wechatKeysJoined = "5455";
        } else if (h5) {
            wechatKeysJoined = "54";
        } else if (mp) {
            wechatKeysJoined = "55";
        }

        Preferences.putString2(KEY_WECHAT_CHANNEL, wechatKeysJoined);
    }

    public static void saveLatestChannel(String channelId) {
        Logger.debug("--- save channel: %s", channelId);
        Preferences.putString2(KEY_LATEST_CHANNEL, channelId);
    }
}
