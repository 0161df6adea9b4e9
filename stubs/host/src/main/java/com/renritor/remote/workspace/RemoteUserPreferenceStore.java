// Stand-in for the maker's preference store of the signed-in user, kept on the Team server over the host's preferences.
package com.renritor.remote.workspace;

import com.google.gson.reflect.TypeToken;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.remote.client.AbstractRemoteClient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class RemoteUserPreferenceStore implements DBPPreferenceStore {

    private static final Log log = Log.getLog(RemoteUserPreferenceStore.class);

    private final DBPPreferenceStore parentStore;
    private final Map<String, String> userValues = new LinkedHashMap<>();
    private SMSessionRemote loadedSession;
    private PreferencesClient client;

    public RemoteUserPreferenceStore(@NotNull DBPPreferenceStore parentStore) {
        this.parentStore = parentStore;
    }

    @Override
    public synchronized boolean getBoolean(String name) {
        return syncWithSession() && userValues.containsKey(name) ? Boolean.parseBoolean(userValues.get(name)) : parentStore.getBoolean(name);
    }

    @Override
    public synchronized String getString(String name) {
        return syncWithSession() && userValues.containsKey(name) ? userValues.get(name) : parentStore.getString(name);
    }

    @Override
    public void setValue(String name, boolean value) {
        setValue(name, String.valueOf(value));
    }

    @Override
    public synchronized void setValue(String name, String value) {
        if (!syncWithSession()) {
            parentStore.setValue(name, value);
        } else if (value == null) {
            userValues.remove(name);
        } else {
            userValues.put(name, value);
        }
    }

    @Override
    public synchronized void save() throws IOException {
        parentStore.save();
        if (syncWithSession()) {
            try {
                client.setUserPreferences(userValues);
            } catch (DBException e) {
                throw new IOException("Error saving user preferences to the server", e);
            }
        }
    }

    private boolean syncWithSession() {
        SMSessionRemote session = currentSession();
        // The last session's values stay after sign-out, so that closing the session can still save them.
        if (session != null && session != loadedSession) {
            userValues.clear();
            loadedSession = session;
            client = new PreferencesClient(session);
            try {
                userValues.putAll(client.getUserPreferences());
            } catch (DBException e) {
                // Without the server's values, saving would replace them: the host's preferences serve instead.
                client = null;
                log.error("Error loading user preferences from the server", e);
            }
        }
        return client != null;
    }

    @Nullable
    private static SMSessionRemote currentSession() {
        try {
            return DBUtils.getAdapter(SMSessionRemote.class, DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession());
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private static class PreferencesClient extends AbstractRemoteClient {

        PreferencesClient(SMSessionRemote session) {
            super(session.getRemoteServiceURL(), session.getRemoteCredentialsProvider());
        }

        Map<String, String> getUserPreferences() throws DBException {
            Map<String, String> values = call("conf.getUserPreferences", new TypeToken<Map<String, String>>() { }.getType());
            return values == null ? Map.of() : values;
        }

        void setUserPreferences(Map<String, String> values) throws DBException {
            call("conf.setUserPreferences", Void.class, values);
        }
    }
}
