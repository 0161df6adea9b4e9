// Stand-in for the host platform's secret controller of local projects: secrets of a project in its metadata folder.
package org.jkiss.dbeaver.model.impl.app;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalSecretController implements DBSSecretController {

    public static final LocalSecretController INSTANCE = new LocalSecretController();
    public static final String CREDENTIALS_FILE = "credentials-config.json";

    private static final String PROJECT_PREFIX = "projects/";

    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    private LocalSecretController() {
    }

    @Nullable
    @Override
    public synchronized String getPrivateSecretValue(@NotNull String secretId) throws DBException {
        Path file = getProjectFile(secretId);
        if (file == null) {
            return secrets.get(secretId);
        }
        JsonObject values = readFile(file);
        String key = secretId.substring(secretId.indexOf('/', PROJECT_PREFIX.length()) + 1);
        return values.has(key) ? values.get(key).getAsString() : null;
    }

    @Override
    public synchronized void setPrivateSecretValue(@NotNull String secretId, @Nullable String secretValue) throws DBException {
        Path file = getProjectFile(secretId);
        if (file == null) {
            if (secretValue == null) {
                secrets.remove(secretId);
            } else {
                secrets.put(secretId, secretValue);
            }
            return;
        }
        JsonObject values = readFile(file);
        String key = secretId.substring(secretId.indexOf('/', PROJECT_PREFIX.length()) + 1);
        values.remove(key);
        if (secretValue != null) {
            values.addProperty(key, secretValue);
        }
        writeFile(file, values);
    }

    @Override
    public synchronized void deleteObjectSecrets(@NotNull DBSSecretObject secretObject) throws DBException {
        String objectId = secretObject.getSecretObjectId();
        secrets.keySet().removeIf(id -> id.equals(objectId) || id.startsWith(objectId + "/"));
        Path file = getProjectFile(objectId);
        if (file != null) {
            String prefix = objectId.substring(objectId.indexOf('/', PROJECT_PREFIX.length()) + 1);
            JsonObject values = readFile(file);
            values.keySet().removeIf(key -> key.equals(prefix) || key.startsWith(prefix + "/"));
            writeFile(file, values);
        }
    }

    @Nullable
    private static Path getProjectFile(@NotNull String secretId) {
        int divPos = secretId.indexOf('/', PROJECT_PREFIX.length());
        if (!secretId.startsWith(PROJECT_PREFIX) || divPos < 0) {
            return null;
        }
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProjectById(secretId.substring(PROJECT_PREFIX.length(), divPos));
        return project == null ? null : project.getMetadataFolder(false).resolve(CREDENTIALS_FILE);
    }

    @NotNull
    private static JsonObject readFile(@NotNull Path file) throws DBException {
        try {
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw new DBException("Error reading secrets from " + file, e);
        }
    }

    private static void writeFile(@NotNull Path file, @NotNull JsonObject values) throws DBException {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, values.toString());
        } catch (IOException e) {
            throw new DBException("Error saving secrets to " + file, e);
        }
    }
}
