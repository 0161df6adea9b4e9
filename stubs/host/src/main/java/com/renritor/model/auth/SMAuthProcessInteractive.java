// Stand-in for the maker's interactive authentication in progress (e.g. in a browser), checked until it completes.
package com.renritor.model.auth;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class SMAuthProcessInteractive<T> {

    private final String title;
    private final DBPImage image;
    private volatile T result;
    private volatile Throwable error;
    private volatile boolean canceled;
    private volatile boolean legacyAuth;
    private long updatePeriod = 1000;
    private String authenticationURL;

    protected SMAuthProcessInteractive(String title, String description, DBPImage image, T initialResult) {
        this.title = title;
        this.image = image;
        this.result = initialResult;
    }

    public abstract boolean checkForCompletion(DBRProgressMonitor monitor) throws DBException;

    public String getTitle() {
        return title;
    }

    public DBPImage getImage() {
        return image;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isLegacyAuth() {
        return legacyAuth;
    }

    public void setLegacyAuth(boolean legacyAuth) {
        this.legacyAuth = legacyAuth;
    }

    public long getUpdatePeriod() {
        return updatePeriod;
    }

    public void setUpdatePeriod(long updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public String getAuthenticationURL() {
        return authenticationURL;
    }

    public void setAuthenticationURL(String authenticationURL) {
        this.authenticationURL = authenticationURL;
    }
}
