/*
 * Edits the list of team servers held in a DCConfiguration, using a two-column table (short name
 * and full URL) with add and remove toolbar buttons. Rows are filled from the configuration with
 * the current domain controller URL first. On OK the first row becomes the main URL and the
 * remaining rows become the other servers, and an empty table is refused. A newly entered address
 * is normalized and checked by requesting the server API before it is added as a row.
 */
package com.renritor.team.ui;

import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.team.auth.DCConfiguration;
import com.renritor.team.auth.DCIdentityProvider;
import com.renritor.team.ui.internal.TeamMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.dialogs.EnterNameDialog;
import org.jkiss.dbeaver.ui.internal.UIConnectionMessages;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

public class ServerListDialog extends BaseDialog {

    private static final Log log = Log.getLog(ServerListDialog.class);

    private final DCConfiguration dcConfiguration;
    /**
     * Created in createDialogArea and read by the add and remove actions and by okPressed.
     */
    private Table serversTable;

    public ServerListDialog(Shell parentShell, DCConfiguration dcConfiguration) {
        super(parentShell, GeneralUtils.getProductTitle(), null);
        this.dcConfiguration = dcConfiguration;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite dialogArea = super.createDialogArea(parent);

        // Two columns: the table on the left and the vertical toolbar on the right.
        Composite serverGroup = UIUtils.createTitledComposite(dialogArea, "Servers", 2, GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
        serverGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
        serversTable = new Table(serverGroup, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        serversTable.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));
        serversTable.setHeaderVisible(true);
        UIUtils.createTableColumn(serversTable, SWT.LEFT, "Server");
        UIUtils.createTableColumn(serversTable, SWT.LEFT, "URL");


        ToolBar toolbar = new ToolBar(serverGroup, SWT.VERTICAL);
        toolbar.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        {
            // Add new server
            UIUtils.createToolItem(
                toolbar,
                UIConnectionMessages.pref_page_drivers_button_add,
                UIIcon.ADD,
                SelectionListener.widgetSelectedAdapter(e -> {
                    // CommonUtils.isEmpty covers both a cancelled dialog and blank input, and in
                    // either case nothing happens.
                    String serverURL = EnterNameDialog.chooseName(getShell(), "New server address or URL", "");
                    if (!CommonUtils.isEmpty(serverURL)) {
                        try {
                            // The row is added only if normalization and the reachability check
                            // both succeed. On a DBException the error is logged and shown, and
                            // the table is left unchanged.
                            String url = DCIdentityProvider.normalizeServerURL(serverURL, true);
                            tryServerAccessible(url);
                            addServerToTable(url);
                        } catch (DBException ex) {
                            log.error(ex);
                            UIUtils.showMessageBox(getShell(), TeamMessages.server_address_error_title, NLS.bind(TeamMessages.server_address_error_message, ex.getMessage()), SWT.ICON_ERROR);
                        }
                    }
                }));
        }
        {
            // Remove server
            final ToolItem removeButton = UIUtils.createToolItem(
                toolbar,
                UIConnectionMessages.pref_page_drivers_button_remove,
                UIIcon.DELETE,
                SelectionListener.widgetSelectedAdapter(e -> {
                    // The table allows only a single selection, so after this check
                    // getSelection()[0] is the one selected row.
                    if (serversTable.getSelectionIndex() < 0) {
                        return;
                    }
                    TableItem selItem = serversTable.getSelection()[0];
                    if (UIUtils.confirmAction(
                        getShell(),
                        TeamMessages.server_delete_confirm_title,
                        NLS.bind(TeamMessages.server_delete_confirm_message, selItem.getText(1)))) {
                        // Disposing the item removes the row. Removing the first row makes the
                        // next row the main server when OK is pressed.
                        selItem.dispose();
                    }
                }));
            // Starts disabled, and the selection listener enables it whenever a row is selected.
            removeButton.setEnabled(false);
            serversTable.addSelectionListener(SelectionListener.widgetSelectedAdapter(selectionEvent -> {
                removeButton.setEnabled(serversTable.getSelectionIndex() != -1);
            }));
        }

        // Fill server list
        {
            // The current URL goes first so that it lands in row 0 and stays the main server.
            // Copies of it in the other-servers list are skipped, so current A with others [B, A,
            // C] gives the rows A, B, C.
            String currentServerURL = dcConfiguration.getDomainControllerURL();
            List<String> serverList = new ArrayList<>();
            serverList.add(currentServerURL);
            for (String server : dcConfiguration.getOtherServers()) {
                if (!CommonUtils.equalObjects(server, currentServerURL)) {
                    serverList.add(server);
                }
            }
            for (String server : serverList) {
                addServerToTable(server);
            }

            // Packs the columns after filling so that their widths fit the inserted text.
            UIUtils.packColumns(serversTable);
        }

        return dialogArea;
    }

    /**
     * Column 0 shows the stripped form of the URL, while column 1 keeps the full URL that
     * okPressed reads back.
     */
    private void addServerToTable(String server) {
        TableItem item = new TableItem(serversTable, SWT.LEFT);
        item.setData(server);
        item.setText(0, TeamAuthUI.stripServerURL(server));
        item.setText(1, server);
    }

    /**
     * Rows are read in table order. For example, rows A, B, C give main URL A and other servers
     * [B, C]. With no rows an error is shown, the configuration is not changed and the dialog
     * stays open.
     */
    @Override
    protected void okPressed() {
        String mainURL = null;
        List<String> otherServers = new ArrayList<>();
        for (TableItem item : serversTable.getItems()) {
            String url = item.getText(1);
            if (mainURL == null) {
                mainURL = url;
            } else {
                otherServers.add(url);
            }
        }
        if (mainURL == null) {
            UIUtils.showMessageBox(getShell(), TeamMessages.server_list_empty_title, TeamMessages.server_list_empty_message, SWT.ICON_ERROR);
            return;
        }
        dcConfiguration.setDomainControllerURL(mainURL);
        dcConfiguration.setOtherServers(otherServers);

        super.okPressed();
    }

    /**
     * Builds a client configuration for the URL and requests the server API. The returned value is
     * discarded; only a DBException thrown by the call matters to the add action.
     */
    private void tryServerAccessible(String normalizedServerURL) throws DBException {
        DCClientConfiguration clientConfig = DCClientConfiguration.builder()
            .setApiUrl(normalizedServerURL).build();
        DCRemoteSecurityController svc = new DCRemoteSecurityController(clientConfig);

        svc.getServerAPI();
    }
}
