// Stand-in for the host platform's websocket client (on java.net.http).
package org.jkiss.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BaseWebSocketClient implements AutoCloseable {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    public WebSocket connect(URI uri, Map<String, String> headers, Listener listener)
        throws InterruptedException, ExecutionException, TimeoutException {
        WebSocket.Builder builder = httpClient.newWebSocketBuilder().connectTimeout(CONNECT_TIMEOUT);
        headers.forEach(builder::header);
        return builder.buildAsync(uri, listener).get(CONNECT_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        httpClient.close();
    }

    public abstract static class Listener implements WebSocket.Listener {

        private final StringBuilder textBuffer = new StringBuilder();
        private volatile boolean open;

        @Override
        public void onOpen(WebSocket webSocket) {
            open = true;
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                String message = textBuffer.toString();
                textBuffer.setLength(0);
                try {
                    text(message);
                } catch (Throwable e) {
                    error(e);
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            open = false;
            closed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            open = false;
            error(error);
        }

        public boolean isOpen() {
            return open;
        }

        public void close(WebSocket webSocket) {
            open = false;
            if (!webSocket.isOutputClosed()) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
        }

        protected abstract void text(String message);

        protected abstract void closed(int statusCode, String reason);

        protected abstract void error(Throwable error);
    }
}
