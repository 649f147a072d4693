package com.veltatra.client.ads;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * implement dynamic function call
 */

public class BridgeMapProxy {

    private final Map map;

    public BridgeMapProxy(Map map) {
        this.map = map;
    }

    /**
     * Returns null when the map is null. The result cast is unchecked, so a wrong type fails only
     * at the caller's assignment.
     */
    public <T> T invoke(int funcId, Object...objects) {

        if (map != null) {
            List args = Arrays.asList(objects);

            // the function id travels as the first element of the key array
            LinkedList list = new LinkedList(args);
            list.add(0, funcId);

            // The lookup key is an Object array; for example, invoke(7, data) looks up [7, data].
            return (T)map.get(list.toArray());
        }

        return null;
    }
}
