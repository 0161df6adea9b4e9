// Stand-in for the host platform's settings of one object stored on the server for the user.
package org.jkiss.dbeaver.model.security;

import org.jkiss.dbeaver.model.auth.SMObjectType;

import java.util.Map;

public record SMObjectSettings(SMObjectType objectType, String objectId, Map<String, String> settings) {
}
