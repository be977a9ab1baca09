// Stand-in for the host chat toolkit's connection description: the connection type.
package com.lotus.sametime.core.util.connection;

public class ConnectionInfo {

    private final int connectionType;

    public ConnectionInfo( int connectionType ) {
        this.connectionType = connectionType;
    }

    public int getConnectionType() {
        return connectionType;
    }
}
