// Team server stand-in: the resource manager ("rm.*"): projects, their resources, resource properties and data sources.
package teamserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class RmApi {

    static void register(TeamServer server) {
        server.rpc("rm.listAccessibleProjects", c -> {
            String userId = c.requireSession().userId;
            synchronized (c.state()) {
                JsonArray result = new JsonArray();
                for (JsonElement project : c.state().data.getAsJsonArray("projects")) {
                    String projectId = project.getAsJsonObject().get("id").getAsString();
                    if (TaskApi.canAccess(c.state().data, userId, projectId)) {
                        result.add(projectView(project.getAsJsonObject()));
                    }
                }
                return result;
            }
        });
        server.rpc("rm.getProject", c -> {
            synchronized (c.state()) {
                return projectView(project(c, c.str(0), null));
            }
        });
        server.rpc("rm.createProject", c -> {
            Session session = AdminApi.requireAdmin(c);
            String name = c.str(0);
            if (name == null || name.isBlank()) {
                throw new RpcError(400, "invalid", "Project name is empty");
            }
            JsonObject project = new JsonObject();
            synchronized (c.state()) {
                for (JsonElement p : c.state().data.getAsJsonArray("projects")) {
                    JsonObject existing = p.getAsJsonObject();
                    if (existing.get("id").getAsString().equals("s_" + name) || (!existing.has("owner") && existing.get("name").getAsString().equalsIgnoreCase(name))) {
                        throw new RpcError(409, "exists", "Project '" + name + "' already exists");
                    }
                }
                project.addProperty("id", "s_" + name);
                project.addProperty("name", name);
                project.addProperty("description", c.str(1));
                project.addProperty("type", "SHARED");
                c.state().data.getAsJsonArray("projects").add(project);
            }
            push(c, session, TaskApi.event("cb_rm_project_added", "projectId", project.get("id").getAsString()));
            return projectView(project);
        });

        server.rpc("rm.updateProject", c -> {
            Session session = AdminApi.requireAdmin(c);
            JsonObject view;
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), null);
                if (c.str(1) != null && !c.str(1).isBlank()) {
                    project.addProperty("name", c.str(1));
                }
                if (c.arg(2) != null) {
                    project.addProperty("description", c.str(2));
                }
                view = projectView(project);
            }
            JsonObject event = TaskApi.event("cb_rm_project_updated", "projectId", c.str(0));
            event.add("projectInfo", view);
            push(c, session, event);
            return view;
        });

        server.rpc("rm.listResources", c -> {
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), null);
                String folder = c.str(1) == null ? "" : normalize(c.str(1));
                JsonObject properties = section(project, "resourceProperties");
                JsonArray result = new JsonArray();
                allResources(project).forEach((path, isFolder) -> {
                    if (folder.isEmpty() || path.equals(folder) || path.startsWith(folder + "/")) {
                        JsonObject resource = new JsonObject();
                        resource.addProperty("path", path);
                        resource.addProperty("folder", isFolder);
                        resource.add("properties", properties.has(path) ? properties.get(path).deepCopy() : null);
                        result.add(resource);
                    }
                });
                return result;
            }
        });
        server.rpc("rm.getResourceContents", c -> {
            synchronized (c.state()) {
                JsonElement contents = resources(project(c, c.str(0), null)).get(normalize(c.str(1)));
                if (contents == null || contents.isJsonNull()) {
                    throw new RpcError(404, "not_found", "Resource '" + c.str(1) + "' is not a file");
                }
                return contents.getAsString();
            }
        });
        server.rpc("rm.createResource", c -> {
            String path = normalize(c.str(1));
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), "project-resource-edit");
                if (allResources(project).containsKey(path)) {
                    throw new RpcError(409, "exists", "Resource '" + path + "' already exists");
                }
                resources(project).add(path, c.bool(2) ? JsonNull.INSTANCE : new JsonPrimitive(""));
            }
            pushResource(c, "cb_rm_resource_created", path);
            return path;
        });
        server.rpc("rm.setResourceContents", c -> {
            String path = normalize(c.str(1));
            boolean created;
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), "project-resource-edit");
                Boolean isFolder = allResources(project).get(path);
                if (Boolean.TRUE.equals(isFolder) || (isFolder != null && !c.bool(3))) {
                    throw new RpcError(409, "exists", "Resource '" + path + "' already exists");
                }
                created = isFolder == null;
                resources(project).addProperty(path, c.str(2) == null ? "" : c.str(2));
            }
            pushResource(c, created ? "cb_rm_resource_created" : "cb_rm_resource_updated", path);
            return path;
        });
        server.rpc("rm.deleteResource", c -> {
            String path = normalize(c.str(1));
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), "project-resource-edit");
                List<String> removed = subtree(project, path);
                if (removed.isEmpty()) {
                    throw new RpcError(404, "not_found", "Resource '" + path + "' not found");
                }
                if (removed.size() > 1 && !c.bool(2)) {
                    throw new RpcError(409, "not_empty", "Folder '" + path + "' is not empty");
                }
                for (String p : removed) {
                    resources(project).remove(p);
                    section(project, "resourceProperties").remove(p);
                }
            }
            pushResource(c, "cb_rm_resource_deleted", path);
            return null;
        });
        server.rpc("rm.moveResource", c -> {
            String oldPath = normalize(c.str(1));
            String newPath = normalize(c.str(2));
            synchronized (c.state()) {
                JsonObject project = project(c, c.str(0), "project-resource-edit");
                if (allResources(project).containsKey(newPath)) {
                    throw new RpcError(409, "exists", "Resource '" + newPath + "' already exists");
                }
                List<String> moved = subtree(project, oldPath);
                if (moved.isEmpty()) {
                    throw new RpcError(404, "not_found", "Resource '" + oldPath + "' not found");
                }
                JsonObject resources = resources(project);
                JsonObject properties = section(project, "resourceProperties");
                for (String p : moved) {
                    String target = newPath + p.substring(oldPath.length());
                    JsonElement value = resources.remove(p);
                    resources.add(target, value == null ? JsonNull.INSTANCE : value);
                    JsonElement props = properties.remove(p);
                    if (props != null) {
                        properties.add(target, props);
                    }
                }
            }
            pushResource(c, "cb_rm_resource_deleted", oldPath);
            pushResource(c, "cb_rm_resource_created", newPath);
            return newPath;
        });
        server.rpc("rm.setResourceProperty", c -> {
            String path = normalize(c.str(1));
            synchronized (c.state()) {
                JsonObject properties = section(project(c, c.str(0), "project-resource-edit"), "resourceProperties");
                JsonObject props = properties.has(path) ? properties.getAsJsonObject(path) : new JsonObject();
                props.remove(c.str(2));
                if (c.arg(3) != null) {
                    props.add(c.str(2), c.arg(3));
                }
                if (props.size() == 0) {
                    properties.remove(path);
                } else {
                    properties.add(path, props);
                }
            }
            return path;
        });

        server.rpc("rm.getProjectsDataSources", c -> {
            synchronized (c.state()) {
                JsonObject dataSources = section(project(c, c.str(0), null), "dataSources");
                JsonObject result = new JsonObject();
                result.add("folders", section(dataSources, "folders").deepCopy());
                JsonObject connections = new JsonObject();
                List<String> ids = ids(c.arg(1));
                section(dataSources, "connections").entrySet().forEach(e -> {
                    if (ids == null || ids.contains(e.getKey())) {
                        connections.add(e.getKey(), e.getValue().deepCopy());
                    }
                });
                result.add("connections", connections);
                if (dataSources.has("network-profiles")) {
                    result.add("network-profiles", dataSources.get("network-profiles").deepCopy());
                }
                return result.toString();
            }
        });
        server.rpc("rm.createProjectDataSources", c -> saveDataSources(c));
        server.rpc("rm.updateProjectDataSources", c -> {
            saveDataSources(c);
            return true;
        });
        server.rpc("rm.deleteProjectDataSources", c -> {
            List<String> deleted = new ArrayList<>();
            synchronized (c.state()) {
                JsonObject connections = section(section(project(c, c.str(0), "project-datasource-edit"), "dataSources"), "connections");
                for (String id : ids(c.arg(1))) {
                    if (connections.remove(id) != null) {
                        deleted.add(id);
                    }
                }
            }
            pushDataSources(c, "cb_datasource_deleted", deleted);
            return null;
        });

        server.rpc("rm.getAppConfiguration", c -> {
            c.requireSession();
            synchronized (c.state()) {
                JsonObject data = c.state().data;
                JsonObject result = new JsonObject();
                result.add("defaultTeamId", data.get("defaultTeamId"));
                result.add("productConfiguration", data.has("productConfiguration") ? data.get("productConfiguration").deepCopy() : new JsonObject());
                return result;
            }
        });
    }

    private static Object saveDataSources(Call c) throws RpcError {
        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        boolean foldersChanged;
        JsonObject config = JsonParser.parseString(c.str(1)).getAsJsonObject();
        List<String> ids = ids(c.arg(2));
        synchronized (c.state()) {
            JsonObject dataSources = section(project(c, c.str(0), "project-datasource-edit"), "dataSources");
            JsonObject connections = section(dataSources, "connections");
            if (config.has("connections")) {
                for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("connections").entrySet()) {
                    if (ids == null || ids.contains(entry.getKey())) {
                        (connections.has(entry.getKey()) ? updated : created).add(entry.getKey());
                        connections.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            JsonObject folders = section(dataSources, "folders");
            JsonObject newFolders = folders.deepCopy();
            if (config.has("folders")) {
                config.getAsJsonObject("folders").entrySet().forEach(e -> newFolders.add(e.getKey(), e.getValue()));
            }
            foldersChanged = !newFolders.equals(folders);
            dataSources.add("folders", newFolders);
        }
        pushDataSources(c, "cb_datasource_created", created);
        pushDataSources(c, "cb_datasource_updated", updated);
        if (foldersChanged) {
            JsonObject event = TaskApi.event("cb_datasource_folder_changed", "projectId", c.str(0));
            event.add("nodePaths", new JsonArray());
            push(c, c.session(), event);
        }
        return null;
    }

    static JsonObject project(Call c, String projectId, String editPermission) throws RpcError {
        Session session = c.requireSession();
        JsonObject data = c.state().data;
        JsonObject project = AuthApi.findById(data.getAsJsonArray("projects"), projectId);
        if (project == null || !TaskApi.canAccess(data, session.userId, projectId)) {
            throw new RpcError(404, "not_found", "Project '" + projectId + "' not found");
        }
        if (editPermission != null && !project.has("owner") && !AdminApi.isAdmin(c.state(), session.userId)
            && !TaskApi.granted(data, session.userId, projectId, editPermission)) {
            throw new RpcError(403, "access_denied", "Access denied: no '" + editPermission + "' permission in project '" + projectId + "'");
        }
        return project;
    }

    private static JsonObject projectView(JsonObject project) {
        JsonObject view = new JsonObject();
        for (String key : new String[] {"id", "name", "description", "type", "owner"}) {
            if (project.has(key)) {
                view.add(key, project.get(key));
            }
        }
        return view;
    }

    static JsonObject section(JsonObject parent, String name) {
        if (!parent.has(name) || !parent.get(name).isJsonObject()) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    private static JsonObject resources(JsonObject project) {
        return section(project, "resources");
    }

    private static Map<String, Boolean> allResources(JsonObject project) {
        Map<String, Boolean> result = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : resources(project).entrySet()) {
            String path = entry.getKey();
            result.put(path, entry.getValue().isJsonNull());
            for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
                result.put(path.substring(0, i), true);
            }
        }
        return result;
    }

    private static List<String> subtree(JsonObject project, String path) {
        List<String> result = new ArrayList<>();
        for (String p : allResources(project).keySet()) {
            if (p.equals(path) || p.startsWith(path + "/")) {
                result.add(p);
            }
        }
        return result;
    }

    private static String normalize(String path) throws RpcError {
        String result = path == null ? "" : path.replace('\\', '/').replaceAll("^/+|/+$", "");
        if (result.isEmpty() || result.contains("..")) {
            throw new RpcError(400, "invalid", "Invalid resource path '" + path + "'");
        }
        return result;
    }

    private static List<String> ids(JsonElement array) {
        if (array == null || !array.isJsonArray()) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        array.getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private static void pushResource(Call c, String eventId, String path) {
        push(c, c.session(), TaskApi.event(eventId, "projectId", c.str(0), "resourcePath", path));
    }

    private static void pushDataSources(Call c, String eventId, List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        JsonObject event = TaskApi.event(eventId, "projectId", c.str(0), "property", "CONFIGURATION");
        event.add("dataSourceIds", TeamServer.GSON.toJsonTree(ids));
        push(c, c.session(), event);
    }

    private static void push(Call c, Session session, JsonObject event) {
        c.server().events().push(event, session == null ? null : session.id, TaskApi.projectSessions(c.state(), event.get("projectId").getAsString()));
    }
}
