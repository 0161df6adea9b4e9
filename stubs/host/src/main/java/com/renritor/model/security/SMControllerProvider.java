// Stand-in for the maker's holder of a security controller (e.g. the remote workspace).
package com.renritor.model.security;

import org.jkiss.dbeaver.model.security.SMController;

public interface SMControllerProvider {

    SMController getSecurityController();
}
