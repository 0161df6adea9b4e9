// Stand-in for the host platform's background load service.
package org.jkiss.dbeaver.model.runtime.load;

import java.lang.reflect.InvocationTargetException;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractLoadService<RESULT> {

    private final String serviceName;

    protected AbstractLoadService(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public abstract RESULT evaluate(DBRProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    public Object getFamily() {
        return this;
    }
}
