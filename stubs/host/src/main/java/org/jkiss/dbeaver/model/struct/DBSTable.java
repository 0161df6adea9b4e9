// Stand-in for the host platform's table object read from a connection's database.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPObject;

public record DBSTable(String schema, String name) implements DBPObject {
}
