/*
 * Opens an OAuth authorization URL in the system's default browser through AWT Desktop; a
 * malformed URL or any browse failure is rethrown wrapped in a RuntimeException.
 */
package com.renritor.team.workspace.events;

import com.renritor.model.auth.OAuthOpenUrlActionHandler;

import java.awt.Desktop;
import java.net.URI;

public class TeamOAuthUrlActionHandler implements OAuthOpenUrlActionHandler {

    @Override
    public void handleAction(String authUrl, String actionId) {
        try {
            Desktop.getDesktop().browse(URI.create(authUrl));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
