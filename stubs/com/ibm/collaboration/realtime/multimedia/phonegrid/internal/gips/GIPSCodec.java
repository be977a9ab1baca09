// Stand-in for the voice engine's audio codec: a plain table of the engine's codecs (name, payload type, clock rate).
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

public class GIPSCodec {

    public static final GIPSCodec WAV_PCMU = new GIPSCodec( "WAV_PCMU", 0, 8000 );
    public static final GIPSCodec WAV_RAW = new GIPSCodec( "WAV_RAW", -1, 16000 );

    private static final GIPSCodec[] CODECS = { new GIPSCodec( "ISAC", 103, 16000 ), new GIPSCodec( "iLBC", 102, 8000 ), new GIPSCodec( "G7221", 121, 16000 ),
            new GIPSCodec( "PCMU", 0, 8000 ), new GIPSCodec( "PCMA", 8, 8000 ) };

    private final String name;
    private final int clockRate;
    private int payloadType;
    private int rate = -1;

    private GIPSCodec( String name, int payloadType, int clockRate ) {
        this.name = name;
        this.payloadType = payloadType;
        this.clockRate = clockRate;
    }

    public static GIPSCodec getCodec( String name ) {
        for ( GIPSCodec codec : CODECS ) {
            if ( codec.name.equalsIgnoreCase( name ) ) {
                return codec;
            }
        }
        return null;
    }

    public static GIPSCodec getClone( GIPSCodec codec ) {
        GIPSCodec clone = new GIPSCodec( codec.name, codec.payloadType, codec.clockRate );
        clone.rate = codec.rate;
        return clone;
    }

    public String getName() {
        return name;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType( int payloadType ) {
        this.payloadType = payloadType;
    }

    public int getRate() {
        return rate;
    }

    public void setRate( int rate ) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        return name + "/" + clockRate + " pt=" + payloadType + " rate=" + rate;
    }
}
