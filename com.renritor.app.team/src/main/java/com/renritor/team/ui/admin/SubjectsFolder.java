/*
 * Shared base for the admin tabs that edit one security subject. It builds a Parameters panel with
 * one text editor per meta property of the subject type, and a Projects table of the permission
 * grants that reach the selected subject. Subclasses supply the subject type and the current
 * subject. They call the create methods once, then the load methods each time the selection
 * changes. Edits go straight to the admin controller: Apply saves every meta field together, and
 * Add or Remove rewrites project permissions for the current subject only, after which the grants
 * are reloaded.
 */
package com.renritor.team.ui.admin;

import com.renritor.team.model.TeamManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.security.SMObjectPermissionsGrant;
import org.jkiss.dbeaver.model.security.SMPropertyDescriptor;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ListContentProvider;
import org.jkiss.utils.CommonUtils;

abstract class SubjectsFolder<SUBJECT_TYPE extends SMSubject> extends ObjectListFolder<SUBJECT_TYPE> {

    private TableViewer projectsViewer;
    /**
     * Pairs a meta property descriptor with the text editor made for it. metaFields maps each
     * property id to one of these, so a later descriptor with the same id replaces the earlier
     * entry.
     */
    private static class MetaInfo {
        private final SMPropertyDescriptor metaProp;
        private final Text editor;

        public MetaInfo(SMPropertyDescriptor metaProp, Text editor) {
            this.metaProp = metaProp;
            this.editor = editor;
        }
    }
    private final Map<String, MetaInfo> metaFields = new HashMap<>();
    private Font italicFont;
    private Font boldFont;
    private Button applyButton;
    private ToolItem addProjectItem;

    public SubjectsFolder(IWorkbenchPart part) {
        super(part);
    }

    abstract protected SMSubjectType getSubjectType();

    abstract protected SMSubject getCurrentSubject();

    /**
     * Adds one labelled editor per meta property, using the description as both the empty-field
     * hint and the tooltip, then an Apply button that starts disabled. If the descriptors cannot
     * be read, an error is shown, applyButton stays null and any editors already added remain.
     */
    protected void createMetaParams(Composite panel) {
        Composite paramsPanel = UIUtils.createTitledComposite(panel, "Parameters", 2, GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        try {
            for (SMPropertyDescriptor metaProp : TeamManager.getInstance().getMetaParametersBySubjectType(getSubjectType())) {
                Text metaText = UIUtils.createLabelText(paramsPanel, metaProp.getDisplayName(), null, SWT.BORDER);
                metaText.setMessage(CommonUtils.notEmpty(metaProp.getDescription()));
                metaText.setToolTipText(CommonUtils.notEmpty(metaProp.getDescription()));
                metaFields.put(metaProp.getId(), new MetaInfo(metaProp, metaText));
            }
            applyButton = UIUtils.createPushButton(paramsPanel, "Apply changes", null, SelectionListener.widgetSelectedAdapter(e -> {
                changeSubjectMetas();
            }));
            applyButton.setEnabled(false);
            // Listeners are attached only after the button exists. Any edit enables Apply,
            // including the text set by loadMetaParams.
            for (MetaInfo mi : metaFields.values()) {
                mi.editor.addModifyListener(e -> applyButton.setEnabled(true));
            }
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.meta_parameters_read_error_title, null, e);
        }
    }

    /**
     * Clears every editor and enables or disables it first, so fields the subject has no value for
     * show empty, and a null subject leaves all of them empty and disabled. Stored parameters
     * whose id has no editor are ignored.
     */
    protected void loadMetaParams(SMSubject object) {
        for (MetaInfo mi : metaFields.values()) {
            mi.editor.setText("");
            mi.editor.setEnabled(object != null);
        }
        if (object != null) {
            for (Map.Entry<String, String> pe : object.getMetaParameters().entrySet()) {
                MetaInfo metaInfo = metaFields.get(pe.getKey());
                if (metaInfo != null) {
                    metaInfo.editor.setText(CommonUtils.notEmpty(pe.getValue()));
                }
            }
        }
        // Filling the editors fired their modify listeners and enabled Apply, so it is switched
        // off again once loading ends.
        if (applyButton != null) {
            applyButton.setEnabled(false);
        }
    }


