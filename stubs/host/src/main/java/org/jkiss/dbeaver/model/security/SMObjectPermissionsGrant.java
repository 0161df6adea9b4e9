// Stand-in for the host platform's grant of object permissions to a subject.
package org.jkiss.dbeaver.model.security;

public class SMObjectPermissionsGrant {

    private String subjectId;
    private SMSubjectType subjectType;
    private SMObjectPermissions objectPermissions;

    public String getSubjectId() {
        return subjectId;
    }

    public SMSubjectType getSubjectType() {
        return subjectType;
    }

    public SMObjectPermissions getObjectPermissions() {
        return objectPermissions;
    }
}
