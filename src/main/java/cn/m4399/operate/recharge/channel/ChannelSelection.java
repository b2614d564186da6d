package cn.m4399.operate.recharge.channel;

/**
 * Told when the player chooses a channel on the pay page.
 */
public interface ChannelSelection {
    /**
     * @param expanded The channel list shows all channels.
     */
    void select(String channelId, boolean expanded);
}
