// Team server stand-in: secrets of users and teams (connection credentials), by secret id.
package teamserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecretApi {

    private static final Pattern DATA_SOURCE_SECRET = Pattern.compile("projects/([^/]+)/datasources/([^/]+)(/.*)?");

    static void register(TeamServer server) {
        server.rpc("secret.getPrivateSecretValue", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                return value(c.state().data, session.userId, c.str(0));
            }
        });
        server.rpc("secret.setPrivateSecretValue", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                setValue(c.state().data, session.userId, c.str(0), c.str(1));
            }
            pushSecretChanged(c, c.str(0), List.of(session.userId));
            return null;
        });
        server.rpc("secret.getSharedSecretValue", c -> {
            Session session = c.requireSession();
            synchronized (c.state()) {
                for (JsonElement teamId : AdminApi.user(c.state().data, session.userId).getAsJsonArray("teams")) {
                    String value = value(c.state().data, teamId.getAsString(), c.str(0));
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            }
        });
        server.rpc("secret.getSubjectSecretValue", c -> {
            requireSubject(c, c.str(0));
            synchronized (c.state()) {
                return value(c.state().data, c.str(0), c.str(1));
            }
        });
        server.rpc("secret.setSubjectSecretValue", c -> {
            requireSubject(c, c.str(0));
            Collection<String> users;
            synchronized (c.state()) {
                setValue(c.state().data, c.str(0), c.str(1), c.str(2));
                users = AuthApi.findById(c.state().data.getAsJsonArray("users"), c.str(0)) != null
                    ? List.of(c.str(0)) : TaskApi.teamMembers(c.state().data, c.str(0));
            }
            pushSecretChanged(c, c.str(1), users);
            return null;
        });
        server.rpc("secret.deleteSubjectSecrets", c -> {
            requireSubject(c, c.str(0));
            synchronized (c.state()) {
                RmApi.section(c.state().data, "secrets").remove(c.str(0));
            }
            return null;
        });
        server.rpc("secret.deleteObjectSecrets", c -> {
            Session session = c.requireSession();
            String objectId = c.str(0);
            synchronized (c.state()) {
                JsonObject userSecrets = RmApi.section(c.state().data, "secrets").getAsJsonObject(session.userId);
                if (userSecrets != null && objectId != null) {
                    userSecrets.keySet().removeIf(id -> id.equals(objectId) || id.startsWith(objectId + "/"));
                }
            }
            pushSecretChanged(c, objectId, List.of(session.userId));
            return null;
        });
    }

    private static void pushSecretChanged(Call c, String secretId, Collection<String> userIds) {
        Matcher matcher = DATA_SOURCE_SECRET.matcher(secretId == null ? "" : secretId);
        if (matcher.matches()) {
            c.server().events().push(TaskApi.event("cb_user_secret_updated", "projectId", matcher.group(1), "dataSourceId", matcher.group(2)),
                c.session().id, TaskApi.userSessions(userIds));
        }
    }

    private static void requireSubject(Call c, String subjectId) throws RpcError {
        Session session = c.requireSession();
        if (!session.userId.equals(subjectId)) {
            AdminApi.requireAdmin(c);
        }
        synchronized (c.state()) {
            AdminApi.subject(c.state().data, subjectId);
        }
    }

    private static String value(JsonObject data, String subjectId, String secretId) {
        JsonObject subjectSecrets = RmApi.section(data, "secrets").getAsJsonObject(subjectId);
        JsonElement value = subjectSecrets == null || secretId == null ? null : subjectSecrets.get(secretId);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void setValue(JsonObject data, String subjectId, String secretId, String secretValue) throws RpcError {
        if (secretId == null) {
            throw new RpcError(400, "invalid_argument", "Empty secret id");
        }
        JsonObject subjectSecrets = RmApi.section(RmApi.section(data, "secrets"), subjectId);
        if (secretValue == null) {
            subjectSecrets.remove(secretId);
        } else {
            subjectSecrets.addProperty(secretId, secretValue);
        }
    }
}
