// Stand-in for the host platform's message kinds.
package org.jkiss.dbeaver.model;

public enum DBPMessageType {
    INFORMATION,
    WARNING,
    ERROR
}
