// Stand-in for the packet-switch protocol factory: parses a control message from its XML.
package com.ibm.packetswitch.util.protocol;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class PacketSwitchProtocolFactory {

    /**
     * Returns the control message held by the XML, or null when it is not well-formed.
     */
    public static PacketSwitchProtocolMessage parseMessage( String xml ) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
            ControlMessage message = new ControlMessage( root.getTagName() );
            NamedNodeMap attributes = root.getAttributes();
            for ( int i = 0; i < attributes.getLength(); i++ ) {
                message.setParameter( attributes.item( i ).getNodeName(), attributes.item( i ).getNodeValue() );
            }
            return message;
        } catch ( Exception e ) {
            return null;
        }
    }
}
