// Stand-in for the maker's client helpers of the security manager.
package com.renritor.model.auth;

public class SMClientUtils {

    public static boolean isServerLegacy(SMServerAPI serverAPI, String minVersion) {
        return serverAPI == null || !serverAPI.isServerVersionAtLeast(minVersion);
    }
}
