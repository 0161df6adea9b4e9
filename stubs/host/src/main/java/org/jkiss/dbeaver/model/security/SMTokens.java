// Stand-in for the host platform's pair of session tokens.
package org.jkiss.dbeaver.model.security;

public class SMTokens {

    private final String smAccessToken;
    private final String smRefreshToken;

    public SMTokens(String smAccessToken, String smRefreshToken) {
        this.smAccessToken = smAccessToken;
        this.smRefreshToken = smRefreshToken;
    }

    public String getSmAccessToken() {
        return smAccessToken;
    }

    public String getSmRefreshToken() {
        return smRefreshToken;
    }
}
