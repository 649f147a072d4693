/*
 * Constants shared by the SDK: version name and code, storage file and folder names, and SP_NAME.
 */
package com.veltatra.client.ads;

public interface SdkValues {
    String SDK_VERSION_NAME = "3.0.0";
    int    SDK_VERSION_CODE = 3;

    String UPDATE_FILE = "update.jar";
    String UPDATE_NEW_FILE = "update_new.bin";
    String SDK_FOLDER = "ay_storage";
    String DEX_OPT_FILE = "dex_opt";
    String ASSERT_BASE_FILE = "base.bin";

    String SP_NAME = "com.veltatra.client.ads";
}
