// Stand-in for the host platform's kinds of resource manager projects and their id prefixes.
package org.jkiss.dbeaver.model.rm;

import org.jkiss.code.NotNull;

public enum RMProjectType {
    SHARED("s"),
    USER("u");

    private final String prefix;

    RMProjectType(String prefix) {
        this.prefix = prefix;
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }
}
