// Stand-in for the host platform's shell helpers: opens a URL or file with the system's browser command.
package org.jkiss.dbeaver.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

public class ShellUtils {

    private static final Log log = Log.getLog(ShellUtils.class);

    public static final String PROP_BROWSER_COMMAND = "stubs.browser.command";

    public static boolean launchProgram(String path) {
        List<String> command = new ArrayList<>(Arrays.asList(getBrowserCommand().trim().split("\\s+")));
        command.add(path);
        try {
            new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return true;
        } catch (Exception e) {
            log.error("Can't run " + command, e);
            return false;
        }
    }

    private static String getBrowserCommand() {
        String command = System.getProperty(PROP_BROWSER_COMMAND);
        if (CommonUtils.isEmptyTrimmed(command)) {
            command = System.getenv("STUBS_BROWSER_COMMAND");
        }
        if (!CommonUtils.isEmptyTrimmed(command)) {
            return command;
        }
        if (RuntimeUtils.isWindows()) {
            return "rundll32 url.dll,FileProtocolHandler";
        }
        return RuntimeUtils.isMacOS() ? "open" : "xdg-open";
    }
}
