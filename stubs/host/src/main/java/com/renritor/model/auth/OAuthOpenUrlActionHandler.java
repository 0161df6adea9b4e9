// Stand-in for the maker's handler that opens an OAuth URL for the user.
package com.renritor.model.auth;

public interface OAuthOpenUrlActionHandler {

    void handleAction(String authUrl, String actionId);
}
