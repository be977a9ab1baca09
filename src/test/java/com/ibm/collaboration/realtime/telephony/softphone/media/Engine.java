/*
 * Reaches from a media manager, by call id, to the session it holds and to that session's audio
 * and video channels. The manager is cast to AbstractMediaManager, and each stream is looked up by
 * its URI string and cast to the GIPS channel type.
 */
package com.ibm.collaboration.realtime.telephony.softphone.media;

import com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips.GIPSChannel;
import com.ibm.collaboration.realtime.multimedia.video.gips.GIPSVideoChannel;

/**
 * The engine channels a media manager set up for a call.
 */
public class Engine {

    public static MediaSession session( Object mediaManager, String callId ) {
        return ( (AbstractMediaManager)mediaManager ).getSession( callId );
    }

    public static GIPSChannel audio( Object mediaManager, String callId ) {
        MediaSession session = session( mediaManager, callId );
        return (GIPSChannel)session.getMediaStream( session.getAudioURI().toString() );
    }

    public static GIPSVideoChannel video( Object mediaManager, String callId ) {
        MediaSession session = session( mediaManager, callId );
        // Video is optional, so a session with no video URI gives null instead of a stream lookup.
        return session.getVideoURI() != null ? (GIPSVideoChannel)session.getMediaStream( session.getVideoURI().toString() ) : null;
    }
}
