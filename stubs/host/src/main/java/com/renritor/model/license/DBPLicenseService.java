// Stand-in for the maker's licence service of the application.
package com.renritor.model.license;

import com.renritor.lm.api.LMLicense;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface DBPLicenseService {

    @Nullable
    LMLicense getActiveProductLicense(boolean refresh) throws DBException;
}
