// Stand-in for the host chat toolkit's base community component: its connection handler.
package com.lotus.sametime.community;

import com.lotus.sametime.community.kernel.connhandler.ConnectionHandler;

public class STBase implements CommunityService {

    private final ConnectionHandler connectionHandler;

    public STBase( ConnectionHandler connectionHandler ) {
        this.connectionHandler = connectionHandler;
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }
}
