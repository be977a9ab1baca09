// Stand-in for the host telephony core's per-call audio/video device controller (only passed on).
package com.ibm.collaboration.realtime.telephony.internal.device;

public interface AudioVideoDeviceController {
}
