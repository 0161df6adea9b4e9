// Stand-in for the host platform's security subject: a user or a team with meta parameters.
package org.jkiss.dbeaver.model.security.user;

import org.jkiss.dbeaver.model.DBPObject;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SMSubject implements DBPObject {

    protected Map<String, String> metaParameters = new LinkedHashMap<>();

    public abstract String getSubjectId();

    public abstract String getName();

    public Map<String, String> getMetaParameters() {
        if (metaParameters == null) {
            metaParameters = new LinkedHashMap<>();
        }
        return metaParameters;
    }

    public void setMetaParameter(String name, String value) {
        getMetaParameters().put(name, value);
    }

    @Override
    public String toString() {
        return getName();
    }
}
