// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): not the real SDK; it
// stands for the phone's GPS. A request is answered on the main thread with Android's last known
// fix (GPS, then network, then passive provider) and its Geocoder address; with no fix yet, the
// request waits (checked each second while the client is started), as a GPS waiting for a fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Returns 0 when the request is accepted (the client is started), 1 otherwise. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = locate();
                if (location == null) {
                    mainHandler.postDelayed(this, 1000);
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return 0;
    }

    private BDLocation locate() {
        Location fix = lastKnownFix();
        if (fix == null) {
            return null;
        }
        double lat = fix.getLatitude();
        double lon = fix.getLongitude();
        Address address = option.isNeedAddress() ? addressOf(lat, lon) : null;
        if (address == null) {
            return new BDLocation(lat, lon, null, null, null, null);
        }
        String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
        return new BDLocation(lat, lon, address.getAdminArea(), city,
                address.getSubLocality(), address.getAddressLine(0));
    }

    private Location lastKnownFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String[] providers = option.isOpenGps()
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission for this provider, or no such provider: try the next one.
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private Address addressOf(double lat, double lon) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
