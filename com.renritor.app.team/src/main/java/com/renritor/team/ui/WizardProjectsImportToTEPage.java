/*
 * Builds a wizard page where the user picks a folder or a zip or tar archive; the page scans it
 * for project descriptions, lists them in a combo and takes the new project's name, description
 * and secrets flag. loadProjects is the one place a source is scanned. It is called from the radio
 * buttons, browse buttons, Enter, focus loss and every updateStatus, and it skips the scan when
 * neither the mode nor the path has changed. The projects list is index-aligned with the combo
 * entries. For an archive, structureProvider stays open until the source changes or performCancel
 * runs, and getImportParameters hands it to the caller. selectProject fills the name and
 * description without overwriting user edits.
 */
package com.renritor.team.ui;

import com.renritor.team.ui.internal.TeamMessages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.wizards.datatransfer.ArchiveFileManipulations;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.eclipse.ui.internal.wizards.datatransfer.ILeveledImportStructureProvider;
import org.eclipse.ui.internal.wizards.datatransfer.TarFile;
import org.eclipse.ui.internal.wizards.datatransfer.TarLeveledStructureProvider;
import org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatformDesktop;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * The page of the import wizard: a project folder or archive, the project found in it, and the
 * name, description and secrets choice of the project created on the server.
 */
public class WizardProjectsImportToTEPage extends WizardPage {
    /**
     * Archives or descriptions that cannot be read are logged and skipped, and never shown to the
     * user.
     */
    private static final Log log = Log.getLog(WizardProjectsImportToTEPage.class);

    /**
     * These are keys in the wizard's dialog settings. saveWidgetValues writes them and
     * restoreWidgetValues reads them when the page is next created.
     */
    private static final String STORE_DIRECTORY = "WizardProjectsImportToTEPage.directory"; //$NON-NLS-1$
    private static final String STORE_ARCHIVE = "WizardProjectsImportToTEPage.archive"; //$NON-NLS-1$
    private static final String STORE_ARCHIVE_SELECTED = "WizardProjectsImportToTEPage.archiveSelected"; //$NON-NLS-1$
    private static final String STORE_IMPORT_SECRETS = "WizardProjectsImportToTEPage.importSecrets"; //$NON-NLS-1$

    /**
     * A project found in the source. For a folder, projectSystemFile is its .project file, or the
     * folder itself when it has none; for an archive, projectArchiveFile is the .project entry (or
     * the entry taken as the project), parent the entry whose children form the project and level
     * the number of path segments stripped on import. The description is never null.
     */
    public static class ProjectRecord {
        public IProjectDescription description;
        public File projectSystemFile;
        public Object projectArchiveFile;
        public Object parent;
        public int level;

        /**
         * The folder constructor leaves level at 0 and projectArchiveFile and parent at null.
         * collectDirectoryProjects sets level afterwards, and loadProjects tells the two kinds of
         * record apart by whether projectSystemFile is null.
         */
        ProjectRecord(@NotNull IProjectDescription description, @NotNull File projectSystemFile) {
            this.description = description;
            this.projectSystemFile = projectSystemFile;
        }

        ProjectRecord(@NotNull IProjectDescription description, @NotNull Object projectArchiveFile, @NotNull Object parent, int level) {
            this.description = description;
            this.projectArchiveFile = projectArchiveFile;
            this.parent = parent;
            this.level = level;
        }
    }

    /**
     * What the handler imports; structureProvider is null for a folder.
     */
    public record ProjectImportParameters(
        @Nullable ProjectRecord project,
        @Nullable ILeveledImportStructureProvider structureProvider,
        @NotNull String newProjectName,
        @NotNull String newProjectDescription,
        boolean importSecrets
    ) {
    }

    private Button directoryRadio;
    private Text directoryText;
    private Button directoryBrowseButton;
    private Button archiveRadio;
    private Text archiveText;
    private Button archiveBrowseButton;
    private Combo projectCombo;
    private Text nameText;
    private Text descriptionText;
    private Button importSecretsCheck;

