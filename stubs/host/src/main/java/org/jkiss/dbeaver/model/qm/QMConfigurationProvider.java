// Stand-in for the host platform's hook by which an application supplies its query manager.
package org.jkiss.dbeaver.model.qm;

import com.renritor.model.qm.QMService;

import org.jkiss.code.Nullable;

public interface QMConfigurationProvider {

    @Nullable
    QMService getQueryManagerService();
}
