/*
 * Request whose url is built only once configure has filled the builder with IP addresses and the
 * encoded app key from the config cache.
 */
package cn.m4399.operate;

public class ConfigurableRequest extends BaseRequest {
    private boolean initialized = false;

    private final RequestContext config;

    ConfigurableRequest(String endpoint, RequestContext config, String method, String prefix) {
        super(endpoint, config, method, prefix);
        this.config = config;
    }

    public void configure(ConfigCache cache) {
        // Only the first call takes effect; later cache changes are ignored.
        if (!initialized) {
            RequestBuilder builder = config.builder();

            String[] ips = null;
            if (!cache.getBoolean("isCloseIpv4", false)) {
                ips = NetUtils.getIpAddresses(true);
                builder.setIpv4(ips[0]);
            }

            if (!cache.getBoolean("isCloseIpv6", false)) {
                // Get again only when ipv4 is absent.
                ips = ips != null ? ips : NetUtils.getIpAddresses(true);
                builder.setIpv6(ips[1]);
            }
            builder.setAppKey(builder.encodeAppKey(cache.getString("appkey")));
            config.setBuilder(builder);
            config.setConfigured(true);

            // The inherited url is replaced by one built from the now configured context.
            url = config.buildUri().toString();
            initialized = true;
        }
    }
}
