// Stand-in for the host platform's database driver description.
package org.jkiss.dbeaver.model.connection;

public interface DBPDriver {

    String getId();

    String getProviderId();

    String getName();
}
