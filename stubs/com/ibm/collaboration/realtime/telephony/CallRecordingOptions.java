// Stand-in for the host telephony core's recording options: the file, the stream and whether both
// directions are recorded as two streams.
package com.ibm.collaboration.realtime.telephony;

import java.io.OutputStream;

public class CallRecordingOptions {

    private final String fileName;
    private final OutputStream outputStream;
    private final boolean dualStream;

    public CallRecordingOptions( String fileName, OutputStream outputStream, boolean dualStream ) {
        this.fileName = fileName;
        this.outputStream = outputStream;
        this.dualStream = dualStream;
    }

    public String getFileName() {
        return fileName;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public boolean isDualStream() {
        return dualStream;
    }

    @Override
    public String toString() {
        return "CallRecordingOptions[file=" + fileName + " dualStream=" + dualStream + "]";
    }
}
