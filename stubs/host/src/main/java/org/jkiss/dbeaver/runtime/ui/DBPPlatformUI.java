// Stand-in for the host platform's user interface facade.
package org.jkiss.dbeaver.runtime.ui;

import org.jkiss.code.Nullable;

public interface DBPPlatformUI {

    void showError(@Nullable String title, @Nullable String message, @Nullable Throwable error);

    void showError(@Nullable String title, @Nullable String message);

    void showMessageBox(@Nullable String title, @Nullable String message, boolean error);

    void showWarningMessageBox(@Nullable String title, @Nullable String message);
}