    /**
     * Kept in the same order as the combo items, so a combo selection index can be used directly
     * as an index into this list.
     */
    private final List<ProjectRecord> projects = new ArrayList<>();
    @Nullable
    private ILeveledImportStructureProvider structureProvider;
    @Nullable
    private String statusMessage;
    /**
     * Holds the source of the last scan, compared together with loadedFromArchive. Starting as
     * null means the first call always scans, and later calls, such as those from updateStatus on
     * each keystroke in the name field, skip the scan while the source is unchanged.
     */
    @Nullable
    private String loadedSource;
    private boolean loadedFromArchive;
    /**
     * Holds the values most recently filled in automatically. fillIfUntouched treats a field that
     * still equals them as not edited by the user.
     */
    @Nullable
    private String autoName;
    @Nullable
    private String autoDescription;

    public WizardProjectsImportToTEPage(String pageName) {
        super(pageName);
        setTitle(TeamMessages.import_project_wizard_title);
        setDescription(TeamMessages.import_project_wizard_description);
    }

    @Override
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite composite = UIUtils.createComposite(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The grid has three columns: radio, path and browse button. The project combo's label
        // takes the first column and the combo spans the other two.
        Composite sourceGroup = UIUtils.createComposite(composite, 3);
        sourceGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        directoryRadio = new Button(sourceGroup, SWT.RADIO);
        directoryRadio.setText(DataTransferMessages.WizardProjectsImportPage_RootSelectTitle);
        directoryText = new Text(sourceGroup, SWT.BORDER);
        directoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        directoryBrowseButton = UIUtils.createPushButton(sourceGroup, DataTransferMessages.DataTransfer_browse, null,
            SelectionListener.widgetSelectedAdapter(e -> browseDirectory()));

        archiveRadio = new Button(sourceGroup, SWT.RADIO);
        archiveRadio.setText(DataTransferMessages.WizardProjectsImportPage_ArchiveSelectTitle);
        archiveText = new Text(sourceGroup, SWT.BORDER);
        archiveText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        archiveBrowseButton = UIUtils.createPushButton(sourceGroup, DataTransferMessages.DataTransfer_browse, null,
            SelectionListener.widgetSelectedAdapter(e -> browseArchive()));

        projectCombo = UIUtils.createLabelCombo(sourceGroup, TeamMessages.import_project_wizard_source_project_label, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData comboData = new GridData(GridData.FILL_HORIZONTAL);
        comboData.horizontalSpan = 2;
        projectCombo.setLayoutData(comboData);
        projectCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> selectProject()));

        Composite targetGroup = UIUtils.createTitledComposite(composite, TeamMessages.import_project_wizard_target_project_label, 2, GridData.FILL_HORIZONTAL);
        nameText = UIUtils.createLabelText(targetGroup, TeamMessages.import_project_wizard_new_project_name_label, "", SWT.BORDER);
        // Each change to the name re-runs validation, so the error message tracks the typing. The
        // description has no listener because it is never validated.
        nameText.addModifyListener(e -> showStatus());
        descriptionText = UIUtils.createLabelText(targetGroup, TeamMessages.import_project_wizard_new_project_description_label, "", SWT.BORDER);
        importSecretsCheck = UIUtils.createCheckbox(targetGroup, TeamMessages.import_project_wizard_import_secrets_label,
            TeamMessages.import_project_wizard_import_secrets_tooltip, false, 2);

