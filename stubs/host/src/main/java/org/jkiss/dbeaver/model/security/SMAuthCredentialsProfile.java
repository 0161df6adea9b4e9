// Stand-in for the host platform's credential profile of an auth provider.
package org.jkiss.dbeaver.model.security;

import org.jkiss.dbeaver.model.auth.AuthPropertyDescriptor;

import java.util.List;

public class SMAuthCredentialsProfile {

    private String id;
    private String label;
    private List<AuthPropertyDescriptor> credentialParameters;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public List<AuthPropertyDescriptor> getCredentialParameters() {
        return credentialParameters == null ? List.of() : credentialParameters;
    }
}
