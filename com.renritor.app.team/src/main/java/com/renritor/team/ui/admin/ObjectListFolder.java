/*
 * Base for admin folder tabs that show a list of objects above a details panel in a vertical sash.
 * Subclasses supply the objects through loadObjects, plus icons, search matching, optional toolbar
 * actions, and the building and filling of the details panel. Data loads the first time the folder
 * is shown. The details panel is built at the first non-empty selection and refilled on every
 * selection after that. Loading runs a job that wraps loadObjects. Search installs a viewer filter
 * that asks isObjectMatches for each element.
 */
package com.renritor.team.ui.admin;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.DBPObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.load.AbstractLoadService;
import org.jkiss.dbeaver.ui.ContextSearchAction;
import org.jkiss.dbeaver.ui.ISearchContextProvider;
import org.jkiss.dbeaver.ui.ISearchExecutor;
import org.jkiss.dbeaver.ui.LoadingJob;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.dbeaver.ui.controls.folders.ITabbedFolder;
import org.jkiss.dbeaver.ui.navigator.itemlist.DatabaseObjectListControl;
import org.jkiss.dbeaver.ui.navigator.itemlist.ObjectListControl;

abstract class ObjectListFolder<OBJECT_TYPE extends DBPObject> implements ITabbedFolder {

    private final IWorkbenchPart part;
    private ObjectListControl<OBJECT_TYPE> objectList;
    /**
     * Set after the first aboutToBeShown, so loadData runs once and later showings do not reload.
     */
    private boolean activated;
    /**
     * Makes sure createDetailsPanel runs at most once.
     */
    private boolean detailsCreated;

    ObjectListFolder(IWorkbenchPart part) {
        this.part = part;
    }

    protected ObjectListControl<OBJECT_TYPE> getObjectList() {
        return objectList;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = UIUtils.createPlaceholder(parent, 1);
        CustomSashForm sashMain = new CustomSashForm(composite, SWT.VERTICAL | SWT.SMOOTH);
        sashMain.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite listPanel = UIUtils.createComposite(sashMain, 1);
        // A null part gives the list a null workbench site.
        this.objectList = new AdminObjectListControl(listPanel, part == null ? null : part.getSite());
        objectList.setLayoutData(new GridData(GridData.FILL_BOTH));
        objectList.createProgressPanel(listPanel);

        Composite detailsPanel = new Composite(sashMain, SWT.NONE);
        detailsPanel.setLayout(new GridLayout(1, true));

        // An empty selection leaves the details panel as it is.
        objectList.getItemsViewer().addSelectionChangedListener(event -> {
            IStructuredSelection ss = objectList.getItemsViewer().getStructuredSelection();
            if (!ss.isEmpty()) {
                // The first non-empty selection builds the details panel and lays it out again, so
                // the new children get sized.
                if (!detailsCreated) {
                    createDetailsPanel(detailsPanel);
                    detailsPanel.layout(true, true);
                    detailsCreated = true;
                }
                fillDetailsPanel((OBJECT_TYPE) ss.getFirstElement());
            }
        });
    }

    @Override
    public void aboutToBeShown() {
        // createControl must have run first, since objectList is set there.
        if (!activated) {
            objectList.loadData();
            activated = true;
        }
        // Each showing refills the details panel from the current selection.
        IStructuredSelection ss = objectList.getItemsViewer().getStructuredSelection();
        if (!ss.isEmpty()) {
            fillDetailsPanel((OBJECT_TYPE) ss.getFirstElement());
        }
    }

    @Override
    public void aboutToBeHidden() {
    }

    @Override
    public void setFocus() {
        objectList.setFocus();
    }

    @Override
    public void dispose() {

    }

    /**
     * The default returns an empty list, so a subclass that does not override this shows nothing.
     */
    protected Collection<OBJECT_TYPE> loadObjects(DBRProgressMonitor monitor) throws DBException {
        return Collections.emptyList();
    }

    protected abstract DBPImage getObjectImage(OBJECT_TYPE item);

    protected void contributeToToolbar(IContributionManager contributionManager) {

    }

    protected abstract boolean isObjectMatches(OBJECT_TYPE object, String searchString);

    public void createDetailsPanel(Composite parent) {

    }

    public void fillDetailsPanel(OBJECT_TYPE object) {

    }

    /////////////////////////////////////////
    // Control

    private class AdminObjectListControl extends DatabaseObjectListControl<OBJECT_TYPE> {

        private final ObjectSearcher searcher;

        public AdminObjectListControl(Composite parent, final IWorkbenchSite workbenchSite) {
            super(parent, SWT.SHEET, workbenchSite, new ListContentProvider());
            this.searcher = new ObjectSearcher();
        }

        @Override
        protected ISearchExecutor getSearchRunner() {
            return searcher;
        }

        @Override
        protected String getListConfigId(List<Class<?>> classList) {
            // getClass() here is the private inner control class, so every folder subclass returns
            // the same list config id.
            return getClass().getName();
        }

        @Override
        protected DBPImage getObjectImage(OBJECT_TYPE item) {
            return ObjectListFolder.this.getObjectImage(item);
        }

        @Override
        protected LoadingJob<Collection<OBJECT_TYPE>> createLoadService(boolean forUpdate) {
            // Each load pairs a new load service with a visualizer bound to this control.
            return LoadingJob.createService(
                new ObjectsLoadService(),
                new ObjectsLoadVisualizer(this));
        }

        @Override
        public void fillCustomActions(IContributionManager contributionManager) {
            super.fillCustomActions(contributionManager);
            ObjectListFolder.this.contributeToToolbar(contributionManager);

            addColumnConfigAction(contributionManager);
        }

        protected void addSearchAction(IContributionManager contributionManager) {
            contributionManager.add(new ContextSearchAction(this, ISearchContextProvider.SearchType.NONE));
        }


    }

    private class ObjectsLoadService extends AbstractLoadService<Collection<OBJECT_TYPE>> {
        protected ObjectsLoadService() {
            super("Admin objects load");
        }

        @Override
        public Collection<OBJECT_TYPE> evaluate(DBRProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            // Any Throwable from loadObjects, including DBException and runtime errors, is wrapped
            // in InvocationTargetException for the load job.
            try {
                return ObjectListFolder.this.loadObjects(monitor);
            } catch (Throwable ex) {
                throw new InvocationTargetException(ex);
            }
        }

        @Override
        public Object getFamily() {
            // The family is the service class itself, which folders of every subclass share.
            return ObjectsLoadService.class;
        }

    }

    private class ObjectSearcher implements ISearchExecutor {
        /**
         * The filter currently installed; at most one at a time.
         */
        private ViewerFilter searchFilter;

        @Override
        public boolean performSearch(String searchString, int options) {
            try {
                // Matching is delegated to isObjectMatches for each element the viewer checks.
                ViewerFilter searchFilter = new ViewerFilter() {
                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        return isObjectMatches((OBJECT_TYPE) element, searchString);
                    }
                };
                // Removing the previous filter first means a new search replaces the last one
                // instead of narrowing its results.
                cancelSearch();
                this.searchFilter = searchFilter;
                objectList.getItemsViewer().addFilter(searchFilter);
            } catch (PatternSyntaxException e) {
                return false;
            }
            return true;
        }

        @Override
        public void cancelSearch() {
            // Removing the search filter shows the full list again.
            if (searchFilter != null) {
                objectList.getItemsViewer().removeFilter(searchFilter);
                searchFilter = null;
            }
        }
    }


}
