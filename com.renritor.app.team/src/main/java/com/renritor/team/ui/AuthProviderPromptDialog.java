/*
 * Builds the login dialog in which the user picks an authentication provider tab and fills in
 * credential fields, starts federated sign-in, or switches server, and writes the result back into
 * the prompt configuration. createDialogArea sorts the configured providers into one shared
 * federated tab of buttons and one credential tab per provider or custom configuration, and
 * records every text field in controlWrappers. okPressed runs saveCredentials, which reads the
 * provider, profile and configuration stored on the selected tab and collects the matching field
 * values. The server actions set a new server URL on the domain-controller configuration and close
 * through the same OK path, so after the dialog returns that URL tells a server change apart from
 * a login.
 */
package com.renritor.team.ui;

import com.renritor.model.auth.SMAuthPromptConfiguration;
import com.renritor.model.auth.SMServerAPI;
import com.renritor.team.application.internal.TeamAppImages;
import com.renritor.team.auth.DCConfiguration;
import com.renritor.team.ui.internal.TeamMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.core.CoreMessages;
import org.jkiss.dbeaver.core.DBeaverActivator;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.auth.AuthPropertyDescriptor;
import org.jkiss.dbeaver.model.auth.AuthPropertyEncryption;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.security.SMAuthCredentialsProfile;
import org.jkiss.dbeaver.model.security.SMAuthProviderCustomConfiguration;
import org.jkiss.dbeaver.model.security.SMAuthProviderDescriptor;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Auth provider credentials dialog
 */
public class AuthProviderPromptDialog extends BaseDialog {

    private static final Log log = Log.getLog(AuthProviderPromptDialog.class);

    public static final String WEB_SITE_LINK = "https://vendor.example/";
    public static final String WEB_SITE_TITLE = "vendor.example";
    /**
     * Keys for the data stored on each CTabItem. saveCredentials reads them back to learn which
     * provider, profile and custom configuration the selected tab stands for.
     */
    private static final String DATA_PROVIDER = "provider";
    private static final String DATA_PROFILE = "profile";
    private static final String DATA_CONFIGURATION = "configuration";

    /**
     * Sentinel stored under DATA_PROVIDER on the federated tab and compared by identity. The tab
     * listener and saveCredentials use it to tell that tab apart from a credential tab.
     */
    private static final Object WEB_CONFIG = new Object();

    private final SMAuthPromptConfiguration configuration;
    private final DCConfiguration dcConfiguration;
    /**
     * Full server URLs kept parallel to the server combo items, because the combo shows stripped
     * URLs. The combo item at index i maps to serverList.get(i).
     */
    private final List<String> serverList = new ArrayList<>();
    /**
     * One entry for each credential text field created, in any tab. saveCredentials searches this
     * list to find the field that belongs to each property of the chosen profile.
     */
    private final List<ConfigurationControlWrapper> controlWrappers = new ArrayList<>();

    private CTabFolder tabFolder;
    /**
     * The control focused once the area is built. It can be a preselected federated button or the
     * first empty field after a prefilled one, and falls back to the tab folder.
     */
    private Control focusControl;
    /**
     * Last index chosen in any profile combo. It is shared by all tabs and stays at -1 until the
     * user changes a profile combo.
     */
    private int profileComboIndex = -1;

    public AuthProviderPromptDialog(@Nullable Shell parentShell, SMAuthPromptConfiguration configuration, DCConfiguration dcConfiguration) {
        super(parentShell, GeneralUtils.getProductTitle(), null);
        setShellStyle(computeShellStyle(parentShell));
        this.configuration = configuration;
        this.dcConfiguration = dcConfiguration;
        // A main session means this prompt is an additional authentication, so the title comes
        // from the prompt configuration instead of the product title.
        if (this.configuration.getMainSession() != null) {
            setTitle(this.configuration.getAuthTitle());
        }
        // Cleared so that only a server switch or a list edit made in this dialog leaves a new URL
        // behind.
        this.dcConfiguration.setNewServerURL(null);
    }

