// Stand-in for the host platform's network handler types; the host knows one, an SSH tunnel.
package org.jkiss.dbeaver.model.net;

import java.util.List;

import org.jkiss.code.Nullable;

public record DBWHandlerDescriptor(String getId, String getLabel, String getImplClassName) {

    public static final DBWHandlerDescriptor SSH_TUNNEL =
        new DBWHandlerDescriptor("ssh_tunnel", "SSH Tunnel", "org.jkiss.dbeaver.model.net.ssh.SSHTunnelImpl");

    /**
     * Only the SSH tunnel is listed, so find gives null for other handler ids, unlike DBeaver,
     * which registers more handlers from plugins.
     */
    public static final List<DBWHandlerDescriptor> ALL = List.of(SSH_TUNNEL);

    @Nullable
    public static DBWHandlerDescriptor find(String id) {
        return ALL.stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }
}
