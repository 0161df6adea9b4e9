// Stand-in for the maker's client of the Team server's security manager (sign-in and administration RPCs).
package com.renritor.remote.client.dc;

import com.google.gson.reflect.TypeToken;
import com.renritor.model.auth.SMOAuthExternalTokenCollector;
import com.renritor.model.auth.SMServerAPI;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.remote.model.dc.DCUserConfiguration;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMAuthInfo;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.security.SMAdminController;
import org.jkiss.dbeaver.model.security.SMAuthProviderDescriptor;
import org.jkiss.dbeaver.model.security.SMObjectPermissionsGrant;
import org.jkiss.dbeaver.model.security.SMObjectSettings;
import org.jkiss.dbeaver.model.security.SMPropertyDescriptor;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.SMTokens;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.model.security.user.SMUserFilter;

public class DCRemoteSecurityController extends AbstractRemoteClient implements SMAdminController, SMOAuthExternalTokenCollector {

    private static final Type GRANT_LIST = TypeToken.getParameterized(List.class, SMObjectPermissionsGrant.class).getType();
    private static final Type SETTINGS_LIST = TypeToken.getParameterized(List.class, SMObjectSettings.class).getType();

    public DCRemoteSecurityController(@NotNull DCClientConfiguration clientConfig) {
        super(clientConfig.getApiUrl(), clientConfig.getCredentialsProvider());
    }

    public SMServerAPI getServerAPI() throws DBException {
        return call("sm.getServerAPI", SMServerAPI.class);
    }

    public SMAuthProviderDescriptor[] getAvailableAuthProviders() throws DBException {
        return call("sm.getAvailableAuthProviders", SMAuthProviderDescriptor[].class);
    }

    public SMAuthInfo authenticate(
        @NotNull String appSessionId,
        @Nullable String previousSmSessionId,
        @NotNull Map<String, Object> sessionParameters,
        @NotNull String sessionType,
        @NotNull String authProviderId,
        @Nullable String authProviderConfigurationId,
        @NotNull Map<String, Object> userCredentials,
        boolean forceSessionsLogout
    ) throws DBException {
        return call("sm.authenticate", SMAuthInfo.class, appSessionId, previousSmSessionId, sessionParameters, sessionType,
            authProviderId, authProviderConfigurationId, userCredentials, forceSessionsLogout);
    }

    public SMAuthInfo getAuthStatus(@NotNull String authId) throws DBException {
        return call("sm.getAuthStatus", SMAuthInfo.class, authId);
    }

    public DCUserConfiguration getCurrentUserConfiguration() throws DBException {
        return call("sm.getCurrentUserConfiguration", DCUserConfiguration.class);
    }

    @Override
    public String getOAuthAccessToken(String state) throws DBException {
        return call("sm.getOAuthAccessToken", String.class, state);
    }

    @Override
    public SMTokens refreshSession(@NotNull String refreshToken) throws DBException {
        return call("sm.refreshSession", SMTokens.class, refreshToken);
    }

    @Override
    public void logout() throws DBException {
        call("sm.logout", Void.class);
    }

