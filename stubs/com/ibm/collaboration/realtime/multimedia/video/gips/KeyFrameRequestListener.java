// Stand-in for the video engine's key-frame request callback.
package com.ibm.collaboration.realtime.multimedia.video.gips;

public interface KeyFrameRequestListener {

    public void keyFrameRequestReceived( KeyFrameRequest request );
}
