// Stand-in for the host platform's registry of the sessions opened in auth spaces.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.code.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSessionContext {

    private final List<SMSession> sessions = new CopyOnWriteArrayList<>();

    @Nullable
    public SMSession findSpaceSession(SMAuthSpace space) {
        for (SMSession session : sessions) {
            if (session.getSessionSpace() == space) {
                return session;
            }
        }
        return null;
    }

    public void addSession(SMSession session) {
        sessions.add(session);
    }

    public boolean removeSession(SMSession session) {
        return sessions.remove(session);
    }
}
