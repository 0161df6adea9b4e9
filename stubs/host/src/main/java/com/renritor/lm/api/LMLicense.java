// Stand-in for the maker's product licence.
package com.renritor.lm.api;

public class LMLicense {

    private String ownerCompany;

    public String getOwnerCompany() {
        return ownerCompany;
    }
}
