// Stand-in for the voice engine's recording stream: hands the recorded bytes on to the target stream.
package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

import java.io.IOException;
import java.io.OutputStream;

public class GIPSOutputStream extends OutputStream {

    private final OutputStream target;

    public GIPSOutputStream( OutputStream target, GIPSChannel channel ) {
        this.target = target;
    }

    @Override
    public void write( int b ) throws IOException {
        target.write( b );
    }
}
