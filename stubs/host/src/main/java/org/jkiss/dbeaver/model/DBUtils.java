// Stand-in for the host platform's model helpers.
package org.jkiss.dbeaver.model;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public class DBUtils {

    public static <T> T getAdapter(Class<T> adapter, Object object) {
        if (object == null) {
            return null;
        }
        if (adapter.isInstance(object)) {
            return adapter.cast(object);
        }
        if (object instanceof DBPAdaptable adaptable) {
            T result = adaptable.getAdapter(adapter);
            if (result != null) {
                return result;
            }
        }
        if (object instanceof IAdaptable adaptable) {
            T result = adaptable.getAdapter(adapter);
            if (result != null) {
                return result;
            }
        }
        return Platform.isRunning() ? Platform.getAdapterManager().getAdapter(object, adapter) : null;
    }
}
