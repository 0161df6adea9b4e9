// Stand-in for the host platform's search context.
package org.jkiss.dbeaver.ui;

public interface ISearchContextProvider {

    enum SearchType {
        NONE,
        NEXT,
        PREVIOUS
    }

    boolean isSearchPossible();

    boolean isSearchEnabled();

    boolean performSearch(SearchType searchType);
}
