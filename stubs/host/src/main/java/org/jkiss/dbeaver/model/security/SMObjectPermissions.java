// Stand-in for the host platform's permissions on one object.
package org.jkiss.dbeaver.model.security;

import java.util.Set;

public class SMObjectPermissions {

    private String objectId;
    private Set<String> permissions;

    public SMObjectPermissions(String objectId, Set<String> permissions) {
        this.objectId = objectId;
        this.permissions = permissions;
    }

    public String getObjectId() {
        return objectId;
    }
}
