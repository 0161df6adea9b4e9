// Stand-in for the maker's OAuth helpers for database connections.
package com.renritor.model.db.oauth;

public class DBOAuthUtils {

    public static String getStateAttributeName(String state) {
        return "oauth.state." + state;
    }
}
