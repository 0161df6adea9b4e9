// Stand-in for the host platform's tab of a tabbed folder composite.
package org.jkiss.dbeaver.ui.controls.folders;

import org.eclipse.swt.widgets.Composite;

public interface ITabbedFolder {

    void createControl(Composite parent);

    void aboutToBeShown();

    void aboutToBeHidden();

    void setFocus();

    void dispose();
}
