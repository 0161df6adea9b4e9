// Stand-in for the host platform's main perspective: the projects view and the tasks view.
package org.jkiss.dbeaver.ui.app.standalone;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ApplicationPerspective implements IPerspectiveFactory {

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();
        layout.addView("stubs.host.projectsView", IPageLayout.LEFT, 0.3f, editorArea);
        layout.addView("stubs.host.tasksView", IPageLayout.BOTTOM, 0.7f, editorArea);
    }
}
