// Stand-in for the host telephony core's service error event: a call event with an error code and
// a severity.
package com.ibm.collaboration.realtime.telephony.event;

public class ServiceErrorEvent extends CallEvent {

    private String errorCode;
    private String severity;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode( String errorCode ) {
        this.errorCode = errorCode;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity( String severity ) {
        this.severity = severity;
    }

    @Override
    public String toString() {
        return super.toString() + "[errorCode=" + errorCode + " severity=" + severity + "]";
    }
}
