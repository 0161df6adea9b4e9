// Stand-in for the maker's controller that hands out OAuth tokens received by the server.
package com.renritor.model.auth;

import org.jkiss.dbeaver.DBException;

public interface SMOAuthExternalTokenCollector {

    String getOAuthAccessToken(String state) throws DBException;
}
