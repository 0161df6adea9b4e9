// Stand-in for the host platform's types of objects that permissions and settings refer to.
package org.jkiss.dbeaver.model.auth;

public enum SMObjectType {
    project,
    datasource
}
