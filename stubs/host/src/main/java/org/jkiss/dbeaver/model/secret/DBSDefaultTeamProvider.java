// Stand-in for the host platform's source of the default team of the application.
package org.jkiss.dbeaver.model.secret;

import org.jkiss.code.Nullable;

public interface DBSDefaultTeamProvider {

    @Nullable
    String getDefaultTeamId();
}
