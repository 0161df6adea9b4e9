// Stand-in for the maker's JSON and websocket constants of the Team server (DC) clients.
package com.renritor.remote.client.dc.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DCClientUtils {

    public static final String WS_AUTH_SESSION_ID_HEADER = "X-DC-Auth-Attempt-Id";
    public static final String WS_ERROR_PREFIX = "ERROR:";

    public static Gson buildDCGson() {
        return new GsonBuilder().create();
    }
}
