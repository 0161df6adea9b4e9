/*
 * Tests a team task's run history and its timeout cancellation. One test runs a long H2 query with
 * a limit of 0.3 so the local run is cancelled. It then checks that the history lists server runs
 * before the local one, that the local runs.json holds only local runs, and that a run added to
 * the server's state appears after a refresh. The other test checks cancelJobIfNeeded over a grid
 * of limits and elapsed times.
 */
package com.renritor.team.workspace.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renritor.team.TestServer;
import com.renritor.team.workspace.TeamProjectImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.task.DBTTaskRun;
import org.jkiss.dbeaver.registry.task.TaskRunJob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamTaskTest {

    @TempDir
    Path dir;

    @Test
    void runHistoryMergesServerRunsAndATimedOutLocalRun() throws Exception {
        try (TestServer server = TestServer.start()) {
            var workspace = server.workspace(dir, "admin", "admin");
            var project = new TeamProjectImpl(workspace, workspace.getResourceController().getProject("s_shared"));
            TeamTaskImpl task = (TeamTaskImpl) project.getTaskManager().getTaskById("orders-report");
            Map<String, Object> properties = task.getProperties();
            // A cross join of two 30000-row ranges counts 900 million rows, long enough to pass
            // the 0.3 limit.
            properties.put("script", "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 30000) A, SYSTEM_RANGE(1, 30000) B");
            properties.put("maxExecutionTime", 0.3);
            task.setProperties(properties);
            // join waits until the run, cancelled by the limit, has ended.
            project.getTaskManager().runTask(task).join();

            List<DBTTaskRun> runs = task.getRunStatistics();
            assertEquals(List.of("server-run-1", "server-run-2"), runs.subList(0, 2).stream().map(DBTTaskRun::getId).toList());
            DBTTaskRun local = runs.get(2);
            assertTrue(local.getErrorMessage().startsWith("Cancelled"));
            assertTrue(new String(task.getRunLogInputStream(runs.get(0)).readAllBytes()).contains("started on the server"));
            String statistics = Files.readString(project.getMetadataFolder(false).resolve("task-stats/orders-report/runs.json"));
            // The local statistics file keeps the local run's id and no server run ids.
            assertTrue(statistics.contains(local.getId()) && !statistics.contains("server-run"));

            // The server's state is locked while the test edits it, because the server reads the
            // same state.
            synchronized (server.server.state()) {
                server.server.state().data.getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("tasks").get(0)
                    .getAsJsonObject().getAsJsonArray("runs").add(JsonParser.parseString("{id: 'server-run-3', startTime: '2025-01-12'}"));
            }
            task.refreshRunStatistics();
            // After the refresh the new server run is at index 2, ahead of the local run, so
            // server runs come first in the merged list.
            assertEquals("server-run-3", task.getRunStatistics().get(2).getId());
        }
    }

    @Test
    void cancelsOnlyPastAPositiveMaximum() {
        TeamTaskManagerImpl manager = new TeamTaskManagerImpl(null, null);
        // Four cases: with a limit of 30, 30 seconds keeps the job and 31 cancels it; with a limit
        // of 0, neither elapsed time cancels.
        for (double max : new double[]{30, 0}) {
            for (long elapsed : new long[]{30, 31}) {
                TeamTaskImpl task = new TeamTaskImpl(null, null, "t", "t", null, null, null, null, manager);
                task.setProperties(Map.of("maxExecutionTime", max));
                boolean[] cancelled = {false};
                // The job reports a fixed elapsed time and records a timeout cancel instead of
                // performing one.
                manager.cancelJobIfNeeded(new TaskRunJob(task) {
                    @Override
                    public Duration getElapsedTime() {
                        return Duration.ofSeconds(elapsed);
                    }

                    @Override
                    public void cancelByTimeout() {
                        cancelled[0] = true;
                    }
                });
                assertEquals(max > 0 && elapsed > max, cancelled[0], max + "/" + elapsed);
            }
        }
    }
}
