// Stand-in for the host platform's object whose secrets a secret controller keeps.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.code.NotNull;

public interface DBSSecretObject {

    @NotNull
    String getSecretObjectId();
}
