// Team server stand-in: the task manager ("tm.*": the projects' tasks, their runs and run logs) and the helpers of the event pushes.
package teamserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class TaskApi {

    static void register(TeamServer server) {
        server.rpc("tm.loadTaskConfiguration", c -> {
            synchronized (c.state()) {
                JsonArray tasks = new JsonArray();
                for (JsonElement task : projectTasks(c, c.str(0))) {
                    JsonObject definition = task.getAsJsonObject().deepCopy();
                    definition.remove("runs");
                    tasks.add(definition);
                }
                return tasks.toString();
            }
        });
        server.rpc("tm.saveTaskConfiguration", c -> {
            synchronized (c.state()) {
                JsonArray tasks = projectTasks(c, c.str(0));
                JsonArray saved = JsonParser.parseString(c.str(1)).getAsJsonArray();
                for (JsonElement task : saved) {
                    JsonObject old = AuthApi.findById(tasks, task.getAsJsonObject().get("id").getAsString());
                    task.getAsJsonObject().add("runs", old != null && old.has("runs") ? old.get("runs") : new JsonArray());
                }
                tasks.asList().clear();
                tasks.addAll(saved);
                return null;
            }
        });
        server.rpc("tm.getAllTaskRuns", c -> {
            synchronized (c.state()) {
                JsonArray tasks = projectTasks(c, c.str(0));
                if (c.arg(1) != null) {
                    return runs(task(tasks, c.str(1)));
                }
                JsonArray result = new JsonArray();
                for (JsonElement task : tasks) {
                    JsonObject taskRuns = new JsonObject();
                    taskRuns.add("taskId", task.getAsJsonObject().get("id"));
                    taskRuns.add("runs", runs(task.getAsJsonObject()));
                    result.add(taskRuns);
                }
                return result;
            }
        });
        server.rpc("tm.readTaskRunLogs", c -> {
            synchronized (c.state()) {
                JsonObject run = AuthApi.findById(task(projectTasks(c, c.str(0)), c.str(1)).getAsJsonArray("runs"), c.str(2));
                if (run == null) {
                    throw new RpcError(404, "not_found", "Run '" + c.str(2) + "' of task '" + c.str(1) + "' not found");
                }
                return run.has("log") && !run.get("log").isJsonNull() ? run.get("log").getAsString() : "";
            }
        });
        // A finished run reported to the server, as its scheduler does; the sessions of the project are told.
        server.rpc("tm.addTaskRun", c -> {
            String projectId = c.str(0);
            synchronized (c.state()) {
                JsonObject task = task(projectTasks(c, projectId), c.str(1));
                JsonObject run = c.arg(2) == null ? new JsonObject() : c.arg(2).getAsJsonObject().deepCopy();
                if (!run.has("id")) {
                    run.addProperty("id", UUID.randomUUID().toString());
                }
                if (!run.has("startTime")) {
                    run.addProperty("startTime", Instant.now().toString());
                }
                if (!task.has("runs")) {
                    task.add("runs", new JsonArray());
                }
                task.getAsJsonArray("runs").add(run);
            }
            c.server().events().push(event("cb_task_finished", "projectId", projectId, "taskId", c.str(1)), null, projectSessions(c.state(), projectId));
            return null;
        });
    }

    static JsonObject event(String id, String... fields) {
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            event.addProperty(fields[i], fields[i + 1]);
        }
        return event;
    }

    static Predicate<Session> userSessions(Collection<String> userIds) {
        Set<String> users = new HashSet<>(userIds);
        return session -> users.contains(session.userId);
    }

    static Predicate<Session> projectSessions(ServerState state, String projectId) {
        return session -> {
            synchronized (state) {
                return canAccess(state.data, session.userId, projectId);
            }
        };
    }

    static Set<String> teamMembers(JsonObject data, String teamId) {
        return users(data, u -> u.getAsJsonArray("teams").contains(new JsonPrimitive(teamId)));
    }

    static Set<String> projectUsers(JsonObject data, String projectId) {
        return users(data, u -> canAccess(data, u.get("id").getAsString(), projectId));
    }

    private static Set<String> users(JsonObject data, Predicate<JsonObject> filter) {
        Set<String> users = new LinkedHashSet<>();
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (filter.test(user.getAsJsonObject())) {
                users.add(user.getAsJsonObject().get("id").getAsString());
            }
        }
        return users;
    }

    static void pushAccessChanges(TeamServer server, JsonObject data, String projectId, Set<String> usersBefore) {
        Set<String> usersAfter = projectUsers(data, projectId);
        Set<String> gained = new HashSet<>(usersAfter);
        gained.removeAll(usersBefore);
        Set<String> lost = new HashSet<>(usersBefore);
        lost.removeAll(usersAfter);
        if (!gained.isEmpty()) {
            server.events().push(event("cb_rm_project_added", "projectId", projectId), null, userSessions(gained));
        }
        if (!lost.isEmpty()) {
            server.events().push(event("cb_rm_project_removed", "projectId", projectId), null, userSessions(lost));
        }
    }

    static boolean canAccess(JsonObject data, String userId, String projectId) {
        JsonObject project = AuthApi.findById(data.getAsJsonArray("projects"), projectId);
        JsonObject user = AuthApi.findById(data.getAsJsonArray("users"), userId);
        if (project == null || user == null) {
            return false;
        }
        if (project.has("owner")) {
            return userId.equals(project.get("owner").getAsString());
        }
        return AuthApi.userPermissions(data, user).contains("admin") || granted(data, userId, projectId, null);
    }

    static boolean granted(JsonObject data, String userId, String projectId, String permission) {
        JsonArray subjects = AuthApi.findById(data.getAsJsonArray("users"), userId).getAsJsonArray("teams").deepCopy();
        subjects.add(userId);
        for (JsonElement grant : data.getAsJsonArray("grants")) {
            JsonObject g = grant.getAsJsonObject();
            if ("project".equals(g.get("objectType").getAsString()) && projectId.equals(g.get("objectId").getAsString())
                && subjects.contains(g.get("subjectId")) && (permission == null || g.getAsJsonArray("permissions").contains(new JsonPrimitive(permission)))) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray projectTasks(Call c, String projectId) throws RpcError {
        JsonObject project = RmApi.project(c, projectId, null);
        if (!project.has("tasks")) {
            project.add("tasks", new JsonArray());
        }
        return project.getAsJsonArray("tasks");
    }

    private static JsonObject task(JsonArray tasks, String taskId) throws RpcError {
        JsonObject task = AuthApi.findById(tasks, taskId);
        if (task == null) {
            throw new RpcError(404, "not_found", "Task '" + taskId + "' not found");
        }
        return task;
    }

    private static JsonArray runs(JsonObject task) {
        JsonArray runs = new JsonArray();
        if (task.has("runs")) {
            for (JsonElement run : task.getAsJsonArray("runs")) {
                JsonObject view = run.getAsJsonObject().deepCopy();
                view.remove("log");
                runs.add(view);
            }
        }
        return runs;
    }
}
