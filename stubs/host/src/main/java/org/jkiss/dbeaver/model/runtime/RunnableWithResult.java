// Stand-in for the host platform's runnable that returns a value.
package org.jkiss.dbeaver.model.runtime;

public interface RunnableWithResult<RESULT> {

    RESULT runWithResult();
}
