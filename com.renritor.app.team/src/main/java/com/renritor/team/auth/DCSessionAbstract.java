/*
 * Base for domain controller sessions: it holds the server's auth result and tokens, takes its
 * session id from the auth permissions, records its start at construction, and exposes the auth
 * info through getAdapter.
 */
package com.renritor.team.auth;

import java.time.LocalDateTime;

import org.jkiss.dbeaver.model.DBPAdaptable;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.impl.AbstractSessionPersistent;
import org.jkiss.dbeaver.model.security.SMTokens;

public abstract class DCSessionAbstract extends AbstractSessionPersistent implements DBPAdaptable {

    protected final SMAuthInfo dcAuthInfo;
    protected SMTokens dcTokens;
    protected final LocalDateTime startDateTime;

    public DCSessionAbstract(SMAuthInfo dcAuthInfo, SMTokens dcTokens) {
        this.dcAuthInfo = dcAuthInfo;
        this.dcTokens = dcTokens;

        this.startDateTime = LocalDateTime.now();
    }

    @Override
    public String getSessionId() {
        return dcAuthInfo.getAuthPermissions().getSessionId();
    }

    @Override
    public LocalDateTime getSessionStart() {
        return startDateTime;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only SMAuthInfo is supported, matched by exact class; any other adapter type yields
        // null.
        if (adapter == SMAuthInfo.class) {
            return adapter.cast(dcAuthInfo);
        }

        return null;
    }
}
