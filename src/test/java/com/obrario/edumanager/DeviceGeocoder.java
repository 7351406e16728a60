/*
 * A Robolectric shadow of Geocoder: isPresent always reports true, and reverse lookups ignore the
 * coordinates and maxResults, building a fresh list from the single static address.
 */
package com.obrario.edumanager;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder: answers every lookup with the address the phone was given (gps). */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Shared by every shadow instance; while it is null, lookups return an empty list rather than
     * null.
     */
    static Address address;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> list = new ArrayList<Address>();
        if (address != null) {
            list.add(address);
        }
        return list;
    }
}
