// Stand-in for the host platform's projects view: the navigator tree of projects, connections, tables and resources.
package org.jkiss.dbeaver.ui.navigator.database;

import java.util.function.Consumer;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.navigator.DBNDataSource;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseFolder;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.navigator.DBNProject;
import org.jkiss.dbeaver.model.navigator.DBNResource;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class ProjectsView extends ViewPart {

    private static final Log log = Log.getLog(ProjectsView.class);
    public static final String VIEW_ID = "stubs.host.projectsView";

    private TreeViewer viewer;
    private final Consumer<DBNNode> modelListener = this::nodeUpdated;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new NodeContentProvider());
        viewer.setLabelProvider(new NodeLabelProvider());
        viewer.setInput(DBNModel.getInstance().getRoot());
        DBNModel.getInstance().addListener(modelListener);

        MenuManager menuManager = new MenuManager("#PopupMenu", VIEW_ID);
        menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
        getSite().registerContextMenu(VIEW_ID, menuManager, viewer);
        getSite().setSelectionProvider(viewer);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        DBNModel.getInstance().removeListener(modelListener);
        super.dispose();
    }

    private void nodeUpdated(DBNNode node) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (viewer == null || viewer.getControl().isDisposed()) {
                return;
            }
            if (node == DBNModel.getInstance().getRoot()) {
                viewer.refresh();
            } else {
                viewer.refresh(node, true);
            }
        });
    }

    private static class NodeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (!(parentElement instanceof DBNNode node)) {
                return new Object[0];
            }
            try {
                // Children are read on the UI thread with a null monitor. DBeaver's navigator tree
                // loads them in a background job and shows a loading placeholder in the meantime.
                return node.getChildren(null).toArray();
            } catch (DBException | RuntimeException e) {
                log.error("Error reading children of " + node.getNodeName(), e);
                DBWorkbench.getPlatformUI().showError("Projects", "Error reading " + node.getNodeName(), e);
                return new Object[0];
            }
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof DBNNode node ? node.getParentNode() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof DBNNode node && node.allowsChildren();
        }
    }

    private static class NodeLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof DBNDataSource ds && ds.getDataSourceContainer().isConnected()) {
                return ds.getNodeName() + " (connected)";
            }
            return element instanceof DBNNode node ? node.getNodeName() : String.valueOf(element);
        }

        @Override
        public Image getImage(Object element) {
            ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
            if (element instanceof DBNProject) {
                return images.getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
            } else if (element instanceof DBNDatabaseFolder || element instanceof DBNResource r && r.allowsChildren()) {
                return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
            } else if (element instanceof DBNResource) {
                return images.getImage(ISharedImages.IMG_OBJ_FILE);
            }
            return images.getImage(ISharedImages.IMG_OBJ_ELEMENT);
        }
    }
}