    private static int computeShellStyle(@Nullable Shell parentShell) {
        // With a parent shell the dialog is application-modal; without one it can be minimized
        // like a top-level window. Example: no parent and no visible workbench window on Linux
        // gives DIALOG_TRIM | RESIZE | MIN, because ON_TOP is added and then removed again.
        int style = SWT.DIALOG_TRIM | SWT.RESIZE | (parentShell != null ? SWT.APPLICATION_MODAL : SWT.MIN);
        IWorkbenchWindow window = UIUtils.findActiveWorkbenchWindow();
        if (window == null || window.getShell() == null || !window.getShell().isVisible()) {
            style |= SWT.ON_TOP;
        }
        if (RuntimeUtils.isLinux()) {
            style &= ~SWT.ON_TOP;
        }
        return style;
    }

    /**
     * Additional authentication hides the logo panel and the server selector, uses a single
     * column, and never offers the "local" provider.
     */
    private boolean isAdditionalAuth() {
        return configuration.getMainSession() != null;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        initializeBounds();

        boolean additionalAuth = isAdditionalAuth();
        Composite authGroup = new Composite(parent, SWT.NONE);
        // Two columns hold the logo panel and the credentials group side by side; additional
        // authentication has only the credentials column.
        GridLayout gl = new GridLayout(additionalAuth ? 1 : 2, false);
        gl.marginHeight = 10;
        gl.marginWidth = 10;
        authGroup.setLayout(gl);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
        authGroup.setLayoutData(gd);

        if (!additionalAuth) {
            Composite logoPanel = new Composite(authGroup, SWT.NONE);
            logoPanel.setLayout(new GridLayout(1, false));
            logoPanel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));

