// Stand-in for the host platform's descriptor of a subject's meta parameter.
package org.jkiss.dbeaver.model.security;

public class SMPropertyDescriptor {

    private String id;
    private String displayName;
    private String description;

    public SMPropertyDescriptor(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
