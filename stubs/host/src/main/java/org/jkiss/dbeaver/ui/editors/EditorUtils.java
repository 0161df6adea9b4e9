// Stand-in for the host platform's editor helpers: the data source bound to a workspace file.
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.core.resources.IFile;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.editors.sql.SQLEditorUtils;

public class EditorUtils {

    public static DBPDataSourceContainer getFileDataSource(IFile file) {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProject(file.getProject());
        if (project == null) {
            return null;
        }
        Object dataSourceId = project.getResourceProperty(file.getProjectRelativePath().toString(), SQLEditorUtils.PROP_DATA_SOURCE_ID);
        DBPDataSourceRegistry registry = project.getDataSourceRegistry();
        return dataSourceId == null || registry == null ? null : registry.getDataSource(dataSourceId.toString());
    }
}
