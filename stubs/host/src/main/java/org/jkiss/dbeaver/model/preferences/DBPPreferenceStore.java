// Stand-in for the host platform's preference store.
package org.jkiss.dbeaver.model.preferences;

import java.io.IOException;

public interface DBPPreferenceStore {

    boolean getBoolean(String name);

    String getString(String name);

    void setValue(String name, boolean value);

    void setValue(String name, String value);

    void save() throws IOException;
}