        directoryRadio.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> switchSource()));
        archiveRadio.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> switchSource()));
        // Both path fields trigger a rescan on Enter or on focus loss; typing alone does not scan.
        for (Text sourceText : new Text[]{directoryText, archiveText}) {
            sourceText.addTraverseListener(e -> {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    // Clearing doit stops the Return key from traversing to the default button, so
                    // Enter rescans the source instead of finishing the wizard.
                    e.doit = false;
                    loadProjects();
                }
            });
            sourceText.addFocusListener(FocusListener.focusLostAdapter(e -> loadProjects()));
        }

        // This must run after every control exists, because it may call loadProjects, which fills
        // the combo and the name and description fields.
        restoreWidgetValues();
        setControl(composite);
    }

    private void restoreWidgetValues() {
        IDialogSettings settings = getDialogSettings();
        // With no settings, or no stored key, getBoolean gives false, so the page starts in folder
        // mode.
        boolean archiveSelected = settings != null && settings.getBoolean(STORE_ARCHIVE_SELECTED);
        directoryRadio.setSelection(!archiveSelected);
        archiveRadio.setSelection(archiveSelected);
        enableSourceControls();
        if (settings != null) {
            importSecretsCheck.setSelection(settings.getBoolean(STORE_IMPORT_SECRETS));
            // Only the path for the restored mode is put back; the other path field stays empty
            // even though both paths are saved.
            String path = settings.get(archiveSelected ? STORE_ARCHIVE : STORE_DIRECTORY);
            if (path != null && !path.isEmpty()) {
                (archiveSelected ? archiveText : directoryText).setText(path);
                loadProjects();
            }
        }
    }

    public void saveWidgetValues() {
        IDialogSettings settings = getDialogSettings();
        if (settings == null) {
            return;
        }
        settings.put(STORE_DIRECTORY, directoryText.getText().trim());
        settings.put(STORE_ARCHIVE, archiveText.getText().trim());
        settings.put(STORE_ARCHIVE_SELECTED, archiveRadio.getSelection());
        settings.put(STORE_IMPORT_SECRETS, importSecretsCheck.getSelection());
    }

    /**
     * Closing on cancel releases the archive. On finish, the provider goes out through
     * getImportParameters, and this page closes it only on cancel or when the source changes.
     */
    public void performCancel() {
        closeArchive();
    }

    /**
     * The fields of the mode that is not selected are disabled but keep their text.
     */
    private void enableSourceControls() {
        boolean archive = archiveRadio.getSelection();
        directoryText.setEnabled(!archive);
        directoryBrowseButton.setEnabled(!archive);
        archiveText.setEnabled(archive);
        archiveBrowseButton.setEnabled(archive);
    }

    /**
     * A radio change flips archiveSelected, so loadProjects rescans even when the path text is the
     * same. Both radios fire on a switch, and the second call is skipped by the cache check.
     */
    private void switchSource() {
        enableSourceControls();
        loadProjects();
    }

    private void browseDirectory() {
        DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SHEET);
        dialog.setMessage(DataTransferMessages.WizardProjectsImportPage_SelectDialogTitle);
        dialog.setFilterPath(directoryText.getText().trim());
        String path = dialog.open();
        if (path != null) {
            directoryText.setText(path);
            loadProjects();
        }
    }

    private void browseArchive() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SHEET);
        dialog.setText(DataTransferMessages.WizardProjectsImportPage_SelectArchiveDialogTitle);
        // The first filter covers the archive types that openArchive recognises; the second allows
        // any file.
        dialog.setFilterExtensions(new String[]{"*.zip;*.tar;*.tar.gz;*.tgz", "*.*"}); //$NON-NLS-1$ //$NON-NLS-2$
        dialog.setFileName(archiveText.getText().trim());
        String path = dialog.open();
        if (path != null) {
            archiveText.setText(path);
            loadProjects();
        }
    }

    /**
     * For example, in folder mode with /work/a/.project and /work/b/c/.project, the scan yields
     * records at levels 1 and 2. The first one is selected and its name fills the name field. A
     * relative or missing folder, or a path that is not a file in archive mode, leaves the list
     * and the combo empty.
     */
    private void loadProjects() {
        boolean archiveSelected = archiveRadio.getSelection();
        String source = (archiveSelected ? archiveText : directoryText).getText().trim();
        if (archiveSelected == loadedFromArchive && source.equals(loadedSource)) {
            return;
        }
        loadedFromArchive = archiveSelected;
        loadedSource = source;
        // The previous archive is closed before structureProvider is replaced by the new one.
        closeArchive();
        projects.clear();
        if (archiveSelected) {
            File archive = new File(source);
            if (archive.isFile()) {
                structureProvider = openArchive(archive);
                if (structureProvider != null) {
                    collectArchiveProjects(archive);
                }
            }
        } else {
            File directory = new File(source);
            if (directory.isAbsolute() && directory.isDirectory()) {
                collectDirectoryProjects(directory);
            }
        }
        // The sort is stable, so the shallowest project is listed first and becomes the default
        // selection, while projects at the same depth keep their scan order.
        projects.sort(Comparator.comparingInt(p -> p.level));

        projectCombo.removeAll();
        for (ProjectRecord project : projects) {
            // The location shown is, for an archive, the path of the parent entry. For a folder
            // with .project it is the containing folder, and for a folder without .project it is
            // the folder itself.
            String location = project.projectSystemFile == null
                ? structureProvider.getFullPath(project.parent)
                : project.projectSystemFile.isFile() ? project.projectSystemFile.getParent() : project.projectSystemFile.getAbsolutePath();
            projectCombo.add(project.description.getName() + " (" + location + ")");
        }
        if (!projects.isEmpty()) {
            projectCombo.select(0);
        }
        // This call is made even when the list is empty, so the status shows that no project is
        // selected.
        selectProject();
    }

    private void selectProject() {
        ProjectRecord project = getSelectedProject();
        if (project != null) {
            // What the user typed is kept; only an empty field or the previous project's values
            // are replaced.
            autoName = fillIfUntouched(nameText, autoName, project.description.getName());
            String comment = project.description.getComment();
            // A null comment becomes "", so switching to a project without a comment clears the
            // field, unless the user has edited it.
            autoDescription = fillIfUntouched(descriptionText, autoDescription, comment == null ? "" : comment);
        }
        showStatus();
    }

    /**
     * The value is returned even when the field is left alone, so later calls compare against the
     * newest automatic value. For example, with lastFilled "a", a field "a" becomes "b", while a
     * field the user changed to "x" stays "x".
     */
    private static String fillIfUntouched(@NotNull Text text, @Nullable String lastFilled, @NotNull String value) {
        String current = text.getText().trim();
        if (current.isEmpty() || current.equals(lastFilled)) {
            text.setText(value);
        }
        return value;
    }

    /**
     * Tar is tested before zip. A file that matches neither type, or that fails to open, yields
     * null, and then no projects are listed.
     */
    @Nullable
    private ILeveledImportStructureProvider openArchive(@NotNull File archive) {
        String path = archive.getAbsolutePath();
        try {
            if (ArchiveFileManipulations.isTarFile(path)) {
                return new TarLeveledStructureProvider(new TarFile(archive));
            }
            if (ArchiveFileManipulations.isZipFile(path)) {
                return new ZipLeveledStructureProvider(new ZipFile(archive));
            }
        } catch (Exception e) {
            log.warn("Cannot open archive '" + path + "'", e);
        }
        return null;
    }

    private void closeArchive() {
        if (structureProvider != null) {
            ArchiveFileManipulations.closeStructureProvider(structureProvider, getShell());
            structureProvider = null;
        }
    }

    /**
     * First every .project entry at any depth is collected. Only if none is found does the
     * fallback below add a single record.
     */
    private void collectArchiveProjects(@NotNull File archive) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        Object root = structureProvider.getRoot();
        collectArchiveProjects(workspace, root, 0);
        if (!projects.isEmpty()) {
            return;
        }
        // Without a .project file the archive's content is the project; a single top folder is
        // taken as the project folder.
        List<?> children = structureProvider.getChildren(root);
        // For example, an archive whose only top entry is the folder "proj/" gives a project named
        // "proj" at level 1, so one path segment is stripped on import.
        if (children != null && children.size() == 1 && structureProvider.isFolder(children.getFirst())) {
            Object folder = children.getFirst();
            String name = stripSlashes(structureProvider.getLabel(folder));
            projects.add(new ProjectRecord(workspace.newProjectDescription(name), folder, folder, 1));
        } else {
            // The regex drops the last extension together with a preceding .tar, so "data.tar.gz"
            // becomes "data" and "x.zip" becomes "x". The root is then the project, and level 0
            // strips nothing.
            String name = archive.getName().replaceFirst("(\\.tar)?\\.[^.]*$", ""); //$NON-NLS-1$
            projects.add(new ProjectRecord(workspace.newProjectDescription(name), root, root, 0));
        }
    }

    /**
     * Level counts the folders between the root and the entry holding .project; for "p/.project"
     * it is 1. Unlike the folder scan, this walk keeps descending inside project folders, so
     * nested .project entries are listed too.
     */
    private void collectArchiveProjects(@NotNull IWorkspace workspace, @NotNull Object entry, int level) {
        List<?> children = structureProvider.getChildren(entry);
        if (children == null) {
            return;
        }
        for (Object child : children) {
            if (structureProvider.isFolder(child)) {
                collectArchiveProjects(workspace, child, level + 1);
            } else if (IProjectDescription.DESCRIPTION_FILE_NAME.equals(structureProvider.getLabel(child))) {
                // try-with-resources closes the entry stream. An entry with no contents is
                // skipped, and an unreadable description is logged and skipped.
                try (InputStream contents = structureProvider.getContents(child)) {
                    if (contents != null) {
                        projects.add(new ProjectRecord(workspace.loadProjectDescription(contents), child, entry, level));
                    }
                } catch (CoreException | IOException e) {
                    log.warn("Cannot read project description '" + structureProvider.getFullPath(child) + "'", e);
                }
            }
        }
    }

    /**
     * If no .project is found anywhere, the chosen folder itself becomes the project, named after
     * it, with its location set to that folder and level 0.
     */
    private void collectDirectoryProjects(@NotNull File directory) {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        collectDirectoryProjects(workspace, directory, 0);
        if (projects.isEmpty()) {
            IProjectDescription description = workspace.newProjectDescription(directory.getName());
            description.setLocation(IPath.fromOSString(directory.getAbsolutePath()));
            projects.add(new ProjectRecord(description, directory));
        }
    }

    /**
     * Each branch stops at the first folder containing a .project file, so projects nested inside
     * a project folder are not listed. Hidden dot folders and symbolic links are skipped, so a
     * link cannot lead the walk back up the tree.
     */
    private void collectDirectoryProjects(@NotNull IWorkspace workspace, @NotNull File directory, int level) {
        File projectFile = new File(directory, IProjectDescription.DESCRIPTION_FILE_NAME);
        if (projectFile.isFile()) {
            try {
                ProjectRecord record = new ProjectRecord(workspace.loadProjectDescription(IPath.fromOSString(projectFile.getAbsolutePath())), projectFile);
                record.level = level;
                projects.add(record);
            } catch (CoreException e) {
                log.warn("Cannot read project description '" + projectFile + "'", e);
            }
            return;
        }
        // listFiles returns null for a folder it cannot read, and such a folder is simply skipped.
        File[] children = directory.listFiles(file -> file.isDirectory() && !file.getName().startsWith(".") && !Files.isSymbolicLink(file.toPath()));
        if (children != null) {
            for (File child : children) {
                collectDirectoryProjects(workspace, child, level + 1);
            }
        }
    }

    private static String stripSlashes(String label) {
        // Strips leading and trailing slashes, for example "/proj/" becomes "proj".
        return label.replaceAll("^/+|/+$", ""); //$NON-NLS-1$
    }

    @Nullable
    private ProjectRecord getSelectedProject() {
        int index = projectCombo.getSelectionIndex();
        // With an empty combo the index is -1, and the result is null.
        return index < 0 || index >= projects.size() ? null : projects.get(index);
    }

    private void showStatus() {
        updateStatus();
        // A null message clears any error shown on the page.
        setErrorMessage(statusMessage);
    }

    /**
     * Checks that a project is selected and that the new name is set and free on the server;
     * getStatusMessage says what is wrong.
     */
    public boolean updateStatus() {
        // Runs loadProjects first so that a path typed but not yet confirmed is scanned before the
        // checks. When the source is unchanged this is only a comparison.
        loadProjects();
        String name = nameText.getText().trim();
        if (getSelectedProject() == null) {
            statusMessage = TeamMessages.import_project_wizard_no_project_selected_error_message;
        } else if (name.isEmpty()) {
            statusMessage = TeamMessages.import_project_wizard_name_not_set_error_message;
        } else if (projectExists(name)) {
            statusMessage = TeamMessages.import_project_wizard_project_exists_error_message;
        } else {
            statusMessage = null;
        }
        return statusMessage == null;
    }

    private static boolean projectExists(@NotNull String name) {
        for (DBPProject project : DBPPlatformDesktop.getInstance().getWorkspace().getProjects()) {
            if (name.equalsIgnoreCase(project.getName())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    @NotNull
    public ProjectImportParameters getImportParameters() {
        // The project is null when none is selected, and the name and description are trimmed. In
        // archive mode the open provider is handed over, and it stays open after this call.
        return new ProjectImportParameters(
            getSelectedProject(),
            archiveRadio.getSelection() ? structureProvider : null,
            nameText.getText().trim(),
            descriptionText.getText().trim(),
            importSecretsCheck.getSelection()
        );
    }
}
