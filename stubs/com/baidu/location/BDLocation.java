// Stand-in for the Baidu location SDK class com.baidu.location.BDLocation (not served): a located
// city and its coordinates. A location with no city is the SDK's "no location" answer.
package com.baidu.location;

public class BDLocation {
    private final String city;
    private final double latitude;
    private final double longitude;

    /**
     * A location can only be built inside this package here, while the SDK's BDLocation has a
     * public no-argument constructor and setters such as setLatitude.
     */
    BDLocation(String city, double latitude, double longitude) {
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
