// Stand-in for the host platform's websocket helpers.
package org.jkiss.dbeaver.model.websocket;

import java.net.URI;
import java.net.URISyntaxException;

public class WSUtils {

    public static URI convertUriToWS(URI uri) throws URISyntaxException {
        String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "wss" : "ws";
        return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
    }
}
