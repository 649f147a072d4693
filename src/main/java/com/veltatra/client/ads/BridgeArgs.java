package com.veltatra.client.ads;

/**
 * The arguments of one function-id call, without the id.
 */
public class BridgeArgs {
    private final Object[] args;

    public BridgeArgs(Object[] args) {
        this.args = args;
    }

    /** Returns null for a position that was not passed. */
    public Object getArg(int index) {
        return index < args.length ? args[index] : null;
    }
}
