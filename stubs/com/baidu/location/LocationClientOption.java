// Stand-in for the Baidu location SDK class com.baidu.location.LocationClientOption (not served).
// The options only shape how the SDK locates; the stand-in reports the location it was given
// whatever they are.
package com.baidu.location;

public class LocationClientOption {
    String addrType;
    boolean openGps;
    String coorType;
    int scanSpan;

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
