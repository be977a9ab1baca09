// Stand-in for the packet-switch control message: a named command with its boolean parameters,
// printed and parsed as <command param="value" .../>.
package com.ibm.packetswitch.util.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlMessage extends PacketSwitchProtocolMessage {

    private final String commandName;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public ControlMessage( String commandName ) {
        this.commandName = commandName;
    }

    @Override
    public int getMessageType() {
        return CONTROL_MESSAGE;
    }

    public String getControlCommandName() {
        return commandName;
    }

    public String getParameter( String name ) {
        return parameters.get( name );
    }

    public void setParameter( String name, String value ) {
        parameters.put( name, value );
    }

    public String getXMLString() {
        StringBuilder sb = new StringBuilder( "<" ).append( commandName );
        for ( Map.Entry<String, String> e : parameters.entrySet() ) {
            sb.append( ' ' ).append( e.getKey() ).append( "=\"" ).append( e.getValue() ).append( '"' );
        }
        return sb.append( "/>" ).toString();
    }
}
