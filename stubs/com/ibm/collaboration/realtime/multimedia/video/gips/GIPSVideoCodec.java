// Stand-in for the video engine's video codec: a plain table of the engine's codecs (encoding, resolution, size, rates, level) with its lookups.
package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GIPSVideoCodec implements Cloneable {

    private static final Object[][] CODECS = {
            // encoding, description, width, height, frame rate, max bit rate, bit rate, level
            { "H264", "VGA", 640, 480, 30, 768, 512, 30 }, { "H264", "CIF", 352, 288, 30, 384, 256, 20 }, { "H264", "QCIF", 176, 144, 15, 128, 96, 11 },
            { "H263", "CIF", 352, 288, 30, 384, 256, 0 }, { "H263", "QCIF", 176, 144, 15, 128, 96, 0 } };

    private final String mime;
    private final String description;
    private int width;
    private int height;
    private final int frameRate;
    private final int maxBitRate;
    private final int bitRate;
    private int level;
    private int payloadType = -1;
    private int packetizationMode;
    private String configurationParameters;

    private GIPSVideoCodec( Object[] row ) {
        mime = (String)row[0];
        description = (String)row[1];
        width = (Integer)row[2];
        height = (Integer)row[3];
        frameRate = (Integer)row[4];
        maxBitRate = (Integer)row[5];
        bitRate = (Integer)row[6];
        level = (Integer)row[7];
    }

    public static List getGIPSVideoCodecs( String encoding, String resolution, int maxBitRate, int frameRate, int level ) {
        List<GIPSVideoCodec> list = new ArrayList<GIPSVideoCodec>();
        for ( Object[] row : CODECS ) {
            GIPSVideoCodec codec = new GIPSVideoCodec( row );
            if ( codec.mime.equalsIgnoreCase( encoding ) && ( resolution == null || codec.description.equalsIgnoreCase( resolution ) )
                    && ( maxBitRate == -1 || codec.maxBitRate <= maxBitRate ) && ( frameRate == -1 || codec.frameRate >= frameRate ) && ( level == -1 || codec.level <= level ) ) {
                list.add( codec );
            }
        }
        return list;
    }

    public static List getGIPSVideoCodecs( String encoding, int width, int height, int bitRate, int frameRate ) {
        List<GIPSVideoCodec> list = new ArrayList<GIPSVideoCodec>();
        for ( Object[] row : CODECS ) {
            GIPSVideoCodec codec = new GIPSVideoCodec( row );
            if ( codec.mime.equalsIgnoreCase( encoding ) && codec.width == width && codec.height == height && ( bitRate == -1 || codec.maxBitRate <= bitRate )
                    && ( frameRate == -1 || codec.frameRate >= frameRate ) ) {
                list.add( codec );
            }
        }
        return list;
    }

    public static List getGIPSVideoCodecs( String codecIds ) {
        List<String> ids = Arrays.asList( codecIds.toUpperCase().split( " " ) );
        List<GIPSVideoCodec> list = new ArrayList<GIPSVideoCodec>();
        for ( Object[] row : CODECS ) {
            if ( ids.contains( row[0] ) ) {
                list.add( new GIPSVideoCodec( row ) );
            }
        }
        return list;
    }

    public static GIPSVideoCodec getClone( GIPSVideoCodec codec ) throws CloneNotSupportedException {
        return (GIPSVideoCodec)codec.clone();
    }

    public String getRtpPayloadMime() {
        return mime;
    }

    public String getDescription() {
        return description;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth( int width ) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight( int height ) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getMaxBitRate() {
        return maxBitRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel( int level ) {
        this.level = level;
    }

    public Object getCodecSpecificParameter() {
        return null;
    }

    public void setRtpPayloadType( int payloadType ) {
        this.payloadType = payloadType;
    }

    public void setPacketizationMode( int packetizationMode ) {
        this.packetizationMode = packetizationMode;
    }

    public void setConfigurationParameters( String configurationParameters ) {
        this.configurationParameters = configurationParameters;
    }

    @Override
    public String toString() {
        return mime + " " + description + " " + width + "x" + height + "@" + frameRate + " max=" + maxBitRate + " level=" + level + " pt=" + payloadType;
    }
}
