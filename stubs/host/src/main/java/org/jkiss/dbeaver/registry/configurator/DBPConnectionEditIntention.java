// Stand-in for the host platform's reason a connection's settings are being edited.
package org.jkiss.dbeaver.registry.configurator;

public enum DBPConnectionEditIntention {
    DEFAULT,
    CREDENTIALS_ONLY
}
