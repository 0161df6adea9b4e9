// Stand-in for the host platform's search toolbar action.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.action.Action;

public class ContextSearchAction extends Action {

    private final ISearchContextProvider provider;
    private final ISearchContextProvider.SearchType searchType;

    public ContextSearchAction(ISearchContextProvider provider, ISearchContextProvider.SearchType searchType) {
        super("Search");
        setToolTipText("Search in the list");
        this.provider = provider;
        this.searchType = searchType;
    }

    @Override
    public void run() {
        if (provider.isSearchPossible() && provider.isSearchEnabled()) {
            provider.performSearch(searchType);
        }
    }
}
