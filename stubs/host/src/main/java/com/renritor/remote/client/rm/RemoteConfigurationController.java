// Stand-in for the maker's configuration controller that keeps the files on the Team server, cached locally.
package com.renritor.remote.client.rm;

import com.renritor.remote.client.AbstractRemoteClient;

import java.nio.file.Path;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.core.LocalConfigurationController;
import org.jkiss.dbeaver.model.DBConfigurationController;

public class RemoteConfigurationController extends AbstractRemoteClient implements DBConfigurationController {

    private static final Log log = Log.getLog(RemoteConfigurationController.class);

    private final LocalConfigurationController cache;

    public RemoteConfigurationController(@NotNull RMClientConfiguration configuration, @NotNull Path cachePath) {
        super(configuration.getApiUrl(), configuration.getCredentialsProvider());
        this.cache = new LocalConfigurationController(cachePath);
    }

    @Nullable
    @Override
    public String loadConfigurationFile(@NotNull String filePath) throws DBException {
        String data;
        try {
            data = call("conf.loadConfigurationFile", String.class, filePath);
        } catch (DBException e) {
            log.warn("Cannot read configuration file '" + filePath + "' from the server, using the cached copy", e);
            return cache.loadConfigurationFile(filePath);
        }
        if (data != null) {
            cache.saveConfigurationFile(filePath, data);
        }
        return data;
    }

    @Override
    public void saveConfigurationFile(@NotNull String filePath, @NotNull String data) throws DBException {
        call("conf.saveConfigurationFile", Void.class, filePath, data);
        cache.saveConfigurationFile(filePath, data);
    }
}
