// Stand-in for the host platform's composite with tabs on the left that remembers the last active tab.
package org.jkiss.dbeaver.ui.controls.folders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.DBeaverIcons;

public class TabbedFolderComposite extends Composite {

    private static final Log log = Log.getLog(TabbedFolderComposite.class);
    private static final String PREF_NODE = "stubs.host";
    private static final String PREF_ACTIVE_FOLDER = "tabbedFolder.active.";
    private static final Map<String, String> activeFolders = new ConcurrentHashMap<>();

    private final Table tabList;
    private final Composite pageArea;
    private final StackLayout pageLayout = new StackLayout();
    private final Map<String, TabbedFolderInfo> folders = new LinkedHashMap<>();
    private final Map<String, Composite> pages = new LinkedHashMap<>();
    private String stateId;
    private TabbedFolderInfo activeFolder;

    public TabbedFolderComposite(Composite parent, int style) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        tabList = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | (style & SWT.BORDER));
        tabList.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        tabList.addListener(SWT.Selection, e -> {
            if (e.item instanceof TableItem item && item.getData() instanceof TabbedFolderInfo info) {
                switchFolder(info.getId());
            }
        });
        tabList.addListener(SWT.MouseHover, e -> {
            TableItem item = tabList.getItem(new Point(e.x, e.y));
            tabList.setToolTipText(item != null && item.getData() instanceof TabbedFolderInfo info ? info.getTooltip() : null);
        });

        pageArea = new Composite(this, SWT.NONE);
        pageArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        pageArea.setLayout(pageLayout);

        addDisposeListener(e -> {
            for (TabbedFolderInfo info : folders.values()) {
                info.getContents().dispose();
            }
        });
    }

    public void setFolders(String stateId, TabbedFolderInfo[] folderInfos) {
        this.stateId = stateId;
        for (TabbedFolderInfo info : folderInfos) {
            folders.put(info.getId(), info);
            TableItem item = new TableItem(tabList, SWT.NONE);
            item.setText(info.getText());
            if (info.getImage() != null) {
                item.setImage(DBeaverIcons.getImage(info.getImage()));
            }
            item.setData(info);
        }
        String lastFolder = loadActiveFolder();
        if (lastFolder != null && folders.containsKey(lastFolder)) {
            switchFolder(lastFolder);
        }
        layout(true, true);
    }

    public ITabbedFolder getActiveFolder() {
        return activeFolder == null ? null : activeFolder.getContents();
    }

    public void switchFolder(String folderId) {
        TabbedFolderInfo info = folders.get(folderId);
        if (info == null || info == activeFolder) {
            return;
        }
        if (activeFolder != null) {
            activeFolder.getContents().aboutToBeHidden();
        }
        Composite page = pages.get(folderId);
        if (page == null) {
            page = new Composite(pageArea, SWT.NONE);
            page.setLayout(new FillLayout());
            info.getContents().createControl(page);
            pages.put(folderId, page);
        }
        activeFolder = info;
        pageLayout.topControl = page;
        pageArea.layout(true, true);
        info.getContents().aboutToBeShown();
        selectTab(info);
        saveActiveFolder(folderId);
    }

    @Override
    public boolean setFocus() {
        if (activeFolder != null) {
            activeFolder.getContents().setFocus();
            return true;
        }
        return tabList.setFocus();
    }

    private void selectTab(TabbedFolderInfo info) {
        for (TableItem item : tabList.getItems()) {
            if (item.getData() == info) {
                tabList.setSelection(item);
            }
        }
    }

    private String loadActiveFolder() {
        if (stateId == null) {
            return null;
        }
        String folderId = activeFolders.get(stateId);
        if (folderId == null) {
            IEclipsePreferences prefs = getPreferences();
            folderId = prefs == null ? null : prefs.get(PREF_ACTIVE_FOLDER + stateId, null);
        }
        return folderId;
    }

    private void saveActiveFolder(String folderId) {
        if (stateId == null) {
            return;
        }
        activeFolders.put(stateId, folderId);
        IEclipsePreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.put(PREF_ACTIVE_FOLDER + stateId, folderId);
            try {
                prefs.flush();
            } catch (Exception e) {
                log.debug("Can't save the active tab: " + e.getMessage());
            }
        }
    }

    private static IEclipsePreferences getPreferences() {
        try {
            return InstanceScope.INSTANCE.getNode(PREF_NODE);
        } catch (Throwable e) {
            return null;
        }
    }
}
