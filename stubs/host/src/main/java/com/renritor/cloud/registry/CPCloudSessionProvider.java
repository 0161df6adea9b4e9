// Stand-in for the maker's cloud provider hook that takes credentials from a signed-in session.
package com.renritor.cloud.registry;

import com.renritor.model.auth.SMSessionAuthCredentials;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMSession;

public interface CPCloudSessionProvider {

    boolean updateCredentialsFromSession(SMSession session, SMSessionAuthCredentials credentials) throws DBException;
}
