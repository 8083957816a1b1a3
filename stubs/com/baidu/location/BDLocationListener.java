// Stand-in for the Baidu location SDK interface com.baidu.location.BDLocationListener (not served).
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
