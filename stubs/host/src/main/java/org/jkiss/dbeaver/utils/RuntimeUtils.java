// Stand-in for the host platform's runtime helpers.
package org.jkiss.dbeaver.utils;

import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.model.DBUtils;

public class RuntimeUtils {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static <T> T getObjectAdapter(Object object, Class<T> adapterType) {
        return DBUtils.getAdapter(adapterType, object);
    }

    public static String getSystemPropertyIgnoreCase(String name) {
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return String.valueOf(entry.getValue());
            }
        }
        return null;
    }

    public static String getSystemEnvIgnoreCase(String name) {
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
