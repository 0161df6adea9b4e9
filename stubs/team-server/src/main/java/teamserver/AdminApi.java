// Team server stand-in: administration of users, teams, grants and meta parameters, and the users' object settings.
package teamserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class AdminApi {

    static void register(TeamServer server) {
        admin(server, "sm.readAllTeams", (c, data) -> {
            JsonArray result = new JsonArray();
            data.getAsJsonArray("teams").forEach(t -> result.add(teamView(t.getAsJsonObject())));
            return result;
        });
        admin(server, "sm.findUsers", (c, data) -> {
            JsonObject filter = c.arg(0) == null ? new JsonObject() : c.arg(0).getAsJsonObject();
            List<JsonObject> users = new ArrayList<>();
            data.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
            users.sort(Comparator.comparing(u -> u.get("id").getAsString()));
            int offset = filter.has("offset") ? filter.get("offset").getAsInt() : 0;
            int limit = filter.has("limit") ? filter.get("limit").getAsInt() : Integer.MAX_VALUE;
            JsonArray result = new JsonArray();
            users.stream().skip(Math.max(0, offset)).limit(Math.max(0, limit)).forEach(u -> result.add(userView(u)));
            return result;
        });
        admin(server, "sm.getUserLinkedProviders", (c, data) -> new ArrayList<>(user(data, c.str(0)).getAsJsonObject("credentials").keySet()));
        admin(server, "sm.getTeamMembers", (c, data) -> TaskApi.teamMembers(data, team(data, c.str(0)).get("id").getAsString()));
        admin(server, "sm.getUserTeams", (c, data) -> {
            JsonArray result = new JsonArray();
            for (JsonElement teamId : user(data, c.str(0)).getAsJsonArray("teams")) {
                JsonObject team = AuthApi.findById(data.getAsJsonArray("teams"), teamId.getAsString());
                if (team != null) {
                    result.add(teamView(team));
                }
            }
            return result;
        });
        admin(server, "sm.setUserTeams", (c, data) -> {
            JsonObject user = user(data, c.str(0));
            JsonArray teams = new JsonArray();
            for (JsonElement teamId : c.arg(1).getAsJsonArray()) {
                if (!teams.contains(team(data, teamId.getAsString()).get("id"))) {
                    teams.add(teamId.getAsString());
                }
            }
            user.add("teams", teams);
            pushPermissionsChanged(c, "user", c.str(0), List.of(c.str(0)));
            return null;
        });
        admin(server, "sm.createUser", (c, data) -> {
            JsonObject user = newSubject(data, c.str(0), "user");
            user.addProperty("role", c.str(3));
            user.addProperty("enabled", c.bool(2));
            user.add("teams", new JsonArray());
            user.add("permissions", new JsonArray());
            user.add("meta", c.arg(1) == null ? new JsonObject() : c.arg(1).getAsJsonObject());
            user.add("credentials", new JsonObject());
            data.getAsJsonArray("users").add(user);
            return null;
        });
        admin(server, "sm.deleteUser", (c, data) -> {
            JsonObject user = user(data, c.str(0));
            data.getAsJsonArray("users").remove(user);
            removeGrants(data, user.get("id").getAsString());
            c.server().events().push(TaskApi.event("cb_user_deleted", "userId", c.str(0)), null, TaskApi.userSessions(List.of(c.str(0))));
            return null;
        });
        admin(server, "sm.enableUser", (c, data) -> {
            user(data, c.str(0)).addProperty("enabled", c.bool(1));
            if (!c.bool(1)) {
                c.server().events().push(TaskApi.event("cb_user_disabled", "userId", c.str(0)), null, TaskApi.userSessions(List.of(c.str(0))));
            }
            return null;
        });
        admin(server, "sm.setUserAuthRole", (c, data) -> {
            user(data, c.str(0)).addProperty("role", c.str(1));
            pushPermissionsChanged(c, "user", c.str(0), List.of(c.str(0)));
            return null;
        });
        admin(server, "sm.setUserCredentials", (c, data) -> {
            JsonObject user = user(data, c.str(0));
            String providerId = c.str(1);
            if (AuthApi.findById(data.getAsJsonArray("authProviders"), providerId) == null) {
                throw new RpcError(404, "not_found", "Authentication provider '" + providerId + "' not found");
            }
            JsonObject credentials = c.arg(2) == null ? new JsonObject() : c.arg(2).getAsJsonObject().deepCopy();
            JsonElement digest = credentials.remove("password");
            if (digest != null && !digest.isJsonNull()) {
                credentials.add("passwordHash", digest);
            }
            user.getAsJsonObject("credentials").add(providerId, credentials);
            return null;
        });
        admin(server, "sm.createTeam", (c, data) -> {
            JsonObject team = newSubject(data, c.str(0), "team");
            team.addProperty("name", c.str(1) == null ? c.str(0) : c.str(1));
            team.addProperty("description", c.str(2));
            team.add("meta", new JsonObject());
            team.add("permissions", new JsonArray());
            data.getAsJsonArray("teams").add(team);
            return teamView(team);
        });
        admin(server, "sm.deleteTeam", (c, data) -> {
            JsonObject team = team(data, c.str(0));
            pushPermissionsChanged(c, "team", c.str(0), TaskApi.teamMembers(data, c.str(0)));
            data.getAsJsonArray("teams").remove(team);
            data.getAsJsonArray("users").forEach(u -> u.getAsJsonObject().getAsJsonArray("teams").remove(team.get("id")));
            removeGrants(data, team.get("id").getAsString());
            return null;
        });
        admin(server, "sm.setSubjectMetas", (c, data) -> {
            JsonObject meta = subject(data, c.str(0)).getAsJsonObject("meta");
            for (Map.Entry<String, JsonElement> e : c.arg(1).getAsJsonObject().entrySet()) {
                meta.add(e.getKey(), e.getValue());
            }
            return null;
        });
        admin(server, "sm.getMetaParametersBySubjectType", (c, data) -> {
            JsonArray params = data.getAsJsonObject("metaParameters").getAsJsonArray(c.str(0));
            return params == null ? new JsonArray() : params;
        });
        admin(server, "sm.getObjectPermissionGrants", (c, data) -> grants(data, c.str(1), g -> g.get("objectId").getAsString().equals(c.str(0))));
        admin(server, "sm.getSubjectObjectPermissionGrants", (c, data) -> {
            JsonObject user = AuthApi.findById(data.getAsJsonArray("users"), c.str(0));
            JsonArray subjects = user == null ? new JsonArray() : user.getAsJsonArray("teams").deepCopy();
            subjects.add(c.str(0));
            return grants(data, c.str(1), g -> subjects.contains(g.get("subjectId")));
        });
        admin(server, "sm.setObjectPermissions", (c, data) -> {
            String objectType = c.str(1);
            Map<String, Set<String>> projectUsers = new HashMap<>();
            if ("project".equals(objectType)) {
                c.arg(0).getAsJsonArray().forEach(id -> projectUsers.put(id.getAsString(), TaskApi.projectUsers(data, id.getAsString())));
            }
            JsonArray grants = data.getAsJsonArray("grants");
            for (JsonElement objectId : c.arg(0).getAsJsonArray()) {
                for (JsonElement subjectId : c.arg(2).getAsJsonArray()) {
                    subject(data, subjectId.getAsString());
                    grants.asList().removeIf(g -> g.getAsJsonObject().get("objectType").getAsString().equals(objectType)
                        && g.getAsJsonObject().get("objectId").equals(objectId) && g.getAsJsonObject().get("subjectId").equals(subjectId));
                    if (!c.arg(3).getAsJsonArray().isEmpty()) {
                        JsonObject grant = new JsonObject();
                        grant.addProperty("objectType", objectType);
                        grant.add("objectId", objectId);
                        grant.add("subjectId", subjectId);
                        grant.add("permissions", c.arg(3).getAsJsonArray().deepCopy());
                        grants.add(grant);
                    }
                }
            }
            projectUsers.forEach((projectId, users) -> TaskApi.pushAccessChanges(c.server(), data, projectId, users));
            return null;
        });

        server.rpc("sm.getObjectSettings", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                JsonObject entry = findSettings(c.state().data, session.userId, c, false);
                JsonObject settings = new JsonObject();
                if (entry != null) {
                    JsonArray ids = c.arg(3) == null ? null : c.arg(3).getAsJsonArray();
                    entry.getAsJsonObject("settings").entrySet().forEach(e -> {
                        if (ids == null || ids.isEmpty() || ids.contains(new JsonPrimitive(e.getKey()))) {
                            settings.add(e.getKey(), e.getValue());
                        }
                    });
                }
                JsonObject result = new JsonObject();
                result.addProperty("objectType", c.str(1));
                result.addProperty("objectId", c.str(2));
                result.add("settings", settings);
                return entry == null ? new JsonArray() : List.of(result);
            }
        });
        server.rpc("sm.setObjectSettings", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                JsonObject settings = findSettings(c.state().data, session.userId, c, true).getAsJsonObject("settings");
                for (Map.Entry<String, JsonElement> e : c.arg(3).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonNull()) {
                        settings.remove(e.getKey());
                    } else {
                        settings.add(e.getKey(), e.getValue());
                    }
                }
            }
            pushSettingsChanged(c, session, "cb_object_settings_updated", TeamServer.GSON.toJsonTree(c.arg(3).getAsJsonObject().keySet()));
            return null;
        });
        server.rpc("sm.deleteObjectSettings", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                JsonObject entry = findSettings(c.state().data, session.userId, c, false);
                if (entry != null) {
                    c.arg(3).getAsJsonArray().forEach(id -> entry.getAsJsonObject("settings").remove(id.getAsString()));
                }
            }
            pushSettingsChanged(c, session, "cb_object_settings_deleted", c.arg(3));
            return null;
        });
    }

    private static void pushPermissionsChanged(Call c, String subjectType, String subjectId, Collection<String> userIds) {
        c.server().events().push(TaskApi.event("cb_subject_permissions_updated", "subjectType", subjectType, "subjectId", subjectId),
            null, TaskApi.userSessions(userIds));
    }

    private static void pushSettingsChanged(Call c, Session session, String eventId, JsonElement settingIds) {
        JsonObject event = TaskApi.event(eventId, "projectId", c.str(0), "smObjectType", c.str(1), "objectId", c.str(2));
        event.add("settingIds", settingIds);
        c.server().events().push(event, session.id, s -> s.userId.equals(session.userId));
    }

    interface AdminRpc {
        Object call(Call c, JsonObject data) throws Exception;
    }

    private static void admin(TeamServer server, String method, AdminRpc handler) {
        server.rpc(method, c -> {
            requireAdmin(c);
            synchronized (c.state()) {
                return handler.call(c, c.state().data);
            }
        });
    }

    static Session requireAdmin(Call c) throws RpcError {
        Session session = c.requireSession();
        if (!isAdmin(c.state(), session.userId)) {
            throw new RpcError(403, "access_denied", "Access denied: user '" + session.userId + "' has no 'admin' permission");
        }
        return session;
    }

    static boolean isAdmin(ServerState state, String userId) {
        synchronized (state) {
            JsonObject user = AuthApi.findById(state.data.getAsJsonArray("users"), userId);
            return user != null && AuthApi.userPermissions(state.data, user).contains("admin");
        }
    }

    static JsonObject user(JsonObject data, String userId) throws RpcError {
        JsonObject user = AuthApi.findById(data.getAsJsonArray("users"), userId);
        if (user == null) {
            throw new RpcError(404, "not_found", "User '" + userId + "' not found");
        }
        return user;
    }

    static JsonObject team(JsonObject data, String teamId) throws RpcError {
        JsonObject team = AuthApi.findById(data.getAsJsonArray("teams"), teamId);
        if (team == null) {
            throw new RpcError(404, "not_found", "Team '" + teamId + "' not found");
        }
        return team;
    }

    private static JsonObject userView(JsonObject user) {
        JsonObject view = new JsonObject();
        view.add("userId", user.get("id"));
        view.add("enabled", user.get("enabled"));
        view.add("authRole", user.get("role"));
        view.add("userTeams", user.get("teams").deepCopy());
        view.add("metaParameters", user.get("meta").deepCopy());
        return view;
    }

    private static JsonObject teamView(JsonObject team) {
        JsonObject view = new JsonObject();
        view.add("teamId", team.get("id"));
        view.add("teamName", team.get("name"));
        view.add("description", team.get("description"));
        view.add("metaParameters", team.has("meta") ? team.get("meta").deepCopy() : new JsonObject());
        return view;
    }

    private static JsonObject newSubject(JsonObject data, String id, String type) throws RpcError {
        if (id == null || id.isBlank()) {
            throw new RpcError(400, "invalid_argument", "Empty " + type + " name");
        }
        if (AuthApi.findById(data.getAsJsonArray("users"), id) != null || AuthApi.findById(data.getAsJsonArray("teams"), id) != null) {
            throw new RpcError(409, "already_exists", "Subject '" + id + "' already exists");
        }
        JsonObject subject = new JsonObject();
        subject.addProperty("id", id);
        return subject;
    }

    static JsonObject subject(JsonObject data, String id) throws RpcError {
        JsonObject user = AuthApi.findById(data.getAsJsonArray("users"), id);
        return user != null ? user : team(data, id);
    }

    private static void removeGrants(JsonObject data, String subjectId) {
        data.getAsJsonArray("grants").asList().removeIf(g -> g.getAsJsonObject().get("subjectId").getAsString().equals(subjectId));
    }

    private static JsonArray grants(JsonObject data, String objectType, Predicate<JsonObject> filter) {
        JsonArray result = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("grants")) {
            JsonObject grant = g.getAsJsonObject();
            if (grant.get("objectType").getAsString().equals(objectType) && filter.test(grant)) {
                JsonObject permissions = new JsonObject();
                permissions.add("objectId", grant.get("objectId"));
                permissions.add("permissions", grant.get("permissions").deepCopy());
                JsonObject view = new JsonObject();
                view.add("subjectId", grant.get("subjectId"));
                view.addProperty("subjectType", AuthApi.findById(data.getAsJsonArray("users"), grant.get("subjectId").getAsString()) != null ? "user" : "team");
                view.add("objectPermissions", permissions);
                result.add(view);
            }
        }
        return result;
    }

    private static JsonObject findSettings(JsonObject data, String userId, Call c, boolean create) {
        if (!data.has("objectSettings")) {
            data.add("objectSettings", new JsonArray());
        }
        JsonArray all = data.getAsJsonArray("objectSettings");
        for (JsonElement e : all) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("userId").getAsString().equals(userId) && entry.get("projectId").getAsString().equals(c.str(0))
                && entry.get("objectType").getAsString().equals(c.str(1)) && entry.get("objectId").getAsString().equals(c.str(2))) {
                return entry;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("userId", userId);
        entry.addProperty("projectId", c.str(0));
        entry.addProperty("objectType", c.str(1));
        entry.addProperty("objectId", c.str(2));
        entry.add("settings", new JsonObject());
        all.add(entry);
        return entry;
    }
}
