// Stand-in for the host platform's object list: a table of objects with search, toolbar and background loading.
package org.jkiss.dbeaver.ui.navigator.itemlist;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.ui.ContextSearchAction;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.ISearchContextProvider;
import org.jkiss.dbeaver.ui.ISearchExecutor;
import org.jkiss.dbeaver.ui.LoadingJob;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

public abstract class ObjectListControl<OBJECT_TYPE> extends Composite implements ISearchContextProvider {

    private static final Log log = Log.getLog(ObjectListControl.class);
    private static final Map<String, Integer> columnWidths = new ConcurrentHashMap<>();

    private final TableViewer itemsViewer;
    private final TableColumn nameColumn;
    private final List<OBJECT_TYPE> objects = new ArrayList<>();
    private LoadingJob<Collection<OBJECT_TYPE>> loadingJob;
    private Label statusLabel;
    private ProgressBar progressBar;
    private Text searchText;

    protected ObjectListControl(Composite parent, int style, IContentProvider contentProvider) {
        super(parent, style);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        itemsViewer = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        itemsViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        itemsViewer.getTable().setHeaderVisible(true);
        itemsViewer.setContentProvider(contentProvider);
        // This stub shows only one name column, filled from a public getDisplayName or getName
        // that returns String. DBeaver's list builds its columns from the objects' annotated
        // properties.
        TableViewerColumn column = new TableViewerColumn(itemsViewer, SWT.LEFT);
        nameColumn = column.getColumn();
        nameColumn.setText("Name");
        nameColumn.setWidth(300);
        nameColumn.addListener(SWT.Resize, e -> columnWidths.put(getColumnConfigId(), nameColumn.getWidth()));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return getObjectName(element);
            }

