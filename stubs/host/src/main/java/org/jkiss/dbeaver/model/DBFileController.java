// Stand-in for the host platform's keeper of data files.
package org.jkiss.dbeaver.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public interface DBFileController {

    @Nullable
    byte[] loadFileData(@NotNull String fileType, @NotNull String filePath) throws DBException;

    void saveFileData(@NotNull String fileType, @NotNull String filePath, @NotNull byte[] fileData) throws DBException;
}
