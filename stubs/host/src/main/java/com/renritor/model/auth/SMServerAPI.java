// Stand-in for the maker's description of a Team server: identity, version and API version.
package com.renritor.model.auth;

public class SMServerAPI {

    private String serverId;
    private String serverVersion;
    private String serverApiVersion;
    private String companyName;
    private String applicationWorkspaceId;
    private String secretController;

    public String getServerId() {
        return serverId;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerApiVersion() {
        return serverApiVersion;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getApplicationWorkspaceId() {
        return applicationWorkspaceId;
    }

    public String getSecretController() {
        return secretController;
    }

    public boolean isServerVersionAtLeast(String version) {
        return compareVersions(serverVersion, version) >= 0;
    }

    public static int compareVersions(String v1, String v2) {
        String[] p1 = v1 == null ? new String[0] : v1.split("[.\\-]");
        String[] p2 = v2 == null ? new String[0] : v2.split("[.\\-]");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = i < p1.length ? parsePart(p1[i]) : 0;
            int n2 = i < p2.length ? parsePart(p2[i]) : 0;
            if (n1 != n2) {
                return Integer.compare(n1, n2);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
