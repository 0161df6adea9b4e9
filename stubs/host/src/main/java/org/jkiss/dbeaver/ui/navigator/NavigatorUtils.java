// Stand-in for the host platform's navigator selection helpers.
package org.jkiss.dbeaver.ui.navigator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.navigator.DBNNode;

public class NavigatorUtils {

    @Nullable
    public static DBNNode getSelectedNode(@Nullable ISelection selection) {
        if (selection instanceof IStructuredSelection structured && !structured.isEmpty()) {
            return DBUtils.getAdapter(DBNNode.class, structured.getFirstElement());
        }
        return null;
    }
}
