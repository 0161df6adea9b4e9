// Stand-in for the maker's file controller that keeps data files on the Team server.
package com.renritor.remote.client.rm;

import com.renritor.remote.client.AbstractRemoteClient;

import java.util.Base64;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBFileController;

public class RemoteFileController extends AbstractRemoteClient implements DBFileController {

    public RemoteFileController(@NotNull RMClientConfiguration configuration) {
        super(configuration.getApiUrl(), configuration.getCredentialsProvider());
    }

    @Nullable
    @Override
    public byte[] loadFileData(@NotNull String fileType, @NotNull String filePath) throws DBException {
        String data = call("conf.loadFileData", String.class, fileType, filePath);
        return data == null ? null : Base64.getDecoder().decode(data);
    }

    @Override
    public void saveFileData(@NotNull String fileType, @NotNull String filePath, @NotNull byte[] fileData) throws DBException {
        call("conf.saveFileData", Void.class, fileType, filePath, Base64.getEncoder().encodeToString(fileData));
    }
}
