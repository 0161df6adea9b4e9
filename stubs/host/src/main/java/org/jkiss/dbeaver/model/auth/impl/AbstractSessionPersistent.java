// Stand-in for the host platform's base of sessions that keep attributes.
package org.jkiss.dbeaver.model.auth.impl;

import org.jkiss.dbeaver.model.auth.SMSessionPersistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractSessionPersistent implements SMSessionPersistent {

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public Object removeAttribute(String name) {
        return attributes.remove(name);
    }

    @Override
    public void close() {
        attributes.clear();
    }
}