    @NotNull
    @Override
    public List<SMObjectSettings> getObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @Nullable String[] settingIds
    ) throws DBException {
        return call("sm.getObjectSettings", SETTINGS_LIST, projectId, objectType, objectId, settingIds);
    }

    @Override
    public void setObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @NotNull Map<String, String> settings
    ) throws DBException {
        call("sm.setObjectSettings", Void.class, projectId, objectType, objectId, settings);
    }

    @Override
    public void deleteObjectSettings(
        @NotNull String projectId,
        @NotNull SMObjectType objectType,
        @NotNull String objectId,
        @NotNull Set<String> settingIds
    ) throws DBException {
        call("sm.deleteObjectSettings", Void.class, projectId, objectType, objectId, settingIds);
    }

    @NotNull
    @Override
    public SMTeam[] readAllTeams() throws DBException {
        return call("sm.readAllTeams", SMTeam[].class);
    }

    @NotNull
    @Override
    public SMUser[] findUsers(@NotNull SMUserFilter filter) throws DBException {
        return call("sm.findUsers", SMUser[].class, filter);
    }

    @NotNull
    @Override
    public String[] getUserLinkedProviders(@NotNull String userId) throws DBException {
        return call("sm.getUserLinkedProviders", String[].class, userId);
    }

    @NotNull
    @Override
    public String[] getTeamMembers(@NotNull String teamId) throws DBException {
        return call("sm.getTeamMembers", String[].class, teamId);
    }

    @NotNull
    @Override
    public SMTeam[] getUserTeams(@NotNull String userId) throws DBException {
        return call("sm.getUserTeams", SMTeam[].class, userId);
    }

    @Override
    public void setUserTeams(@NotNull String userId, @NotNull String[] teamIds, @Nullable String grantorId) throws DBException {
        call("sm.setUserTeams", Void.class, userId, teamIds, grantorId);
    }

    @Override
    public void createUser(@NotNull String userId, @NotNull Map<String, String> metaParameters, boolean enabled, @Nullable String defaultAuthRole) throws DBException {
        call("sm.createUser", Void.class, userId, metaParameters, enabled, defaultAuthRole);
    }

    @Override
    public void deleteUser(@NotNull String userId) throws DBException {
        call("sm.deleteUser", Void.class, userId);
    }

    @Override
    public void enableUser(@NotNull String userId, boolean enabled, @Nullable String disabledBy, @Nullable String disableReason) throws DBException {
        call("sm.enableUser", Void.class, userId, enabled, disabledBy, disableReason);
    }

    @Override
    public void setUserAuthRole(@NotNull String userId, @Nullable String authRole) throws DBException {
        call("sm.setUserAuthRole", Void.class, userId, authRole);
    }

    @Override
    public void setUserCredentials(@NotNull String userId, @NotNull String authProviderId, @NotNull Map<String, Object> credentials) throws DBException {
        call("sm.setUserCredentials", Void.class, userId, authProviderId, credentials);
    }

    @NotNull
    @Override
    public SMTeam createTeam(@NotNull String teamId, @Nullable String name, @Nullable String description, @Nullable String grantorId) throws DBException {
        return call("sm.createTeam", SMTeam.class, teamId, name, description, grantorId);
    }

    @Override
    public void deleteTeam(@NotNull String teamId, boolean force) throws DBException {
        call("sm.deleteTeam", Void.class, teamId, force);
    }

    @Override
    public void setSubjectMetas(@NotNull String subjectId, @NotNull Map<String, String> metaParameters) throws DBException {
        call("sm.setSubjectMetas", Void.class, subjectId, metaParameters);
    }

    @NotNull
    @Override
    public SMPropertyDescriptor[] getMetaParametersBySubjectType(@NotNull SMSubjectType subjectType) throws DBException {
        return call("sm.getMetaParametersBySubjectType", SMPropertyDescriptor[].class, subjectType);
    }

    @NotNull
    @Override
    public List<SMObjectPermissionsGrant> getObjectPermissionGrants(@NotNull String objectId, @NotNull SMObjectType objectType) throws DBException {
        return call("sm.getObjectPermissionGrants", GRANT_LIST, objectId, objectType);
    }

    @NotNull
    @Override
    public List<SMObjectPermissionsGrant> getSubjectObjectPermissionGrants(@NotNull String subjectId, @NotNull SMObjectType objectType) throws DBException {
        return call("sm.getSubjectObjectPermissionGrants", GRANT_LIST, subjectId, objectType);
    }

    @Override
    public void setObjectPermissions(
        @NotNull Set<String> objectIds,
        @NotNull SMObjectType objectType,
        @NotNull Set<String> subjectIds,
        @NotNull Set<String> permissions,
        @Nullable String grantorId
    ) throws DBException {
        call("sm.setObjectPermissions", Void.class, objectIds, objectType, subjectIds, permissions, grantorId);
    }
}