            @SuppressWarnings("unchecked")
            @Override
            public Image getImage(Object element) {
                DBPImage image = getObjectImage((OBJECT_TYPE) element);
                return image == null ? null : DBeaverIcons.getImage(image);
            }
        });
        itemsViewer.setInput(objects);
        addDisposeListener(e -> {
            if (loadingJob != null) {
                loadingJob.cancel();
            }
        });
    }

    public TableViewer getItemsViewer() {
        return itemsViewer;
    }

    protected DBPImage getObjectImage(OBJECT_TYPE item) {
        return null;
    }

    protected ISearchExecutor getSearchRunner() {
        return null;
    }

    protected String getListConfigId(List<Class<?>> classList) {
        return getClass().getName();
    }

    protected abstract LoadingJob<Collection<OBJECT_TYPE>> createLoadService(boolean forUpdate);

    public Composite createProgressPanel(Composite container) {
        Composite panel = UIUtils.createComposite(container, 4);
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        statusLabel = new Label(panel, SWT.NONE);
        statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        progressBar = new ProgressBar(panel, SWT.HORIZONTAL | SWT.INDETERMINATE);
        GridData progressData = new GridData();
        progressData.exclude = true;
        progressBar.setLayoutData(progressData);
        progressBar.setVisible(false);

        searchText = new Text(panel, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchText.setMessage("Search");
        GridData searchData = new GridData();
        searchData.widthHint = 160;
        searchText.setLayoutData(searchData);
        searchText.addModifyListener(e -> runSearch());

        ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        fillCustomActions(toolBarManager);
        toolBarManager.createControl(panel);
        panel.addDisposeListener(e -> toolBarManager.dispose());
        return panel;
    }

    public void fillCustomActions(IContributionManager contributionManager) {
        addSearchAction(contributionManager);
    }

    protected void addSearchAction(IContributionManager contributionManager) {
        contributionManager.add(new ContextSearchAction(this, SearchType.NONE));
    }

    protected void addColumnConfigAction(IContributionManager contributionManager) {
        contributionManager.add(new Action("Fit columns") {
            @Override
            public void run() {
                UIUtils.packColumns(itemsViewer.getTable());
            }
        });
    }

    public void loadData() {
        if (loadingJob != null) {
            loadingJob.cancel();
        }
        loadingJob = createLoadService(false);
        loadingJob.schedule();
    }

    public void setListData(Collection<OBJECT_TYPE> items, boolean append) {
        if (!append) {
            objects.clear();
        }
        if (items != null) {
            objects.addAll(items);
        }
        Integer width = columnWidths.get(getColumnConfigId());
        if (width != null && width != nameColumn.getWidth()) {
            nameColumn.setWidth(width);
        }
        itemsViewer.refresh();
        showStatus(objects.size() + " items");
    }

    public void appendListData(Collection<OBJECT_TYPE> items) {
        setListData(items, true);
    }

    @Override
    public boolean setFocus() {
        return itemsViewer.getTable().setFocus();
    }

    @Override
    public boolean isSearchPossible() {
        return getSearchRunner() != null;
    }

    @Override
    public boolean isSearchEnabled() {
        return searchText != null && !searchText.isDisposed();
    }

    @Override
    public boolean performSearch(SearchType searchType) {
        if (!isSearchEnabled()) {
            return false;
        }
        if (searchType == SearchType.NONE) {
            searchText.setFocus();
            searchText.selectAll();
        } else {
            runSearch();
        }
        return true;
    }

    private void runSearch() {
        ISearchExecutor searchRunner = getSearchRunner();
        if (searchRunner == null) {
            return;
        }
        String searchString = searchText.getText().trim();
        boolean found = true;
        if (searchString.isEmpty()) {
            searchRunner.cancelSearch();
        } else {
            found = searchRunner.performSearch(searchString, 0);
        }
        searchText.setForeground(found ? null : getDisplay().getSystemColor(SWT.COLOR_RED));
    }

    private static String getObjectName(Object element) {
        for (String getter : new String[] {"getDisplayName", "getName"}) {
            try {
                Method method = element.getClass().getMethod(getter);
                if (method.getReturnType() == String.class) {
                    return CommonUtils.toString(method.invoke(element));
                }
            } catch (ReflectiveOperationException e) {
                // try the next getter
            }
        }
        return CommonUtils.toString(element);
    }

    private String getColumnConfigId() {
        List<Class<?>> classList = new ArrayList<>();
        for (OBJECT_TYPE object : objects) {
            if (object != null && !classList.contains(object.getClass())) {
                classList.add(object.getClass());
            }
        }
        return getListConfigId(classList);
    }

    private void showStatus(String status) {
        if (statusLabel != null && !statusLabel.isDisposed()) {
            statusLabel.setText(status);
        }
    }

    private void showProgress(boolean visible) {
        if (progressBar != null && !progressBar.isDisposed()) {
            ((GridData) progressBar.getLayoutData()).exclude = !visible;
            progressBar.setVisible(visible);
            progressBar.getParent().layout(true);
        }
    }

    public class ObjectsLoadVisualizer implements LoadingJob.Visualizer<Collection<OBJECT_TYPE>> {

        private final ObjectListControl<OBJECT_TYPE> control;

        public ObjectsLoadVisualizer(ObjectListControl<OBJECT_TYPE> control) {
            this.control = control;
        }

        @Override
        public void visualizeLoading() {
            if (!control.isDisposed()) {
                control.showStatus("Loading ...");
                control.showProgress(true);
            }
        }

        @Override
        public void completeLoading(Collection<OBJECT_TYPE> result, Throwable error) {
            if (control.isDisposed()) {
                return;
            }
            control.showProgress(false);
            if (error != null) {
                log.error("Error loading objects", error);
                control.setListData(null, false);
                control.showStatus("Error: " + error.getMessage());
                UIUtils.showMessageBox(control.getShell(), "Error loading objects", error.getMessage(), SWT.ICON_ERROR);
            } else {
                control.setListData(result, false);
            }
        }
    }
}
