// Stand-in for the host platform's base model object interface.
package org.jkiss.dbeaver.model;

public interface DBPObject {
}
