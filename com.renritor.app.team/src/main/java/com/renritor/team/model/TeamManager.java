/*
 * Gives the team admin UI one shared entry point for reading teams, users, projects, permission
 * grants and subject meta parameters, and returns most lists sorted. Security calls go through an
 * admin controller. It is built on first use from the workspace session adapted to a remote
 * session, then reused by every later call. Project listing goes through the workspace's resource
 * controller instead. Meta parameter descriptors are fetched once per subject type and cached.
 * Callers reach the object through getInstance, because the constructor is private.
 */
package com.renritor.team.model;

import com.renritor.model.auth.SMSessionRemote;
import com.renritor.remote.client.dc.DCClientConfiguration;
import com.renritor.remote.client.dc.DCRemoteSecurityController;
import com.renritor.remote.workspace.DesktopWorkspaceRemote;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.auth.SMObjectType;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.rm.RMController;
import org.jkiss.dbeaver.model.rm.RMProject;
import org.jkiss.dbeaver.model.rm.RMProjectType;
import org.jkiss.dbeaver.model.security.SMAdminController;
import org.jkiss.dbeaver.model.security.SMObjectPermissionsGrant;
import org.jkiss.dbeaver.model.security.SMPropertyDescriptor;
import org.jkiss.dbeaver.model.security.SMSubjectType;
import org.jkiss.dbeaver.model.security.user.SMSubject;
import org.jkiss.dbeaver.model.security.user.SMTeam;
import org.jkiss.dbeaver.model.security.user.SMUser;
import org.jkiss.dbeaver.model.security.user.SMUserFilter;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class TeamManager {

    private static final Log log = Log.getLog(TeamManager.class);

    /**
     * The one shared instance, created by getInstance on its first call.
     */
    private static TeamManager INSTANCE;

    /**
     * Set once by getAdminController; after that it is never rebuilt, even if the workspace
     * session changes.
     */
    private SMAdminController smController;
    /**
     * Cache filled by getMetaParametersBySubjectType, keyed by subject type; entries are never
     * removed.
     */
    private Map<SMSubjectType, SMPropertyDescriptor[]> metaParameters = new HashMap<>();

    private TeamManager() {

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static TeamManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeamManager();
        }
        return INSTANCE;
    }

    /**
     * Gives the session principal's user name, or null when the workspace session cannot be
     * adapted to SMSessionRemote.
     */
    public String getCurrentUserId() {
        SMSession spaceSession = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        SMSessionRemote sessionRemote = DBUtils.getAdapter(SMSessionRemote.class, spaceSession);
        return sessionRemote == null ? null : sessionRemote.getSessionPrincipal().getUserName();
    }

    /**
     * Builds the controller from the adapted remote session on the first call and returns the same
     * object afterwards. It throws DBException while the session has no remote adapter, and in
     * that case nothing is cached.
     */
    public SMAdminController getAdminController() throws DBException {
        if (smController == null) {
            SMSession spaceSession = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
            SMSessionRemote sessionRemote = DBUtils.getAdapter(SMSessionRemote.class, spaceSession);
            if (sessionRemote == null) {
                throw new DBException("Team manager can work only in distributed product");
            }
            DCClientConfiguration clientConfig = DCClientConfiguration
                    .builder(sessionRemote)
                    .build();

            smController = new DCRemoteSecurityController(clientConfig);
        }
        return smController;
    }

    /**
     * Casts the workspace to DesktopWorkspaceRemote, so any other workspace type throws
     * ClassCastException here.
     */
    private RMController getResourceController() {
        return ((DesktopWorkspaceRemote)DBWorkbench.getPlatform().getWorkspace()).getResourceController();
    }

    /**
     * Sorted by team id ignoring case, e.g. "Beta", "alpha" becomes "alpha", "Beta".
     */
    public List<SMTeam> getAllTeams() throws DBException {
        return Arrays.stream(getAdminController().readAllTeams())
            .sorted((o1, o2) -> o1.getTeamId().compareToIgnoreCase(o2.getTeamId())).collect(Collectors.toList());
    }

    public List<SMUser> getUsers(SMUserFilter filter) throws DBException {
        // Sorted by user id in natural String order, which is case-sensitive: "Zed" comes before
        // "amy".
        return Arrays.stream(getAdminController().findUsers(filter)).sorted(Comparator.comparing(SMUser::getUserId)).collect(Collectors.toList());
    }

    public List<String> getUserLinkedProviders(String userID) throws DBException {
        return Arrays.stream(getAdminController().getUserLinkedProviders(userID)).collect(Collectors.toList());
    }

    /**
     * Lists every project the current session can access, sorted by id ignoring case.
     */
    public Collection<RMProject> getProjects(String projectNameMask) throws DBException {
        return Arrays.stream(getResourceController().listAccessibleProjects())
            .sorted((o1, o2) -> o1.getId().compareToIgnoreCase(o2.getId()))
            .collect(Collectors.toList());
    }

    /**
     * Member ids of the team, sorted ignoring case.
     */
    public List<String> getTeamUsers(SMTeam team) throws DBException {
        return Arrays.stream(getAdminController().getTeamMembers(team.getTeamId()))
            .sorted(String::compareToIgnoreCase).collect(Collectors.toList());
    }

    /**
     * Keeps only grants whose object id starts with the shared project prefix followed by "_", so
     * grants on other project types are dropped. The rest are sorted by object id ignoring case.
     */
    public List<SMObjectPermissionsGrant> getSubjectProjectGrants(SMSubject subject) throws DBException {
        return
            getAdminController().getSubjectObjectPermissionGrants(subject.getSubjectId(), SMObjectType.project).stream()
            .filter(opg -> opg.getObjectPermissions().getObjectId().startsWith(RMProjectType.SHARED.getPrefix() + "_"))
            .sorted((o1, o2) -> o1.getObjectPermissions().getObjectId().compareToIgnoreCase(o2.getObjectPermissions().getObjectId()))
            .collect(Collectors.toList());
    }

    /**
     * Returned as the controller gives them, unsorted and unfiltered.
     */
    public List<SMObjectPermissionsGrant> getProjectGrants(String projectID) throws DBException {
        return
            getAdminController().getObjectPermissionGrants(projectID, SMObjectType.project);
    }

    /**
     * The first call for a subject type asks the controller and stores the array; later calls
     * return the same cached array. A null result is also stored, and because get then returns
     * null, the next call fetches again.
     */
    public SMPropertyDescriptor[] getMetaParametersBySubjectType(SMSubjectType subjectType) throws DBException {
        SMPropertyDescriptor[] props = metaParameters.get(subjectType);
        if (props == null) {
            props = getAdminController().getMetaParametersBySubjectType(subjectType);
            metaParameters.put(subjectType, props);
        }
        return props;
    }
}
