// Stand-in for the host platform's SQL editor helpers: the open editors of a workspace file.
package org.jkiss.dbeaver.ui.editors.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart3;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class SQLEditorUtils {

    private static final Log log = Log.getLog(SQLEditorUtils.class);

    public static final String PROP_DATA_SOURCE_ID = "dataSourceId";

    public static class EditorsCollection {
        private final IFile file;
        private final List<IEditorReference> editors;

        private EditorsCollection(IFile file, List<IEditorReference> editors) {
            this.file = file;
            this.editors = editors;
        }

        public boolean isEmpty() {
            return editors.isEmpty();
        }

        public void validateEditorInputState() {
            inEditors(editor -> {
                if (!editor.isDirty() && editor instanceof IReusableEditor reusable) {
                    editor.getSite().getPage().reuseEditor(reusable, new FileEditorInput(file));
                }
            });
        }

        public void setDataSourceForSqlEditors(@Nullable DBPDataSourceContainer dataSource) {
            inEditors(editor -> {
                if (editor instanceof IWorkbenchPart3 part) {
                    part.setPartProperty(PROP_DATA_SOURCE_ID, dataSource == null ? null : dataSource.getId());
                }
            });
        }

        public void closeNoSave() {
            inEditors(editor -> editor.getSite().getPage().closeEditor(editor, false));
        }

        private void inEditors(Consumer<IEditorPart> action) {
            PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                for (IEditorReference reference : editors) {
                    IEditorPart editor = reference.getEditor(false);
                    if (editor != null) {
                        action.accept(editor);
                    }
                }
            });
        }
    }

    @Nullable
    public static EditorsCollection findResourceEditors(@Nullable IResource resource) {
        if (!(resource instanceof IFile file) || !PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        List<IEditorReference> found = new ArrayList<>();
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (IWorkbenchPage page : window.getPages()) {
                    for (IEditorReference reference : page.getEditorReferences()) {
                        try {
                            if (file.equals(reference.getEditorInput().getAdapter(IFile.class))) {
                                found.add(reference);
                            }
                        } catch (PartInitException e) {
                            log.debug("Editor input of " + reference.getName() + " is not available", e);
                        }
                    }
                }
            }
        });
        return found.isEmpty() ? null : new EditorsCollection(file, found);
    }
}
