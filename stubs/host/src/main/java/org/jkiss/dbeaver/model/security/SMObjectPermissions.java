// Stand-in for the host platform's permissions on one object.
package org.jkiss.dbeaver.model.security;

public class SMObjectPermissions {

    private String objectId;

    public String getObjectId() {
        return objectId;
    }
}
