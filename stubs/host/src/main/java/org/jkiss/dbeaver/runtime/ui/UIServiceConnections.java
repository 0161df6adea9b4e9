// Stand-in for the host platform's UI service of connections: connect, disconnect and the reconnect question.
package org.jkiss.dbeaver.runtime.ui;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;

public class UIServiceConnections {

    public void askToReconnect(@NotNull DBPDataSourceContainer dataSource) {
        UIUtils.asyncExec(() -> {
            if (dataSource.isConnected() && UIUtils.confirmAction(
                "Reconnect",
                "The settings of connection '" + dataSource.getName() + "' were changed on the server. Reconnect now?")
            ) {
                run("Reconnect " + dataSource.getName(), dataSource, true, true);
            }
        });
    }

    public void connect(@NotNull DBPDataSourceContainer dataSource) {
        run("Connect " + dataSource.getName(), dataSource, false, true);
    }

    public void disconnect(@NotNull DBPDataSourceContainer dataSource) {
        run("Disconnect " + dataSource.getName(), dataSource, true, false);
    }

    private static void run(String name, DBPDataSourceContainer dataSource, boolean disconnect, boolean connect) {
        Job job = Job.create(name, monitor -> {
            try {
                if (disconnect) {
                    dataSource.disconnect(new VoidProgressMonitor());
                }
                if (connect) {
                    dataSource.connect(new VoidProgressMonitor());
                }
            } catch (DBException e) {
                UIUtils.asyncExec(() -> DBWorkbench.getPlatformUI().showError(name, "Can't connect to '" + dataSource.getName() + "'", e));
            }
            return Status.OK_STATUS;
        });
        job.setUser(true);
        job.schedule();
    }
}
