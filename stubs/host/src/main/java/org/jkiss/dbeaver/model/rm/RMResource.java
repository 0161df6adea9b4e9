// Stand-in for the host platform's resource (file or folder) of a resource manager project.
package org.jkiss.dbeaver.model.rm;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

import java.util.Map;

public class RMResource {

    private String path;
    private boolean folder;
    private Map<String, Object> properties;

    @NotNull
    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    @Nullable
    public Map<String, Object> getProperties() {
        return properties;
    }
}
