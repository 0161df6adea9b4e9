// Stand-in for the maker's session held with a remote Team server.
package com.renritor.model.auth;

import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.auth.SMSession;

import java.util.List;

public interface SMSessionRemote extends SMSession {

    String getRemoteServiceURL();

    SMCredentialsProvider getRemoteCredentialsProvider();

    List<SMAuthInfo> getAuthInfos();

    SMServerAPI getServerApi();

    boolean aggregateSubSession(String authProviderId, SMSession subSession);
}
