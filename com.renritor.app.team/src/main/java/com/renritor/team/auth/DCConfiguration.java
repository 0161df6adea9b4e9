/*
 * A mutable holder for the domain controller URL, the other servers and the failed and new server
 * URLs.
 */
package com.renritor.team.auth;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.utils.CommonUtils;

public class DCConfiguration {
    private String domainControllerURL;
    /**
     * Starts as an empty list rather than null; the getter returns this list itself, so any change
     * a caller makes alters the configuration.
     */
    private List<String> otherServers = new ArrayList<>();
    private String failedServerURL;
    private String newServerURL;

    public String getDomainControllerURL() {
        return domainControllerURL;
    }

    public void setDomainControllerURL(String domainControllerURL) {
        this.domainControllerURL = domainControllerURL;
    }

    public List<String> getOtherServers() {
        return otherServers;
    }

    public void setOtherServers(List<String> otherServers) {
        this.otherServers = otherServers;
    }

    public String getNewServerURL() {
        return newServerURL;
    }

    public void setNewServerURL(String newServerURL) {
        this.newServerURL = newServerURL;
    }

    public String getFailedServerURL() {
        return failedServerURL;
    }

    public void setFailedServerURL(String failedServerURL) {
        this.failedServerURL = failedServerURL;
    }

    /**
     * Counts as complete only when the domain controller URL is non-empty; no other field is
     * checked.
     */
    public boolean isComplete() {
        return !CommonUtils.isEmpty(domainControllerURL);
    }

}
