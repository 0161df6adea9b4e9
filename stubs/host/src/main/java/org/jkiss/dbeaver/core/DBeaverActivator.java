// Stand-in for the host platform's core bundle activator and its preference store.
package org.jkiss.dbeaver.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleContext;

public class DBeaverActivator extends AbstractUIPlugin {

    private static final Log log = Log.getLog(DBeaverActivator.class);
    private static volatile DBeaverActivator instance;

    private DBPPreferenceStore preferences;

    public DBeaverActivator() {
        instance = this;
    }

    @NotNull
    public static DBeaverActivator getInstance() {
        DBeaverActivator activator = instance;
        return activator != null ? activator : new DBeaverActivator();
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        instance = this;
    }

    @NotNull
    public synchronized DBPPreferenceStore getPreferences() {
        if (preferences == null) {
            preferences = new PropertiesPreferenceStore(getBundle() == null ? null : getStateLocation().toPath().resolve("preferences.properties"));
        }
        return preferences;
    }

    private static class PropertiesPreferenceStore implements DBPPreferenceStore {

        private final Path file;
        private final Properties values = new Properties();

        PropertiesPreferenceStore(@Nullable Path file) {
            this.file = file;
            if (file != null && Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    values.load(in);
                } catch (IOException e) {
                    log.error("Error reading preferences " + file, e);
                }
            }
        }

        @Override
        public boolean getBoolean(String name) {
            return Boolean.parseBoolean(values.getProperty(name));
        }

        @Override
        public String getString(String name) {
            return values.getProperty(name);
        }

        @Override
        public void setValue(String name, boolean value) {
            values.setProperty(name, String.valueOf(value));
        }

        @Override
        public void setValue(String name, String value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.setProperty(name, value);
            }
        }

        @Override
        public synchronized void save() throws IOException {
            if (file != null) {
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    values.store(out, null);
                }
            }
        }
    }
}
