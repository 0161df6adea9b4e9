// Stand-in for the host platform's adaptable interface.
package org.jkiss.dbeaver.model;

public interface DBPAdaptable {

    <T> T getAdapter(Class<T> adapter);
}
