// Stand-in for the packet-switch protocol message of the host's media stack.
package com.ibm.packetswitch.util.protocol;

public abstract class PacketSwitchProtocolMessage {

    /** The message type of a control message. */
    public static final int CONTROL_MESSAGE = 3;

    public abstract int getMessageType();
}
