// Stand-in for the host chat toolkit's server connection: its local address and kind.
package com.lotus.sametime.core.util.connection;

import java.net.InetAddress;

public class Connection {

    private final InetAddress localAddress;
    private final ConnectionInfo connectionInfo;

    public Connection( InetAddress localAddress, ConnectionInfo connectionInfo ) {
        this.localAddress = localAddress;
        this.connectionInfo = connectionInfo;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
