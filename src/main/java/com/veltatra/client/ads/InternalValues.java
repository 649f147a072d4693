/*
 * A public, non-final static holding the AYFactoryImpl class, so it can be reassigned.
 */
package com.veltatra.client.ads;

public class InternalValues {

    public static Class FACTORY_PROXY = AYFactoryImpl.class;
}
