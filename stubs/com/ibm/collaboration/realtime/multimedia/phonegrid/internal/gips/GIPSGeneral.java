// Stand-in for the voice engine's global entry points.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

public class GIPSGeneral {

    public static String getVersion() {
        return "stand-in";
    }

    public static void destroy() {
    }
}
