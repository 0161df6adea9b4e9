// Stand-in for the maker's licence server client: it always refuses, no licence is ever granted.
package com.renritor.remote.client.dc;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.DBPLicenseService;

public class DCRemoteLicenseService implements DBPLicenseService {

    private final DCClientConfiguration clientConfig;

    public DCRemoteLicenseService(DCClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    @Override
    public LMLicense getActiveProductLicense(boolean refresh) {
        return null;
    }
}
