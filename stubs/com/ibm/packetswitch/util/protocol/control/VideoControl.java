// Stand-in for the packet-switch videoControl command: asks the peer to send or stop its video
// stream and to send a key frame.
package com.ibm.packetswitch.util.protocol.control;

import com.ibm.packetswitch.util.protocol.ControlMessage;

public class VideoControl {

    private final ControlMessage message;

    public VideoControl() {
        this( new ControlMessage( "videoControl" ) );
    }

    public VideoControl( ControlMessage message ) {
        this.message = message;
    }

    public void sendKeyFrame( boolean value ) {
        message.setParameter( "sendKeyFrame", String.valueOf( value ) );
    }

    public void sendVideoStream( boolean value ) {
        message.setParameter( "sendVideoStream", String.valueOf( value ) );
    }

    public boolean getSendKeyFrameValue() {
        return Boolean.parseBoolean( message.getParameter( "sendKeyFrame" ) );
    }

    public boolean isSendingVideoStream() {
        return Boolean.parseBoolean( message.getParameter( "sendVideoStream" ) );
    }

    public String getXMLString() {
        return message.getXMLString();
    }
}
