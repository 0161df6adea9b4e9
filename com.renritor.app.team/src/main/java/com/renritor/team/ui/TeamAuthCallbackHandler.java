/*
 * Handles JAAS callbacks by opening the address of each URLCallback with the system's default
 * program, and logs a warning when that fails. Any other callback type aborts the loop with
 * UnsupportedCallbackException, leaving the callbacks after it unhandled.
 */
package com.renritor.team.ui;

import com.renritor.ee.runtime.auth.URLCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.ShellUtils;

/**
 * Opens the links the session hands over (e.g. the sign-out page) in the system browser.
 */
public class TeamAuthCallbackHandler implements CallbackHandler {

    private static final Log log = Log.getLog(TeamAuthCallbackHandler.class);

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof URLCallback urlCallback)) {
                throw new UnsupportedCallbackException(callback);
            }
            // A failed launch is only logged, so the loop continues with the next callback.
            if (!ShellUtils.launchProgram(urlCallback.getURL())) {
                log.warn("Cannot open " + urlCallback.getURL());
            }
        }
    }
}
