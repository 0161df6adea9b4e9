package com.renritor.team.ui;

import com.renritor.model.auth.SMAuthPromptConfiguration;
import com.renritor.team.auth.DCConfiguration;
import com.renritor.team.auth.DCIdentityProvider;
import com.renritor.team.ui.internal.TeamMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.runtime.DBInterruptedException;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Dialogs of the sign-in to the Team server. Each runs on the UI thread, whichever thread asks.
 */
public class TeamAuthUI {

    /**
     * Asks for the server address; returns null when the user cancels.
     */
    @Nullable
    public static String showParameterPrompt(@Nullable String serverURL) {
        // syncExec blocks the calling thread until the dialog is closed.
        return UIUtils.syncExec(() -> {
            ServerAddressDialog dialog = new ServerAddressDialog(UIUtils.getActiveShell(), CommonUtils.notEmpty(serverURL));
            // An OK with an empty field returns null, the same as a cancel.
            return dialog.open() == IDialogConstants.OK_ID ? CommonUtils.nullIfEmpty(dialog.getResult()) : null;
        });
    }

    /**
     * Shows the sign-in dialog; a cancel interrupts the sign-in.
     */
    @NotNull
    public static SMAuthPromptConfiguration doProviderAuthentication(
        @NotNull DBPWorkspace workspace,
        @NotNull SMAuthPromptConfiguration configuration,
        @NotNull DCConfiguration dcConfiguration
    ) throws DBException {
        SMAuthPromptConfiguration result = UIUtils.syncExec(() -> {
            AuthProviderPromptDialog dialog = new AuthProviderPromptDialog(UIUtils.getActiveShell(), configuration, dcConfiguration);
            return dialog.open() == IDialogConstants.OK_ID ? dialog.getPromptConfiguration() : null;
        });
        // A null result comes only from closing the dialog without OK. It is turned into an
        // interruption so callers can tell it apart from other errors.
        if (result == null) {
            throw new DBInterruptedException("Authentication canceled by user");
        }
        return result;
    }

    /**
     * Shows a message box; the style holds the SWT icon bits.
     */
    public static void showInformationMessage(int style, String message) {
        UIUtils.syncExec(() -> UIUtils.showMessageBox(UIUtils.getActiveShell(), TeamMessages.server_address_error_title, message, style));
    }

    /**
     * The server address as the user reads it: without the protocol and without the service suffix.
     */
    @NotNull
    public static String stripServerURL(@Nullable String serverURL) {
        // A null or blank URL returns "".
        String url = CommonUtils.notEmpty(serverURL).trim();
        int protocolEnd = url.indexOf("://");
        if (protocolEnd != -1) {
            url = url.substring(protocolEnd + 3);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith(DCIdentityProvider.DC_SERVICE_URI_PREFIX)) {
            // The service suffix is removed once, and any slash left in front of it is kept.
            url = url.substring(0, url.length() - DCIdentityProvider.DC_SERVICE_URI_PREFIX.length());
        }
        return url;
    }
}
