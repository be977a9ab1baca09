// Stand-in for the phone-grid client's telephony invitation: the status of the answer to it
// (1 accepted; 0 busy, 2 timed out, 3 not acceptable, 5 cancelled).
package com.ibm.collaboration.realtime.multimedia.phonegrid.telephony;

public class TelephonyInvite {

    private volatile int status;

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "TelephonyInvite[status=" + status + "]";
    }
}
