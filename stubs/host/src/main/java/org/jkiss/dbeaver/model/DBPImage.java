// Stand-in for the host platform's image reference.
package org.jkiss.dbeaver.model;

public interface DBPImage {

    String getLocation();
}
