package com.velvira.framework.utils;

import android.location.Address;
import android.location.Location;

import java.util.Comparator;

/**
 * Comparator for sorting a list of addresses by distance to a point on earth, specified by
 * its latitude and longitude
 */
public class DistanceComparator implements Comparator<Address> {

	private double lat;
	private double lon;
	
	public DistanceComparator(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	@Override
	public int compare(Address object1, Address object2) {
		// distanceBetween writes the distance in metres into index 0 and bearings into the rest.
		// Closer addresses sort first.
		float[] results1 = new float[3];
		Location.distanceBetween(lat, lon, object1.getLatitude(), object1.getLongitude(), results1);
		float[] results2 = new float[3];
		Location.distanceBetween(lat, lon, object2.getLatitude(), object2.getLongitude(), results2);
		return Float.compare(results1[0], results2[0]);
	}

}
