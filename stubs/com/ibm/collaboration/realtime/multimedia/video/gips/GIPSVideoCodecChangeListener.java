// Stand-in for the video engine's send codec change callback.
package com.ibm.collaboration.realtime.multimedia.video.gips;

public interface GIPSVideoCodecChangeListener {

    public void sendVideoCodecChanged( GIPSVideoCodec codec );
}
