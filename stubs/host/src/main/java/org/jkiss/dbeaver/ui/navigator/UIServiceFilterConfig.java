// Stand-in for the host platform's UI service that configures navigator filters (an application may replace it).
package org.jkiss.dbeaver.ui.navigator;

import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.navigator.DBNDatabaseNode;
import org.jkiss.dbeaver.model.navigator.meta.DBXTreeItem;
import org.jkiss.dbeaver.model.struct.DBSObjectFilter;

public interface UIServiceFilterConfig {

    boolean isUserChangeable(DBSObjectFilter filter);

    boolean canBeFilteredByUser(DBNDatabaseNode originalNode);

    void configFilterInDialog(Shell shell, DBNDatabaseNode originalNode, DBNDatabaseNode parentNode, DBXTreeItem itemsMeta) throws DBException;

    void setParentNodeFilter(DBNDatabaseNode parentNode, DBXTreeItem itemsMeta, DBSObjectFilter currentDialogFilter) throws DBException;

    boolean isUseUserFilter(DBNDatabaseNode originalNode);
}
