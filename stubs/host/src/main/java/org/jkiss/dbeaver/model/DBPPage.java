// Stand-in for the host platform's result page (offset and limit).
package org.jkiss.dbeaver.model;

public class DBPPage {

    private final int offset;
    private final int limit;

    public DBPPage(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
