// Stand-in for the maker's workbench window advisor over the host's one.
package com.renritor.application;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.ui.app.standalone.ApplicationWorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisorPro extends ApplicationWorkbenchWindowAdvisor {

    public ApplicationWorkbenchWindowAdvisorPro(@NotNull ApplicationWorkbenchAdvisorPro workbenchAdvisor, @NotNull IWorkbenchWindowConfigurer configurer) {
        super(workbenchAdvisor, configurer);
    }
}
