// Stand-in for the host platform's filter of a user search: a page of users.
package org.jkiss.dbeaver.model.security.user;

import org.jkiss.dbeaver.model.DBPPage;

public class SMUserFilter {

    private final int offset;
    private final int limit;

    public SMUserFilter(DBPPage page) {
        this.offset = page.getOffset();
        this.limit = page.getLimit();
    }
}
