// Stand-in for the host platform's search executor.
package org.jkiss.dbeaver.ui;

public interface ISearchExecutor {

    boolean performSearch(String searchString, int options);

    void cancelSearch();
}
