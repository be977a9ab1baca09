// Stand-in for the video engine's factory.
package com.ibm.collaboration.realtime.multimedia.video.gips;

public class GIPSVideoFactory {

    private static final GIPSVideoFactory INSTANCE = new GIPSVideoFactory();

    public static GIPSVideoFactory getGipsVideo() {
        return INSTANCE;
    }

    public String getVersion() {
        return "stand-in";
    }
}
