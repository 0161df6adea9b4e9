// Stand-in for the host platform's security manager controller of administrators.
package org.jkiss.dbeaver.model.security;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.model.security.user.SMUserFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SMAdminController extends SMController {

    @NotNull
    SMTeam[] readAllTeams() throws DBException;

    @NotNull
    SMUser[] findUsers(@NotNull SMUserFilter filter) throws DBException;

    @NotNull
    String[] getUserLinkedProviders(@NotNull String userId) throws DBException;

    @NotNull
    String[] getTeamMembers(@NotNull String teamId) throws DBException;

    @NotNull
    SMTeam[] getUserTeams(@NotNull String userId) throws DBException;

    void setUserTeams(@NotNull String userId, @NotNull String[] teamIds, @Nullable String grantorId) throws DBException;

    void createUser(@NotNull String userId, @NotNull Map<String, String> metaParameters, boolean enabled, @Nullable String defaultAuthRole) throws DBException;

    void deleteUser(@NotNull String userId) throws DBException;

    void enableUser(@NotNull String userId, boolean enabled, @Nullable String disabledBy, @Nullable String disableReason) throws DBException;

    void setUserAuthRole(@NotNull String userId, @Nullable String authRole) throws DBException;

    void setUserCredentials(@NotNull String userId, @NotNull String authProviderId, @NotNull Map<String, Object> credentials) throws DBException;

    @NotNull
    SMTeam createTeam(@NotNull String teamId, @Nullable String name, @Nullable String description, @Nullable String grantorId) throws DBException;

    void deleteTeam(@NotNull String teamId, boolean force) throws DBException;

    void setSubjectMetas(@NotNull String subjectId, @NotNull Map<String, String> metaParameters) throws DBException;

    @NotNull
    SMPropertyDescriptor[] getMetaParametersBySubjectType(@NotNull SMSubjectType subjectType) throws DBException;

    @NotNull
    List<SMObjectPermissionsGrant> getObjectPermissionGrants(@NotNull String objectId, @NotNull SMObjectType objectType) throws DBException;

    @NotNull
    List<SMObjectPermissionsGrant> getSubjectObjectPermissionGrants(@NotNull String subjectId, @NotNull SMObjectType objectType) throws DBException;

    void setObjectPermissions(
        @NotNull Set<String> objectIds,
        @NotNull SMObjectType objectType,
        @NotNull Set<String> subjectIds,
        @NotNull Set<String> permissions,
        @Nullable String grantorId
    ) throws DBException;
}
