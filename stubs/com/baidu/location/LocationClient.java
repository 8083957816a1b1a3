// Stand-in for the Baidu location SDK class com.baidu.location.LocationClient (not served). There
// is no positioning: it reports the location a run gives it through the stand-in's own static
// setLocation(city, latitude, longitude). start() and requestLocation() deliver one report to the
// registered listeners on the main looper; stop() drops a report not yet delivered. With no
// location given, the report is a BDLocation without a city (the SDK's "no location" answer).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static volatile BDLocation givenLocation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started;
    private boolean pending;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            pending = false;
            if (!started) {
                return;
            }
            BDLocation location = givenLocation != null ? givenLocation : new BDLocation(null, 0, 0);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    /** Stand-in hook: the location this run reports; a null city means no location. */
    public static void setLocation(String city, double latitude, double longitude) {
        givenLocation = city == null ? null : new BDLocation(city, latitude, longitude);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The scan span is ignored too, so a span of 1000 ms or more gives no repeated reports here,
     * while the SDK then keeps locating at that interval.
     */
    public void setLocOption(LocationClientOption option) {
        // the options only shape the SDK's own positioning
    }

    public void start() {
        started = true;
        schedule();
    }

    /** Returns 0 when a report is on its way, 1 when the client is not started (as the SDK does). */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        schedule();
        return 0;
    }

    public void stop() {
        started = false;
        pending = false;
        handler.removeCallbacks(deliver);
    }

    private void schedule() {
        if (!pending) {
            pending = true;
            handler.post(deliver);
        }
    }
}
