// Stand-in for the host platform's in-memory target of a registry's serialized configuration.
package org.jkiss.dbeaver.registry;

import org.jkiss.code.NotNull;

public class DataSourceConfigurationManagerBuffer {

    private byte[] data = new byte[0];

    @NotNull
    public byte[] getData() {
        return data;
    }

    public void setData(@NotNull byte[] data) {
        this.data = data;
    }
}
