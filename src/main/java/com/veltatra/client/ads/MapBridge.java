package com.veltatra.client.ads;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Receiving side of BridgeMapProxy: get is called with an Object array {Integer funcId, args...}
 * and dispatched to get(int, BridgeArgs). Any other key answers null.
 */
public abstract class MapBridge extends AbstractMap<Object, Object> {

    public abstract Object get(int funcId, BridgeArgs args);

    @Override
    public Object get(Object key) {
        if (key instanceof Object[]) {
            Object[] call = (Object[]) key;
            if (call.length > 0 && call[0] instanceof Integer) {
                return get((Integer) call[0], new BridgeArgs(Arrays.copyOfRange(call, 1, call.length)));
            }
        }
        Logger.e("not a bridge call: " + key);
        return null;
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
