/*
 * Builds a read-only dialog that describes the current authentication session. createDialogArea
 * gathers auth infos only from a remote SM session, and with none it shows a single "Not
 * authenticated" label. Otherwise it fills titled groups in order: general details (license owner
 * company, user id and role), the user's meta parameters when there are any, and session details
 * (domain controller URL, server versions, session id, authentication providers, elapsed time).
 * The button bar offers only OK.
 */
package com.renritor.team.ui;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.auth.SMServerAPI;
import com.renritor.model.auth.SMSessionRemote;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;
import com.renritor.team.application.internal.TeamAppMessages;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.auth.SMAuthConfigurationReference;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.security.user.SMAuthPermissions;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.utils.DurationFormat;
import org.jkiss.dbeaver.utils.DurationFormatter;
import org.jkiss.utils.CommonUtils;

public class SessionInformationDialog extends BaseDialog {

    private static final Log log = Log.getLog(DataSourceDescriptor.class);

    /**
     * The session whose details are shown; it is set once in the constructor and read only while
     * the dialog area is built.
     */
    private final SMSession session;

    public SessionInformationDialog(Shell shell, SMSession session) {
        super(shell, TeamAppMessages.dialog_session_information_title, null);
        this.session = session;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        List<SMAuthInfo> authInfo = null;
        if (session instanceof SMSessionRemote sessionRemote) {
            authInfo = sessionRemote.getAuthInfos();
        }

        // authInfo is still null for any session that is not an SMSessionRemote, and
        // CommonUtils.isEmpty treats null and an empty list alike.
        if (CommonUtils.isEmpty(authInfo)) {
            UIUtils.createLabel(composite, "Not authenticated");
            return composite;
        }

        // The list is known to be non-empty here, so getFirst does not throw; only this first
        // entry supplies the permissions and role, while every entry contributes auth data further
        // down.
        SMAuthPermissions authPermissions = authInfo.getFirst().getAuthPermissions();

        Composite group = UIUtils.createTitledComposite(composite, TeamAppMessages.dialog_session_information_general_title, 2, GridData.FILL_BOTH);

        DBPApplicationLicensed licensedApplication = DBPApplicationLicensed.getLicensedApplication();
        // A failure while reading the license is logged and only the company row is left out; the
        // rest of the dialog is still built.
        try {
            LMLicense license = licensedApplication.getLicenseService().getActiveProductLicense(false);
            if (license != null) {
                UIUtils.createLabelText(group, TeamAppMessages.dialog_session_information_general_company_label, CommonUtils.notEmpty(license.getOwnerCompany()), SWT.READ_ONLY | SWT.BORDER);
            }
        } catch (Exception e) {
            log.error(e);
        }
        if (authPermissions != null) {
            UIUtils.createLabelText(group, TeamAppMessages.dialog_session_information_general_user_id_label, authPermissions.getUserId(), SWT.READ_ONLY | SWT.BORDER);
            UIUtils.createLabelText(group, "User role", CommonUtils.notEmpty(authInfo.getFirst().getAuthRole()), SWT.READ_ONLY | SWT.BORDER);
        }

        // The cast requires the session space to be a DesktopWorkspaceRemote; any other type
        // throws ClassCastException and the dialog area is not built.
        DesktopWorkspaceRemote workspace = (DesktopWorkspaceRemote) session.getSessionSpace();
        Map<String, Object> userMetaParameters = workspace.getUserConfiguration().getUserMetaParameters();

        if (!userMetaParameters.isEmpty()){
            Composite userGroup = UIUtils.createTitledComposite(composite, TeamAppMessages.dialog_session_information_user_title, 2, GridData.FILL_BOTH);

            for (Map.Entry<String, Object> entry : userMetaParameters.entrySet()) {
                // Only the two known keys get localized labels; any other key is shown as it
                // stands, and String.valueOf turns a null value into the text "null".
                String label = switch (entry.getKey()) {
                    case "firstName" -> TeamAppMessages.dialog_session_information_user_first_name_label;
                    case "lastName" -> TeamAppMessages.dialog_session_information_user_last_name_label;
                    default -> entry.getKey();
                };

                UIUtils.createLabelText(userGroup, label, String.valueOf(entry.getValue()), SWT.READ_ONLY | SWT.BORDER);
            }
        }

        Composite sessionGroup = UIUtils.createTitledComposite(composite, TeamAppMessages.dialog_session_information_general_session_info_label, 2, GridData.FILL_BOTH);

        // Each adapter lookup can return null, and its row is then left out.
        DCClientConfiguration clientConfiguration = DBUtils.getAdapter(DCClientConfiguration.class, session);
        if (clientConfiguration != null) {
            UIUtils.createLabelText(sessionGroup, "Domain controller", clientConfiguration.getApiUrl(), SWT.READ_ONLY | SWT.BORDER);
        }

        SMServerAPI serverAPI = DBUtils.getAdapter(SMServerAPI.class, session);
        if (serverAPI != null) {
            // Both versions share one field, for example "<server version>; API <api version>".
            UIUtils.createLabelText(sessionGroup, "Version", serverAPI.getServerVersion() + "; API " + serverAPI.getServerApiVersion(), SWT.READ_ONLY | SWT.BORDER);
        }

        UIUtils.createLabelText(sessionGroup, TeamAppMessages.dialog_session_information_general_session_id_label, session.getSessionId(), SWT.READ_ONLY | SWT.BORDER);

        // Auth data from every auth info is merged in order; a reference that appears twice keeps
        // its first position but takes the later value.
        Map<SMAuthConfigurationReference, Object> authData = new LinkedHashMap<>();
        for (SMAuthInfo ai : authInfo) {
            authData.putAll(ai.getAuthData());
        }
        if (!CommonUtils.isEmpty(authData)) {
            // Provider ids are joined with a bare comma, e.g. "a,b", and a provider id shared by
            // two references appears twice.
            UIUtils.createLabelText(sessionGroup, "Authentication", authData.keySet().stream().map(SMAuthConfigurationReference::getAuthProviderId).collect(Collectors.joining(",")), SWT.READ_ONLY | SWT.BORDER);
        }

        // The elapsed time is computed once, when the dialog area is built, so it does not advance
        // while the dialog stays open.
        UIUtils.createLabelText(sessionGroup, TeamAppMessages.dialog_session_information_general_session_duration_label, DurationFormatter.format(Duration.between(session.getSessionStart(), LocalDateTime.now()), DurationFormat.MEDIUM), SWT.READ_ONLY | SWT.BORDER);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, as default, so the dialog has no cancel action.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

}
