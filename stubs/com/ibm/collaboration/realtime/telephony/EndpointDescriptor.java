// Stand-in for the host telephony core's endpoint descriptor: an address URI and whether it is a
// computer (rather than a phone).
package com.ibm.collaboration.realtime.telephony;

public class EndpointDescriptor {

    private final boolean computer;
    private final String addressUri;

    public EndpointDescriptor( boolean computer, String addressUri ) {
        this.computer = computer;
        this.addressUri = addressUri;
    }

    public boolean isComputer() {
        return computer;
    }

    public String getAddressUri() {
        return addressUri;
    }
}
