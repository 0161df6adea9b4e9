// Stand-in for the maker's application that has a licence service.
package com.renritor.model.license.app;

import com.renritor.model.license.DBPLicenseService;

import org.jkiss.dbeaver.runtime.DBWorkbench;

public interface DBPApplicationLicensed {

    DBPLicenseService getLicenseService();

    static DBPApplicationLicensed getLicensedApplication() {
        if (DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed licensed) {
            return licensed;
        }
        throw new IllegalStateException("The application has no licence service");
    }
}
