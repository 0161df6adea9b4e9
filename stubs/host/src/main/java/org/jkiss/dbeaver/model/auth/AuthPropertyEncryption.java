// Stand-in for the host platform's encryption of auth properties sent to the server.
package org.jkiss.dbeaver.model.auth;

import org.jkiss.utils.SecurityUtils;

public enum AuthPropertyEncryption {
    none {
        @Override
        public String encrypt(String salt, String value) {
            return value;
        }
    },
    hash {
        @Override
        public String encrypt(String salt, String value) {
            return SecurityUtils.makeDigest(salt + value);
        }
    };

    public abstract String encrypt(String salt, String value);
}
