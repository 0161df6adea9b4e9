// Team server stand-in: configuration files, data files and user preferences ("conf.*").
package teamserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class ConfApi {

    static void register(TeamServer server) {
        server.rpc("conf.loadConfigurationFile", c -> get(c, "userConfigurations", c.requireSession().userId, c.str(0)));
        server.rpc("conf.saveConfigurationFile", c -> put(c, "userConfigurations", c.requireSession().userId, c.str(0), c.arg(1)));
        server.rpc("conf.loadFileData", c -> get(c, "files", require(c, 0), c.str(1)));
        server.rpc("conf.saveFileData", c -> put(c, "files", require(c, 0), c.str(1), c.arg(2)));
        server.rpc("conf.getUserPreferences", c -> {
            String userId = c.requireSession().userId;
            synchronized (c.state()) {
                JsonObject preferences = RmApi.section(c.state().data, "userPreferences").getAsJsonObject(userId);
                return preferences == null ? new JsonObject() : preferences.deepCopy();
            }
        });
        server.rpc("conf.setUserPreferences", c -> {
            String userId = c.requireSession().userId;
            JsonObject preferences = new JsonObject();
            JsonElement values = c.arg(0);
            if (values != null) {
                for (Map.Entry<String, JsonElement> entry : values.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonNull()) {
                        preferences.addProperty(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            synchronized (c.state()) {
                RmApi.section(c.state().data, "userPreferences").add(userId, preferences);
            }
            return null;
        });
    }

    private static String require(Call c, int index) throws RpcError {
        c.requireSession();
        String value = c.str(index);
        if (value == null || value.isEmpty()) {
            throw new RpcError(400, "invalid_argument", "Argument " + index + " is empty");
        }
        return value;
    }

    private static JsonElement get(Call c, String sectionName, String owner, String path) throws RpcError {
        if (path == null || path.isEmpty()) {
            throw new RpcError(400, "invalid_argument", "File path is empty");
        }
        synchronized (c.state()) {
            JsonObject files = RmApi.section(c.state().data, sectionName).getAsJsonObject(owner);
            return files == null ? null : files.get(path);
        }
    }

    private static Object put(Call c, String sectionName, String owner, String path, JsonElement value) throws RpcError {
        if (path == null || path.isEmpty()) {
            throw new RpcError(400, "invalid_argument", "File path is empty");
        }
        synchronized (c.state()) {
            JsonObject files = RmApi.section(RmApi.section(c.state().data, sectionName), owner);
            if (value == null || value.isJsonNull()) {
                files.remove(path);
            } else {
                files.add(path, value);
            }
        }
        return null;
    }
}
