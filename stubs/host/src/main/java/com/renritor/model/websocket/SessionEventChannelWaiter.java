// Stand-in for the maker's wait until a session's events websocket is connected.
package com.renritor.model.websocket;

public interface SessionEventChannelWaiter {

    boolean waitForEventChannel(long timeoutMillis) throws InterruptedException;
}
