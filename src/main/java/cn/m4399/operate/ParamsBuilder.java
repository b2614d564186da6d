/*
 * Builds the three client fields every face verification request carries.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

/**
 * The client's part of every face verification request.
 */
class ParamsBuilder {

    static ChainedMap<String, String> buildParams(String clientId, String group, String packageName) {
        // Each chain call adds one key, client_id, group and then package, and returns the map for
        // the next call.
        return new ChainedMap<String, String>()
                .chain("client_id", clientId)
                .chain("group", group)
                .chain("package", packageName);
    }
}
