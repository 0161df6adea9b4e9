// Stand-in for the maker's workbench advisor over the host's one.
package com.renritor.application;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.ui.app.standalone.ApplicationWorkbenchAdvisor;

public class ApplicationWorkbenchAdvisorPro extends ApplicationWorkbenchAdvisor {

    public ApplicationWorkbenchAdvisorPro(@NotNull DBPApplication application) {
        super(application);
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisorPro(this, configurer);
    }
}
