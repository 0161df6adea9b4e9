/*
 * Represents a secondary data-center session. It keeps its own auth info and tokens, passed to the
 * abstract base. Its auth space, session context and principal all come from the global session it
 * was created with, so all three answers follow that session.
 */
package com.renritor.team.auth;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMAuthSpace;
import org.jkiss.dbeaver.model.auth.SMSessionContext;
import org.jkiss.dbeaver.model.auth.SMSessionPrincipal;
import org.jkiss.dbeaver.model.security.SMTokens;

public class DCSessionFederated extends DCSessionAbstract {

    private static final Log log = Log.getLog(DCSessionFederated.class);

    private final DCSessionGlobal mainSession;

    public DCSessionFederated(
        DCSessionGlobal mainSession,
        SMAuthInfo dcAuthInfo,
        SMTokens dcTokens
    ) {
        super(dcAuthInfo, dcTokens);
        this.mainSession = mainSession;
    }

    @Override
    public SMAuthSpace getSessionSpace() {
        return mainSession.getSessionSpace();
    }

    @Override
    public SMSessionContext getSessionContext() {
        return mainSession.getSessionContext();
    }

    @Override
    public SMSessionPrincipal getSessionPrincipal() {
        return mainSession.getSessionPrincipal();
    }

}
