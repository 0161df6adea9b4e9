// Stand-in for the maker's callback that hands a link (e.g. the sign-out page) to a callback handler.
package com.renritor.ee.runtime.auth;

import javax.security.auth.callback.Callback;

public class URLCallback implements Callback {

    private final String url;

    public URLCallback(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
