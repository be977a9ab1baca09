// Stand-in for the host conference provider's call participant: its properties by name.
package com.ibm.collaboration.realtime.telephony.tcspi;

import java.util.Properties;

public class Participant extends Properties {

    private static final long serialVersionUID = 1L;
}
