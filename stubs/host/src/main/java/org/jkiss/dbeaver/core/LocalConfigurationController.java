// Stand-in for the host platform's configuration controller over a local folder.
package org.jkiss.dbeaver.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBConfigurationController;

public class LocalConfigurationController implements DBConfigurationController {

    private final Path folder;

    public LocalConfigurationController(@NotNull Path folder) {
        this.folder = folder;
    }

    @NotNull
    protected Path resolve(@NotNull String filePath) throws DBException {
        Path file = folder.resolve(filePath).normalize();
        if (!file.startsWith(folder.normalize())) {
            throw new DBException("Configuration file '" + filePath + "' is outside of " + folder);
        }
        return file;
    }

    @Nullable
    @Override
    public String loadConfigurationFile(@NotNull String filePath) throws DBException {
        Path file = resolve(filePath);
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new DBException("Error reading configuration file " + file, e);
        }
    }

    @Override
    public void saveConfigurationFile(@NotNull String filePath, @NotNull String data) throws DBException {
        Path file = resolve(filePath);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DBException("Error writing configuration file " + file, e);
        }
    }
}
