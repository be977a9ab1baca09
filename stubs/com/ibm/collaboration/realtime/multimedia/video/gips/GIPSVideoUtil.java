// Stand-in for the video engine's start/stop/send/pause helpers: records the request on the channel.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import org.eclipse.swt.widgets.Canvas;

public class GIPSVideoUtil {

    public static void startVideo( GIPSVideoChannel channel, String sendHost, Canvas remoteCanvas, Canvas localCanvas, GIPSVideoCodec sendCodec, GIPSVideoCodec receiveCodec,
            int sendPort, int receiveWidth, int receiveHeight, byte[] parameterSet, int profile, int constraints, int frameCropWidth, int frameCropHeight,
            GIPSVideoCodecChangeListener listener, boolean incoming ) {
        channel.setStarted( true );
    }

    public static void stopVideo( GIPSVideoChannel channel ) {
        if ( channel != null ) {
            channel.setStarted( false );
        }
    }

    public static void sendVideo( GIPSVideoChannel channel, boolean pause ) {
        channel.setSending( !pause );
    }

    public static void pauseVideo( GIPSVideoChannel channel, boolean pause ) {
        channel.setPaused( pause );
    }
}
