// Stand-in for the host platform's session that holds a secret controller.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.dbeaver.model.secret.DBSSecretController;

public interface SMSessionSecretKeeper {

    DBSSecretController getSecretController();
}
