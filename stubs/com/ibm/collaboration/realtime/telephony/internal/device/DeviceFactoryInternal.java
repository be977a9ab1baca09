// Stand-in for the host telephony core's device factory: makes video resolution beans.
package com.ibm.collaboration.realtime.telephony.internal.device;

public class DeviceFactoryInternal {

    private static final DeviceFactoryInternal INSTANCE = new DeviceFactoryInternal();

    public static DeviceFactoryInternal getInstanceInternal() {
        return INSTANCE;
    }

    public VideoResolution createVideoResolution() {
        return new VideoResolution();
    }
}
