// Stand-in for the host telephony core's video resolution bean.
package com.ibm.collaboration.realtime.telephony.internal.device;

public class VideoResolution {

    private String description;
    private int width;
    private int height;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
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
}
