// Stand-in for the host platform's project kept by the resource manager on the server.
package org.jkiss.dbeaver.model.rm;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPObject;

public class RMProject implements DBPObject {

    private String id;
    private String name;
    private String description;
    private RMProjectType type;
    private String owner;

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getDisplayName() {
        return type == RMProjectType.USER && owner != null ? name + " (" + owner + ")" : name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public RMProjectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return id;
    }
}
