// Stand-in for the host telephony core's call listener.
package com.ibm.collaboration.realtime.telephony;

import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public interface CallListener {

    void processCallEvent( CallEvent event ) throws TelephonyServiceException;
}