            {
                // Logo image
                ImageDescriptor imageDescriptor = TeamAppImages.getImageDescriptor("icons/dbeaver_intro.png");
                if (imageDescriptor != null) {
                    // The label owns the created image, and the dispose listener releases it
                    // together with the label.
                    Image image = imageDescriptor.createImage();
                    Label logoLabel = new Label(logoPanel, SWT.NONE);
                    logoLabel.setImage(image);
                    logoLabel.addDisposeListener(e -> image.dispose());
                    gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);
                    gd.grabExcessVerticalSpace = true;
                    gd.grabExcessHorizontalSpace = true;
                    logoLabel.setLayoutData(gd);
                }
            }

            {
                Link proLink = new Link(logoPanel, SWT.NONE);
                // The link opens the site constant through an external program.
                proLink.setText("<a>" + WEB_SITE_TITLE + "</a>");
                proLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                    e -> ShellUtils.launchProgram(WEB_SITE_LINK)
                ));
                proLink.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
            }
        }

        Composite credGroup = UIUtils.createComposite(authGroup, 1);
        credGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        List<SMAuthProviderDescriptor> configurableProviders = new ArrayList<>();

        {
            tabFolder = new CTabFolder(credGroup, SWT.TOP | SWT.FLAT);
            tabFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

            // The order of the branches matters. A provider with custom configurations and no user
            // parameters goes to the federated tab before the profile checks run. The other
            // providers get a tab only if they have profiles, those profiles have visible fields,
            // and the provider is not local during additional authentication.
            for (SMAuthProviderDescriptor apd : configuration.getProviders()) {
                if (!CommonUtils.isEmpty(apd.getCustomConfigurations()) && !apd.hasUserParameters()) {
                    configurableProviders.add(apd);
                } else if (CommonUtils.isEmpty(apd.getCredentialProfiles())) {
                    // No credential profiles - do not display provider
                } else if (apd.getCredentialProfiles().size() == 1 && !hasProfileControls(apd.getCredentialProfiles().getFirst())) {
                    // No controls in the only profile - do not display provider
                } else if (additionalAuth && apd.getId().equals("local")) {
                    // Local auth is not offered as an additional auth
                } else {
                    createAuthProviderTab(apd);
                }
            }
        }

        // The federated tab, its OK-button handling and the browser checkbox exist only when at
        // least one provider was routed here.
        if (!configurableProviders.isEmpty()) {
            {
                CTabItem item = new CTabItem(this.tabFolder, SWT.NONE);
                item.setData(DATA_PROVIDER, WEB_CONFIG);
                item.setText(TeamMessages.auth_provider_dialog_tab_item_federated);
                // Shared registry image: no dispose listener is attached, unlike the per-button
                // provider images below.
                final Image image = DBeaverIcons.getImage(DBIcon.TREE_KEY);
                item.setImage(image);
                Composite faPanel;
                {
                    faPanel = new Composite(this.tabFolder, SWT.NONE);
                    gl = new GridLayout(1, false);
                    faPanel.setLayout(gl);

                    item.setControl(faPanel);

                    {
                        Composite buttonsPanel = UIUtils.createComposite(faPanel, 1);
                        buttonsPanel.setLayout(new GridLayout(1, false));
                        buttonsPanel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));

                        {
                            // An empty spacer label whose width hint of 400 sets the minimum width
                            // of the button panel.
                            Label hint = new Label(buttonsPanel, SWT.NONE);
                            gd = new GridData(GridData.FILL_HORIZONTAL);
                            gd.widthHint = 400;
                            gd.heightHint = 5;
                            hint.setLayoutData(gd);
                        }

                        // One button for every custom configuration of every federated provider. A
                        // click stores the provider and configuration ids and closes the dialog
                        // through okPressed, which then skips credential saving for this tab.
                        for (SMAuthProviderDescriptor apd : configurableProviders) {
                            for (SMAuthProviderCustomConfiguration cc : apd.getCustomConfigurations()) {
                                Button authButton = new Button(buttonsPanel, SWT.PUSH | SWT.LEFT);
                                authButton.setText("    " + cc.getDisplayName());
                                authButton.setToolTipText(apd.getDescription());
                                authButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                                    e -> doFederatedAuthentication(apd, cc)
                                ));
                                gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
                                gd.widthHint = 200;
                                authButton.setLayoutData(gd);
                                ImageDescriptor imageDescriptor = getIdpIcon(apd);
                                if (imageDescriptor != null) {
                                    Image providerImage = imageDescriptor.createImage();
                                    authButton.setImage(providerImage);
                                    authButton.addDisposeListener(e -> providerImage.dispose());
                                }
                                // The button for the preselected configuration takes focus. If
                                // several configurations share that id, the last one wins.
                                if (cc.getId().equals(configuration.getSelectedConfigurationId())) {
                                    focusControl = authButton;
                                }
                            }
                        }
                    }
                }
                // If the preselected provider is a federated one, this tab opens first. The OK
                // button is disabled asynchronously because, in JFace, the button bar is created
                // only after the dialog area.
                if (this.configuration.getSelectedProvider() != null &&
                    !CommonUtils.isEmpty(this.configuration.getSelectedProvider().getCustomConfigurations()) &&
                    !this.configuration.getSelectedProvider().hasUserParameters()) {

                    this.tabFolder.setSelection(item);
                    // Federated auth tab is selected - disable the OK button
                    UIUtils.asyncExec(() -> this.enableButton(IDialogConstants.OK_ID, false));
                }

                // This listener is added only when the federated tab exists. OK is enabled only
                // when a credential tab is selected.
                this.tabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // Selection changed - check id selected tab is authorisation by webpage
                    CTabItem tabItem = tabFolder.getSelection();
                    if (tabItem != null) {
                        if (tabItem.getData(DATA_PROVIDER) == WEB_CONFIG) {
                            enableButton(IDialogConstants.OK_ID, false);
                        } else {
                            enableButton(IDialogConstants.OK_ID, true);
                        }
                    } else {
                        enableButton(IDialogConstants.OK_ID, false);
                    }
                }));

                // The checkbox writes the preference and saves it at once, whatever the dialog
                // result turns out to be.
                DBPPreferenceStore preferences = DBeaverActivator.getInstance().getPreferences();
                Button authorizeInInternalBrowser = UIUtils.createCheckbox(faPanel, CoreMessages.pref_page_ui_general_check_browser_auth,
                    preferences.getBoolean("ui.use.redirect.auth"));
                authorizeInInternalBrowser.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                    e -> {
                        preferences.setValue("ui.use.redirect.auth", authorizeInInternalBrowser.getSelection());
                        try {
                            preferences.save();
                        } catch (IOException ex) {
                            log.error("Error saving embedded auth status", ex);
                        }
                    }
                ));
            }
        }

        if (!additionalAuth) {
            {
                // Four columns: the combo's label, the combo, the info button and the edit button.
                Composite serverGroup = UIUtils.createComposite(credGroup, 4);
                serverGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

                {
                    Combo serverSelector = UIUtils.createLabelCombo(serverGroup, "Server", SWT.DROP_DOWN | SWT.READ_ONLY);
                    serverSelector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    // Choosing any entry, including the current server, closes the dialog at once
                    // with that full URL as the new server URL.
                    serverSelector.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                        e -> switchServer(serverList.get(serverSelector.getSelectionIndex()))
                    ));

                    UIUtils.createPushButton(serverGroup, null, DBeaverIcons.getImage(DBIcon.SMALL_INFO), SelectionListener.widgetSelectedAdapter(
                        e -> showCurrentServerInfo()));

                    UIUtils.createPushButton(serverGroup, "Edit ...", null, SelectionListener.widgetSelectedAdapter(
                        e -> editServerList()));

                    // Falls back to the URL of the failed server, so the user still sees which
                    // server the prompt belongs to.
                    String currentServerURL = dcConfiguration.getDomainControllerURL();
                    if (currentServerURL == null) {
                        currentServerURL = dcConfiguration.getFailedServerURL();
                    }
                    if (currentServerURL != null) {
                        serverSelector.add(TeamAuthUI.stripServerURL(currentServerURL));
                        serverSelector.setText(TeamAuthUI.stripServerURL(currentServerURL));
                        serverList.add(currentServerURL);
                    }
                    List<String> otherServers = dcConfiguration.getOtherServers();
                    if (!CommonUtils.isEmpty(otherServers)) {
                        for (String server : otherServers) {
                            // Skips the current server so it is not listed twice. Example: current
                            // A and other servers [A, B] give serverList [A, B] and two combo
                            // items.
                            if (!CommonUtils.equalObjects(server, currentServerURL)) {
                                serverList.add(server);
                                serverSelector.add(TeamAuthUI.stripServerURL(server));
                            }
                        }
                    }
                }
            }
        }

        applyDialogFont(authGroup);
        if (focusControl == null) {
            focusControl = tabFolder;
        }
        focusControl.setFocus();

        return authGroup;
    }

    /**
     * Only when the list dialog returns OK, the controller URL as it stands afterwards becomes the
     * new server URL and this dialog closes through okPressed.
     */
    private void editServerList() {
        ServerListDialog serverListDialog = new ServerListDialog(getShell(), dcConfiguration);
        if (serverListDialog.open() == IDialogConstants.OK_ID) {
            dcConfiguration.setNewServerURL(dcConfiguration.getDomainControllerURL());
            okPressed();
        }
    }

    private void switchServer(String serverURL) {
        dcConfiguration.setNewServerURL(serverURL);
        okPressed();
    }

    private void showCurrentServerInfo() {
        // A read-only dialog showing company, server id and version from the API info of this
        // prompt configuration.
        new BaseDialog(getShell(), TeamMessages.auth_provider_dialog_composite_text_server_info, null) {
            @Override
            protected Composite createDialogArea(Composite parent) {
                Composite dialogArea = super.createDialogArea(parent);

                Composite serverInfoPanel = UIUtils.createComposite(dialogArea, 2);
                SMServerAPI apiInfo = getPromptConfiguration().getApiInfo();
                UIUtils.createLabelText(serverInfoPanel, TeamMessages.auth_provider_dialog_composite_label_company, apiInfo.getCompanyName(), SWT.BORDER | SWT.READ_ONLY);
                UIUtils.createLabelText(serverInfoPanel, TeamMessages.auth_provider_dialog_composite_label_address, apiInfo.getServerId(), SWT.BORDER | SWT.READ_ONLY);
                UIUtils.createLabelText(serverInfoPanel, TeamMessages.auth_provider_dialog_composite_label_version, apiInfo.getServerVersion(), SWT.BORDER | SWT.READ_ONLY);

                return dialogArea;
            }
        }.open();
    }

    /**
     * A provider with custom configurations gets one tab per configuration; otherwise it gets a
     * single tab with a null configuration.
     */
    private void createAuthProviderTab(SMAuthProviderDescriptor apd) {
        if (!CommonUtils.isEmpty(apd.getCustomConfigurations())) {
            for (SMAuthProviderCustomConfiguration cc : apd.getCustomConfigurations()) {
                createAuthProviderTab(apd, cc);
            }
        } else {
            createAuthProviderTab(apd, null);
        }
    }

    private void createAuthProviderTab(SMAuthProviderDescriptor provider, SMAuthProviderCustomConfiguration customConfig) {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        item.setData(DATA_PROVIDER, provider);
        if (customConfig != null) {
            item.setData(DATA_CONFIGURATION, customConfig);
        }
        // The tab title and tooltip come from the custom configuration when there is one, and from
        // the provider otherwise.
        item.setText(customConfig == null ? provider.getLabel() : customConfig.getDisplayName());
        if (provider.getIcon() != null) {
            // An image from the icon registry is not disposed here. The fallback image built from
            // a descriptor belongs to the tab and is disposed with it.
            Image image = DBeaverIcons.getImageByLocation(provider.getIcon());
            if (image == null) {
                ImageDescriptor imageDescriptor = getIdpIcon(provider);
                if (imageDescriptor != null) {
                    Image imageFromDescriptor = imageDescriptor.createImage();
                    item.setImage(imageFromDescriptor);
                    item.addDisposeListener(e -> imageFromDescriptor.dispose());
                }
            } else {
                item.setImage(image);
            }
        }
        item.setToolTipText(CommonUtils.notEmpty(customConfig == null ? provider.getDescription() : customConfig.getDescription()));

        createAuthProviderControls(item, provider, customConfig);

        // Every tab of the preselected provider calls setSelection, so with several custom
        // configurations the last tab created stays selected.
        if (configuration.getSelectedProviderId() != null && configuration.getSelectedProviderId().equals(provider.getId())) {
            tabFolder.setSelection(item);
        }
    }

    private static ImageDescriptor getIdpIcon(SMAuthProviderDescriptor apd) {
        // Looks for the PNG first and falls back to the SVG when the PNG is missing or yields no
        // data at 100% zoom. Example: id "x" tries .../idp/x.png, then .../idp/x.svg. The SVG
        // descriptor is returned without a check, and null is possible.
        String noExtensionPath = "platform:/plugin/com.renritor.model/icons/idp/" + apd.getId();

        ImageDescriptor image = TeamAppImages.getImageDescriptor(noExtensionPath + ".png");
        if (image == null || image.getImageData(100) == null) {
            image = TeamAppImages.getImageDescriptor(noExtensionPath + ".svg");
        }
        return image;
    }

    private void doFederatedAuthentication(SMAuthProviderDescriptor apd, SMAuthProviderCustomConfiguration cc) {
        // Records the provider and configuration clicked; saveCredentials leaves them alone
        // because the federated tab is selected.
        configuration.setSelectedProviderId(apd.getId());
        configuration.setSelectedConfigurationId(cc.getId());
        okPressed();
    }

    private void createAuthProviderControls(CTabItem item, SMAuthProviderDescriptor provider, SMAuthProviderCustomConfiguration customConfig) {
        Composite panel = new Composite(item.getParent(), SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 10;
        panel.setLayout(gl);

        item.setControl(panel);

        List<SMAuthCredentialsProfile> profiles = provider.getCredentialProfiles();
        // With a single profile the fields sit straight on the tab panel and no DATA_PROFILE is
        // stored. saveCredentials resolves the profile itself in that case.
        if (profiles.size() == 1) {
            // Just one profile
            createProfileControls(panel, provider, profiles.getFirst(), customConfig);
        } else {
            {
                Combo profileCombo = UIUtils.createLabelCombo(panel, TeamMessages.auth_provider_dialog_combo_label_type, SWT.DROP_DOWN | SWT.READ_ONLY);
                profileCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

                Composite stackComp = new Composite(panel, SWT.NONE);
                StackLayout stackLayout = new StackLayout();
                stackComp.setLayout(stackLayout);
                GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
                gd.horizontalSpan = 2;
                stackComp.setLayoutData(gd);

                Map<SMAuthCredentialsProfile, Composite> panelMap = new HashMap<>();

                // The panels are created in profile order as the only children of stackComp. The
                // combo index therefore equals both the child index and the profile index, which
                // the selection listener relies on.
                for (SMAuthCredentialsProfile profile : profiles) {
                    profileCombo.add(profile.getLabel());
                    Composite profilePanel = new Composite(stackComp, SWT.NONE);
                    profilePanel.setLayout(new GridLayout(2, false));
                    panelMap.put(profile, profilePanel);

                    createProfileControls(profilePanel, provider, profile, customConfig);
                }
                // The first profile is shown by default; this must match the topControl and the
                // profile stored on the tab on the next lines.
                profileCombo.select(0);
                stackLayout.topControl = panelMap.get(profiles.getFirst());
                item.setData(DATA_PROFILE, profiles.getFirst());

                profileCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // Also updates the shared index that saveCredentials falls back to for tabs
                    // without a profile selector.
                    profileComboIndex = profileCombo.getSelectionIndex();
                    // Stored on the tab because saveCredentials needs the profile chosen on the
                    // selected tab, whatever was chosen on the others.
                    item.setData(DATA_PROFILE, profiles.get(profileComboIndex));
                    stackLayout.topControl = stackComp.getChildren()[profileComboIndex];
                    stackComp.layout();
                }));
            }
        }
    }

    /**
     * True when the profile has at least one user-entered parameter. A provider whose only profile
     * has none gets no tab.
     */
    private boolean hasProfileControls(SMAuthCredentialsProfile profile) {
        for (AuthPropertyDescriptor prop : profile.getCredentialParameters()) {
            if (prop.isUser()) {
                return true;
            }
        }
        return false;
    }

    private void createProfileControls(Composite panel, SMAuthProviderDescriptor provider, SMAuthCredentialsProfile profile, SMAuthProviderCustomConfiguration customConfig) {
        // Tracks whether the previous field was prefilled, so focus moves to an empty field that
        // directly follows a filled one. Example: username filled and password empty puts focus on
        // password. A later match in any tab overrides it.
        boolean prevValueSet = false;
        for (AuthPropertyDescriptor prop : profile.getCredentialParameters()) {
            if (!prop.isUser()) {
                // Skip non-user properties
                continue;
            }
            UIUtils.createControlLabel(panel, prop.getDisplayName());

            // Any encryption other than none masks the input.
            boolean isPassword = prop.getEncryption() != AuthPropertyEncryption.none;
            Text text = new Text(panel, SWT.BORDER | (isPassword ? SWT.PASSWORD : 0));
            if (!CommonUtils.isEmpty(prop.getDescription())) {
                text.setToolTipText(prop.getDescription());
            }
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 200;
            text.setLayoutData(gd);

            // Prefills the field from the existing credentials by property id; a null value leaves
            // it blank.
            Object value = configuration.getAuthCredentials().get(prop.getId());
            if (value != null) {
                text.setText(CommonUtils.toString(value));
                prevValueSet = true;
            } else {
                if (prevValueSet) {
                    focusControl = text;
                }
                prevValueSet = false;
            }

            // Remembers which provider, profile, configuration and property this field belongs to,
            // for lookup in saveCredentials.
            this.controlWrappers.add(new ConfigurationControlWrapper(provider, profile, customConfig, prop, text));
        }
    }

    @Override
    protected void okPressed() {
        // Credentials are saved before the dialog closes, and the server-switch and federated
        // paths pass through here as well.
        saveCredentials();

        super.okPressed();
    }

    private void saveCredentials() {
        // With no tab selected the configuration is left unchanged.
        if (tabFolder.getSelection() == null) {
            return;
        }
        CTabItem selectedTab = tabFolder.getSelection();
        if (selectedTab.getData(DATA_PROVIDER) == WEB_CONFIG) {
            // Federated auth requested, no credentials
            return;
        }
        // Every tab other than the federated one stores a provider descriptor under DATA_PROVIDER.
        SMAuthProviderDescriptor provider = (SMAuthProviderDescriptor) selectedTab.getData(DATA_PROVIDER);
        // Only tabs with a profile selector store DATA_PROFILE; for the others the profile is
        // resolved below.
        SMAuthCredentialsProfile profile = (SMAuthCredentialsProfile) selectedTab.getData(DATA_PROFILE);
        SMAuthProviderCustomConfiguration authConfiguration = (SMAuthProviderCustomConfiguration) selectedTab.getData(DATA_CONFIGURATION);

        // A tab without a profile selector has one profile; the upper bound guards against a
        // provider whose profile list is shorter than the stored index, since the index is shared
        // by all tabs.
        if (profile == null) {
            // A tab without a profile selector has one profile; the upper bound guards against a
            // provider whose profile list is shorter than the stored index, since the index is
            // shared by all tabs.
            if (profileComboIndex > -1 && profileComboIndex < provider.getCredentialProfiles().size()) {
                profile = provider.getCredentialProfiles().get(profileComboIndex);
            } else {
                profile = provider.getCredentialProfiles().getFirst();
            }
        }

        // The configuration id is reset to null for a tab without a custom configuration,
        // replacing any earlier federated choice.
        configuration.setSelectedProviderId(provider.getId());
        configuration.setSelectedProfileId(profile.getId());
        configuration.setSelectedConfigurationId(authConfiguration == null ? null : authConfiguration.getId());

        // Keeps the credentials in the profile's parameter order.
        Map<String, Object> authCredentials = new LinkedHashMap<>();
        SMAuthCredentialsProfile finalProfile = profile;
        for (AuthPropertyDescriptor prop : profile.getCredentialParameters()) {
            Text text = null;
            // Fields are matched by object identity. For a tab without a custom configuration any
            // wrapper's configuration is accepted, and the first matching wrapper is used.
            ConfigurationControlWrapper controlWrapper = this.controlWrappers.stream().filter(
                e -> e.provider() == provider &&
                    e.profile() == finalProfile &&
                    (authConfiguration == null || e.customConfig() == authConfiguration) &&
                    e.property() == prop).findFirst().orElse(null);
            if (controlWrapper != null) {
                text = controlWrapper.text();
            }
            // Non-user properties get no text field, so they are skipped and left out of the map.
            if (text == null) {
                log.debug("Can't find a text field for the property " + prop.getDisplayName());
                continue;
            }
            // Values are trimmed, and an empty field is stored as an empty string rather than left
            // out.
            String controlValue = text.getText().trim();
            authCredentials.put(prop.getId(), controlValue);
        }

        // Replaces the whole credential map, dropping values from any earlier prompt.
        configuration.setAuthCredentials(authCredentials);
    }

    public SMAuthPromptConfiguration getPromptConfiguration() {
        // Returns the same object the dialog changed, so the caller reads the choices stored by
        // saveCredentials or by the server actions.
        return configuration;
    }

    /**
     * Links one credential text field to the provider, profile, custom configuration and property
     * it was created for.
     */
    private record ConfigurationControlWrapper(
        SMAuthProviderDescriptor provider,
        SMAuthCredentialsProfile profile,
        SMAuthProviderCustomConfiguration customConfig,
        AuthPropertyDescriptor property,
        Text text) {
    }
}