    /**
     * Must run before loadProjectsDetails, which uses the viewer and the Add item without a null
     * check. Each row is one grant, either the subject's own or one given to another subject, such
     * as a team, in its context.
     */
    protected void createProjectsPanel(Composite panel) {
        Composite projectsPanel = UIUtils.createTitledComposite(panel, "Projects", 1, GridData.FILL_BOTH);
        projectsViewer = new TableViewer(projectsPanel, SWT.MULTI);
        projectsViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        projectsViewer.setContentProvider(new ListContentProvider());
        projectsViewer.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                SMObjectPermissionsGrant grant = (SMObjectPermissionsGrant)element;
                // The shown name is the object id without its first two characters, so an id
                // shorter than two characters throws.
                String projectId = grant.getObjectPermissions().getObjectId().substring(2);
                if (!grant.getSubjectId().equals(getCurrentSubject().getSubjectId())) {
                    // This is a permission granted to a subject in the context of a team
                    projectId += " (" + grant.getSubjectId() + ")";
                }
                return projectId;
            }

            @Override
            public Image getImage(Object element) {
                return DBeaverIcons.getImage(DBIcon.PROJECT);
            }

            @Override
            public Font getFont(Object element) {
                SMObjectPermissionsGrant grant = (SMObjectPermissionsGrant)element;
                // Direct grants are bold only on tabs whose subject is not a team. On a team tab
                // every row keeps the table font.
                if (getSubjectType() != SMSubjectType.team && grant.getSubjectId().equals(getCurrentSubject().getSubjectId())) {
                    return boldFont;
                } else {
                    return super.getFont(element);
                }
            }
        });

        // Both fonts are derived from the table font and freed when the table is disposed.
        italicFont = UIUtils.modifyFont(projectsViewer.getTable().getFont(), SWT.ITALIC);
        boldFont = UIUtils.modifyFont(projectsViewer.getTable().getFont(), SWT.BOLD);
        projectsViewer.getTable().addDisposeListener(e -> {
            italicFont.dispose();
            boldFont.dispose();
        });

        ToolBar projectsToolbar = new ToolBar(projectsPanel, SWT.HORIZONTAL | SWT.RIGHT);
        addProjectItem = UIUtils.createToolItem(projectsToolbar, "Add", "Add", UIIcon.ADD, SelectionListener.widgetSelectedAdapter(e -> addProjectAccess()));
        ToolItem removeProjectItem = UIUtils.createToolItem(projectsToolbar, "Remove", "Remove", UIIcon.DELETE, SelectionListener.widgetSelectedAdapter(e -> {
            removeProjectAccess(projectsViewer.getStructuredSelection().toList());
        }));
        removeProjectItem.setEnabled(false);

        // Remove is enabled only when the selection is not empty and every selected grant belongs
        // to the current subject itself. A single inherited grant disables it, because removal
        // only touches the current subject's permissions.
        projectsViewer.addSelectionChangedListener(event -> {
            List<SMObjectPermissionsGrant> selectedProjectGrants = projectsViewer.getStructuredSelection().toList();
            for (SMObjectPermissionsGrant grant : selectedProjectGrants) {
                if (!grant.getSubjectId().equals(getCurrentSubject().getSubjectId())) {
                    removeProjectItem.setEnabled(false);
                    return;
                }
            }
            removeProjectItem.setEnabled(!selectedProjectGrants.isEmpty());
        });
    }

    protected void loadProjectsDetails(@Nullable SMSubject object) {
        // The table is emptied first, so a null subject or a failed read never leaves the previous
        // subject's grants on screen. addProjectAccess relies on the input always being a list.
        projectsViewer.setInput(Collections.emptyList());
        addProjectItem.setEnabled(object != null);

        if (object != null) {
            try {
                projectsViewer.setInput(TeamManager.getInstance().getSubjectProjectGrants(object));
            } catch (DBException e) {
                DBWorkbench.getPlatformUI().showError(TeamAdminMessages.projects_read_error_title, null, e);
            }
        }
    }

    private void addProjectAccess() {
        SelectProjectDialog dialog = new SelectProjectDialog(projectsViewer.getTable().getShell());
        // Projects already in the table, identified by their full object id, are passed to the
        // dialog as excluded.
        dialog.setExcludeProjects(((List<SMObjectPermissionsGrant>) projectsViewer.getInput()).stream().map(g -> g.getObjectPermissions().getObjectId()).collect(Collectors.toList()));
        if (dialog.open() == IDialogConstants.OK_ID) {
            List<RMProject> selectedProjects = dialog.getSelectedProjects();
            if (selectedProjects == null) {
                // Nothing was selected in the dialog
                return;
            }

            // Each project is granted separately. A failure is reported and the loop moves on, and
            // the table is reloaded once after all of them.
            for (RMProject project : selectedProjects) {
                try {
                    // Only the current subject is passed: the call replaces the permissions of each
                    // subject it is given, so the project's other grantees keep theirs.
                    Set<String> newSubjectIds = Collections.singleton(getCurrentSubject().getSubjectId());
                    // Set read permissions
                    TeamManager.getInstance().getAdminController().setObjectPermissions(
                        Collections.singleton(project.getId()), SMObjectType.project,
                        newSubjectIds, Collections.singleton("project-resource-view"),
                        TeamManager.getInstance().getCurrentUserId());
                } catch (DBException e) {
                    DBWorkbench.getPlatformUI().showError(TeamAdminMessages.project_permissions_change_error_title, null, e);
                }
            }
            loadProjectsDetails(getCurrentSubject());
        }
    }

    private void removeProjectAccess(List<SMObjectPermissionsGrant> projectGrants) {
        // For example, two selected grants yield two ids, shown space-separated in the
        // confirmation. Cancelling changes nothing.
        List<String> projectIds = projectGrants.stream().map(g -> g.getObjectPermissions().getObjectId()).collect(Collectors.toList());
        if (!UIUtils.confirmAction(projectsViewer.getTable().getShell(),
            TeamAdminMessages.project_access_remove_confirm_title,
            NLS.bind(TeamAdminMessages.project_access_remove_confirm_message, String.join(" ", projectIds)))) {
            return;
        }
        try {
            // An empty permission set for only the current subject clears its access to every
            // chosen project in one call. The table is reloaded whether or not this succeeds.
            TeamManager.getInstance().getAdminController().setObjectPermissions(
                new HashSet<>(projectIds), SMObjectType.project,
                Collections.singleton(getCurrentSubject().getSubjectId()), Collections.emptySet(),
                TeamManager.getInstance().getCurrentUserId());
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.project_permissions_change_error_title, null, e);
        }
        loadProjectsDetails(getCurrentSubject());
    }

    /**
     * Sends the text of every editor, empty ones included, as the full parameter map. The subject
     * object's own parameters are updated only after the server call succeeds, so on failure Apply
     * stays enabled for another try.
     */
    private void changeSubjectMetas() {
        try {
            Map<String, String> metaParams = new LinkedHashMap<>();
            for (Map.Entry<String, MetaInfo> meta : metaFields.entrySet()) {
                metaParams.put(meta.getKey(), meta.getValue().editor.getText());
            }
            TeamManager.getInstance().getAdminController().setSubjectMetas(getCurrentSubject().getSubjectId(), metaParams);
            for (Map.Entry<String, String> meta : metaParams.entrySet()) {
                getCurrentSubject().setMetaParameter(meta.getKey(), meta.getValue());
            }
            applyButton.setEnabled(false);
        } catch (DBException e) {
            DBWorkbench.getPlatformUI().showError(TeamAdminMessages.subject_meta_parameters_change_error_title, null, e);
        }
    }

}
