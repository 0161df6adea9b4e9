// Stand-in for the host platform's description of one credential property of an auth provider.
package org.jkiss.dbeaver.model.auth;

public class AuthPropertyDescriptor {

    private String id;
    private String displayName;
    private String description;
    private boolean user;
    private AuthPropertyEncryption encryption;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isUser() {
        return user;
    }

    public AuthPropertyEncryption getEncryption() {
        return encryption == null ? AuthPropertyEncryption.none : encryption;
    }
}
