// Stand-in for the host platform's object list of model objects, tied to a workbench site.
package org.jkiss.dbeaver.ui.navigator.itemlist;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchSite;
import org.jkiss.dbeaver.model.DBPObject;

public abstract class DatabaseObjectListControl<OBJECT_TYPE extends DBPObject> extends ObjectListControl<OBJECT_TYPE> {

    protected DatabaseObjectListControl(Composite parent, int style, IWorkbenchSite site, IContentProvider contentProvider) {
        super(parent, style, contentProvider);
        if (site != null) {
            getItemsViewer().getTable().addListener(SWT.FocusIn, e -> site.setSelectionProvider(getItemsViewer()));
        }
    }
}
