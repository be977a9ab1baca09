// Stand-in for the video engine's selected video properties; none are loaded in the stand-in.
package com.ibm.collaboration.realtime.multimedia.video.gips;

public class VideoProperties {

    private static VideoProperties properties = null;

    private int maxMBPS;
    private int profileIDC;
    private int profileIOP;
    private int packetizationMode;

    public static VideoProperties getVideoProperties() {
        return properties;
    }

    public int getSelectedMaxMBPS() {
        return maxMBPS;
    }

    public int getSelectedProfileIDC() {
        return profileIDC;
    }

    public int getSelectedProfileIOP() {
        return profileIOP;
    }

    public int getSelectedPacketizationMode() {
        return packetizationMode;
    }
}
