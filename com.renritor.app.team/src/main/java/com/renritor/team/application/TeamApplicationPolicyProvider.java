/*
 * Answers policy queries for the team client from server permissions, server parameters or product
 * configuration, and falls back to the parent provider when no team workspace or remote session is
 * available. Each known policy key maps to a Policy record naming a permission and the server
 * version from which that permission applies. Legacy records also name an older preference key,
 * which is read from the product configuration on older servers. Realm admins get the inverse of
 * each record's default, which, with every default set to true, means no restriction. Whether
 * credential saving is restricted is answered separately from server parameters.
 */
package com.renritor.team.application;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.remote.model.dc.DCUserConfiguration;
import com.renritor.team.workspace.TeamWorkspaceImpl;

import java.util.Map;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.registry.ApplicationPolicyProvider;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Adaptor from remote server parameters and preferences to perform policy checks locally in the client
 */
public final class TeamApplicationPolicyProvider extends ApplicationPolicyProvider {
    /**
     * Old preference keys, read from the product configuration only when the server is older than
     * the matching permission.
     */
    private static final String PREF_DATA_EDITOR_IMPORT_DISABLED_OLD = "plugin.data-import.disabled"; //$NON-NLS-1$
    private static final String PREF_DATA_EDITOR_EXPORT_DISABLED_OLD = "plugin.data-viewer.export.disabled"; //$NON-NLS-1$
    private static final String PREF_DATA_EDITOR_COPY_DISABLED_OLD = "plugin.data-viewer.disableCopyData"; //$NON-NLS-1$
    private static final String PREF_DATA_EDITOR_EDITING_DISABLED_OLD = "plugin.data-viewer.disableEdit"; //$NON-NLS-1$

    /**
     * Keys are the policy property names callers ask for. Map.of makes the table immutable and
     * rejects duplicate keys when it is built.
     */
    private final Map<String, Policy> policies = Map.of(
        "policy.sql.execution.disabled", new Policy.ModernPermission(
            "permission.sql.script.execution",
            "25.1.4",
            true
        ),
        "policy.data.import.disabled", new Policy.LegacyPreference(
            PREF_DATA_EDITOR_IMPORT_DISABLED_OLD,
            "permission.data-editor.import",
            "25.1.5",
            true
        ),
        "policy.data.export.disabled", new Policy.LegacyPreference(
            PREF_DATA_EDITOR_EXPORT_DISABLED_OLD,
            "permission.data-editor.export",
            "25.1.5",
            true
        ),
        "policy.data.copy.disabled", new Policy.LegacyPreference(
            PREF_DATA_EDITOR_COPY_DISABLED_OLD,
            "permission.data-editor.copy",
            "25.1.5",
            true
        ),
        "policy.data.edit.disabled", new Policy.LegacyPreference(
            PREF_DATA_EDITOR_EDITING_DISABLED_OLD,
            "permission.data-editor.editing",
            "25.1.5",
            true
        )
    );

    @Override
    public Object getPolicyProperty(String property) {
        // Unknown properties skip this block and go to the credential check and then to the
        // parent.
        Policy policy = policies.get(property);
        if (policy != null) {
            TeamWorkspaceImpl workspace = DBUtils.getAdapter(TeamWorkspaceImpl.class, DBWorkbench.getPlatform().getWorkspace());
            if (workspace == null) {
                return super.getPolicyProperty(property);
            }
            // Admins are answered before the session or server version is looked at. With
            // defaultValue true, every listed policy is false, meaning not disabled.
            if (workspace.hasRealmPermission("admin")) {
                return !policy.defaultValue();
            }
            SMSessionRemote session = DBUtils.getAdapter(SMSessionRemote.class, workspace.getWorkspaceSession());
            // Without a remote session the server version cannot be checked, so the parent's
            // answer is used.
            if (session == null) {
                return super.getPolicyProperty(property);
            }
            // Policy is sealed, so these two cases cover it without a default, and a new record
            // type would have to be added here.
            return switch (policy) {
                case Policy.LegacyPreference x -> {
                    // Checks that the property is extracted from the server permissions if they
                    // appear from the server version specified in the `permissionSince` property
                    if (session.getServerApi().isServerVersionAtLeast(x.permissionSince())) {
                        // A permission allows the action, so the policy is its negation; for
                        // example, holding permission.data-editor.export makes
                        // policy.data.export.disabled false.
                        yield !workspace.hasRealmPermission(x.permissionKey());
                    }
                    // Otherwise, use local preference
                    Object value = workspace.getAppConfiguration().getProductConfiguration().get(x.preferenceKey());
                    // If the preference is absent, the result is !defaultValue, which is false
                    // with the defaults shown. A stored value is converted by
                    // CommonUtils.toBoolean.
                    if (value == null) {
                        yield !x.defaultValue();
                    }
                    yield CommonUtils.toBoolean(value);
                }
                case Policy.ModernPermission x -> {
                    // Checks that the property is extracted from the server permissions if they
                    // appear from the server version specified in `permissionSince` property
                    if (session.getServerApi().isServerVersionAtLeast(x.permissionSince())) {
                        yield !workspace.hasRealmPermission(x.permissionKey());
                    }
                    // Otherwise, fall back to the inverted default value
                    yield !x.defaultValue();
                }
            };
        }

        // Other properties
        if (property.equals("connection.credentials.save.restricted")) {
            TeamWorkspaceImpl workspace = DBUtils.getAdapter(TeamWorkspaceImpl.class, DBWorkbench.getPlatform().getWorkspace());
            if (workspace != null) {
                DCUserConfiguration config = workspace.getUserConfiguration();
                if (workspace.hasRealmPermission("admin")) {
                    return config.getServerParameter("adminCredentialsSaveEnabled") == Boolean.FALSE;
                }
                return config.getServerParameter("publicCredentialsSaveEnabled") == Boolean.FALSE;
            }
        }
        return super.getPolicyProperty(property);
    }

    /**
     * Sealed so that the switch in getPolicyProperty can list both records exhaustively.
     * defaultValue is the one component both records share, and it is used for admins and for
     * fallbacks.
     */
    private sealed interface Policy permits Policy.LegacyPreference, Policy.ModernPermission {

        record LegacyPreference(String preferenceKey, String permissionKey, String permissionSince, boolean defaultValue) implements Policy {
        }

        record ModernPermission(String permissionKey, String permissionSince, boolean defaultValue) implements Policy {
        }

        boolean defaultValue();
    }
}
