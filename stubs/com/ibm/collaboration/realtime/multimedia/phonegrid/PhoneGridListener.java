// Stand-in for the phone-grid client's call observer: conference invitations, telephony invitations and errors.
package com.ibm.collaboration.realtime.multimedia.phonegrid;

import com.ibm.collaboration.realtime.multimedia.phonegrid.telephony.TelephonyInvite;

public interface PhoneGridListener {

    public void conferenceCallIncoming( CallInvite invite );

    public void error( int errorCode, String errorMessage, int severity );

    public TelephonyInvite telephonyInviteIncoming( String ani, String dnis, String orig, String term, String lcn, int subsrate, String guuid, int ipdn,
            String receiveMediaIP, String sendMediaIP, String duuid, String media );
}
