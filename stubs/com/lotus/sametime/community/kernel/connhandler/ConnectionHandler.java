// Stand-in for the host chat toolkit's connection handler: the server connection.
package com.lotus.sametime.community.kernel.connhandler;

import com.lotus.sametime.core.util.connection.Connection;

public class ConnectionHandler {

    private final Connection connection;

    public ConnectionHandler( Connection connection ) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
