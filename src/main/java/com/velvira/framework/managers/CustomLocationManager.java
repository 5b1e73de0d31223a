package com.velvira.framework.managers;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All state is static, so every caller shares one LocationManager, one listener and one weakly
 * held context. Each call with a non-null listener replaces the previous one.
 */
public class CustomLocationManager {
	
	/**
	 * Class used for retrieving location information such as user's location and address suggestions.
	 */
	
	public interface NewLocationFoundListener {
		/**
		 * Called synchronously on the caller's thread from retrieveLastLocation, and on the main
		 * looper from update callbacks. The argument can be null when no provider has a last-known
		 * fix.
		 */
		public void onNewLocationFound(Location loc);
	}

	
	private static LocationManager locManager_;
	
	/**
	 * Values sent in msg.what by the geocoding methods. SERVICE_UNAVAILABLE is sent only after an
	 * IOException.
	 */
	public static final int CUSTOM_LOCATION_RETRIEVING_FAILED = 0;
	public static final int CUSTOM_LOCATION_RETRIEVING_SUCCES = 1;
	public static final int CUSTOM_LOCATION_SERVICE_UNAVAILABLE = 2;
	
	public static final String locationPointKey = "locationPoint";
	public static final String addressesKey = "addresses";
	public static final String locationNameKey = "locationName";
	
	private static Location bestLocationSoFar;	
	private static Criteria lowCriteria;
	private static Criteria highCriteria;
	private static NewLocationFoundListener currentListener;
	private static WeakReference<Context> currentContext;
	private static String bestProvider;
	
	/**
	 * Age limit in milliseconds for last-known fixes to count as fresh.
	 */
	public static long minInterval = 60000;
	/**
	 * Compared with Location.getAccuracy(), so it acts as an accuracy threshold in meters, not a
	 * distance.
	 */
	public static long minDistance = 50;
	
	
	public static void retrieveLastLocation(Context ctx, NewLocationFoundListener newLocationListener){
		currentContext = new WeakReference<Context>(ctx);
		// A null listener keeps the one stored by an earlier call, which lets the update listeners
		// pass currentListener back in.
		if (newLocationListener != null){
			currentListener = newLocationListener;
		}
		
		
		float bestAccuracy = Float.MAX_VALUE;
	    long bestTime = Long.MAX_VALUE;
	    // Fixes taken before this moment count as stale. With minInterval 60000 that is one minute
	    // before now.
	    long minimumTime = System.currentTimeMillis() - minInterval;
	    
	    if (locManager_ == null){
	    	loadLocationManager(ctx);
	    }
	    
	    List<String> matchingProviders = locManager_.getAllProviders();
	    for (String provider: matchingProviders) {
	      Location location = locManager_.getLastKnownLocation(provider);
	      if (location != null) {
	        float accuracy = location.getAccuracy();
	        long time = location.getTime();
	
	        // A fresh fix replaces the pick only if it is more accurate. Example: with minInterval
	        // 60000, a fix taken 30 s ago at 20 m beats one taken 10 s ago at 40 m.
	        if ((time > minimumTime && accuracy < bestAccuracy)) {
	          bestLocationSoFar = location;
	          bestAccuracy = accuracy;
	          bestTime = time;
	        }
	        else if (bestAccuracy == Float.MAX_VALUE && (bestTime == Long.MAX_VALUE || time > bestTime)){
	          bestLocationSoFar = location;
	          bestTime = time;
	        }
	      }
	    }
	    
	    // With no last-known fix at all, bestTime stays Long.MAX_VALUE and the listener is still
	    // called, with whatever bestLocationSoFar held before, possibly null.
	    if ((bestTime > minimumTime || bestAccuracy < minDistance) && currentListener!=null){
	    	currentListener.onNewLocationFound(bestLocationSoFar);
	    }
	    
	    String provider = locManager_.getBestProvider(lowCriteria, true);
	    
	    if (provider != null && currentContext.get() != null){
			// Zero time and distance ask for every update, and singeUpdateListener unregisters
			// itself on the first one. Callbacks run on the main looper of the stored context.
			locManager_.requestLocationUpdates(provider, 0, 0, CustomLocationManager.singeUpdateListener,
					currentContext.get().getMainLooper());
	    }
	}
	
	
	protected static LocationListener singeUpdateListener = new LocationListener() {
		
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			
			if (locManager_ != null && location != null){
				
				// Removing the listener first makes it one-shot. If the fine provider is not
				// enabled, the call below registers it again on the coarse provider.
				locManager_.removeUpdates(singeUpdateListener);
				
				retrieveLastLocation(currentContext.get(), currentListener);
				
				// Not restricted to enabled providers, so bestProvider names the fine, high-power
				// provider even while it is off. The enable and disable callbacks compare against
				// it.
				bestProvider = locManager_.getBestProvider(highCriteria, false);
				String bestAvailable = locManager_.getBestProvider(highCriteria, true);
				
				// Switch to the high accuracy provider only when it is currently enabled
				if (bestProvider != null && bestProvider.equals(bestAvailable) && currentContext.get() != null){
					// The retrieveLastLocation call above has just registered this listener again
					// on the coarse provider. It is removed here so that only the fine-provider
					// listener stays active.
					locManager_.removeUpdates(singeUpdateListener);
					locManager_.requestLocationUpdates(bestProvider, 0, 0, bestInactiveLocationProviderListener,
							currentContext.get().getMainLooper());
				}
					
				
				
				if (currentListener != null){
					currentListener.onNewLocationFound(location);
				}
				
			}
		}
	};
	
	protected static LocationListener bestInactiveLocationProviderListener = new LocationListener() {
		
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			// A null bestProvider never matches. Re-running retrieveLastLocation restarts with a
			// coarse request.
			if (provider.equalsIgnoreCase(bestProvider)){
				retrieveLastLocation(currentContext.get(), currentListener);
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equalsIgnoreCase(bestProvider)){
				
				locManager_.removeUpdates(bestInactiveLocationProviderListener);
				
				// Falls back to the best enabled coarse provider so updates keep coming while the
				// fine one is off.
				String lowerProvider = locManager_.getBestProvider(lowCriteria, true);
				
				if (lowerProvider != null && currentContext.get() != null){
					locManager_.requestLocationUpdates(lowerProvider, 0, 0, CustomLocationManager.singeUpdateListener,
							currentContext.get().getMainLooper());
			    }
			}
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if (currentListener != null){
				currentListener.onNewLocationFound(location);
			}
		}
	};
	
	public static boolean checkGPS(Context context){
		if (locManager_ == null){
			loadLocationManager(context);
		}
		return locManager_.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	
	public static boolean checkLocationServices(Context context){
		if (locManager_ == null){
			loadLocationManager(context);
		}
		return locManager_.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ;
	}
	
	
	public static Location getBestLocationSoFar(Context ctx){
		retrieveLastLocation(ctx, currentListener);
		// Returns the pick from last-known fixes. The update request started by
		// retrieveLastLocation is asynchronous and is not awaited.
		return bestLocationSoFar;
	}
	
	/**
	 * Needs locManager_ to be loaded by an earlier call. Removes both listeners, so no further
	 * onNewLocationFound comes from updates.
	 */
	public static void cancel(){
		locManager_.removeUpdates(singeUpdateListener);
		locManager_.removeUpdates(bestInactiveLocationProviderListener);
	}
	
	/**
	 * Only called while locManager_ is null, so the manager and criteria come from the first
	 * context passed in.
	 */
	private static void loadLocationManager(Context context){
		locManager_ = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lowCriteria = new Criteria();
		lowCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		highCriteria = new Criteria();
		highCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		highCriteria.setPowerRequirement(Criteria.POWER_HIGH);
	}
	
	
	/**
	 * Method used for retrieving a list of addresses suggestions from a given location.
	 * @param loc - The Location from which you want it's address to be retrieved.
	 * @param context - The context used for initializing Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getParcelable(CustomLocationManager.locationPointKey) will return the {@link Location}'s object passed as parameter</li>
	 * </ul>
	 * @param appLocale - The locale for which the method will return the results, if available.
	 */
	
	public static void getAddressFromLocation(final Location loc, final Context context,
			final Handler handler, final Locale appLocale){
		Thread thread = new Thread(){
            
            @Override
            public void run() {
                Geocoder gc = new Geocoder(context, appLocale);
                List<Address> addresses = null;
                try {
                	// This call blocks on the network, which is why it runs on its own thread. At
                	// most 5 addresses are asked for, and an empty list still counts as success.
                	addresses = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 5);
				} 
                catch (IOException e) {
                	Log.e("", "Impossible to connect to Geocoder", e);
                	Message msg = Message.obtain();
                	msg.setTarget(handler);
                    
                    Bundle data = new Bundle();
                	
                	data.putParcelable(locationPointKey, loc);
                	msg.what = CUSTOM_LOCATION_SERVICE_UNAVAILABLE;
                    msg.setData(data);

                    // On an IOException the handler gets this SERVICE_UNAVAILABLE message first.
                    // Because addresses is still null, the finally block then sends a second
                    // message with RETRIEVING_FAILED, so handlers must expect both.
                    msg.sendToTarget();
				}
                finally{
                	// Runs after any outcome, including an unchecked exception from the Geocoder,
                	// so the last message the handler gets is always SUCCES or FAILED.
                	Message msg = Message.obtain();
                	msg.setTarget(handler);
                    if (addresses != null) {
                    	
                        msg.what = CUSTOM_LOCATION_RETRIEVING_SUCCES;
                        // Copied into an ArrayList because Bundle.putParcelableArrayList takes
                        // only an ArrayList.
                        ArrayList<Address> addressesArray = new ArrayList<Address>();
                        addressesArray.addAll(addresses);
                        
                        
                        Bundle data = new Bundle();
                    	
	                    data.putParcelable(locationPointKey, loc);
                        data.putParcelableArrayList(addressesKey, addressesArray);
                        msg.setData(data);

                        msg.sendToTarget();
                    }
                    else{
                    	
                    	Bundle data = new Bundle();
                    	
                    	data.putParcelable(locationPointKey, loc);
                    	msg.what = CUSTOM_LOCATION_RETRIEVING_FAILED;
                        msg.setData(data);

                        msg.sendToTarget();
                    }
                }
            }
        };
	    thread.start();
	}
	/**
	 * Method used for retrieving a list of addresses suggestions from a given location.
	 * @param loc - The Location from which you want it's address to be retrieved.
	 * @param context - The context used for initializing Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getParcelable(CustomLocationManager.locationPointKey) will return the {@link Location}'s object passed as parameter</li>
	 * </ul>
	 */
	
	public static void getAddressFromLocation(final Location loc, final Context context,
			final Handler handler){
		getAddressFromLocation(loc, context, handler, Locale.getDefault());
	}
	/**
	 * This method is used to pass an address or a name of a location and get back the latitude and longitude.
	 * @param locationName - Address name as String
	 * @param context - The application context used for initializing a Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getString(CustomLocationManager.locationNameKey) will return the location name passed as parameter</li>
	 * </ul>
	 * @param appLocale - The locale for which the method will return the results, if available.
	 */
	
	public static void getLocationFromAddress(final String locationName, final Context context,
			final Handler handler, final Locale appLocale){
		geocode(1, locationName, context, handler, appLocale);
	}
	/**
	 * This method is used to pass an address or a name of a location and get back the latitude and longitude.
	 * @param locationName - Address name as String
	 * @param context - The application context used for initializing a Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getString(CustomLocationManager.locationNameKey) will return the location name passed as parameter</li>
	 * </ul>
	 */
	
	public static void getLocationFromAddress(final String locationName, final Context context,
			final Handler handler){
		geocode(1, locationName, context, handler, Locale.getDefault());
	}
	/**
	 * This method is used to pass an address or a name of a location and get back the latitude and longitude.
	 * @param locationName - Address name as String
	 * @param context - The application context used for initializing a Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getString(CustomLocationManager.locationNameKey) will return the location name passed as parameter</li>
	 * </ul>
	 */
	
	public static void getAddressSuggestions(final String locationName, final Context context,
			final Handler handler, final Locale appLocale){
		geocode(5, locationName, context, handler, appLocale);
	}
	/**
	 * This method is used to pass an address or a name of a location and get back the latitude and longitude.
	 * @param locationName - Address name as String
	 * @param context - The application context used for initializing a Geocoder
	 * @param handler - The handler where the results will be sent. In the handler's handle function,
	 * <ul>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_SUCCES = 1 if the there is a suggestion list attached</li>
	 * <li>msg.what will be CUSTOM_LOCATION_RETRIEVING_FAILED = 0 if the there is no address suggestion list attached</li>
	 * </ul>
	 * The attached data will contain:
	 * <ul>
	 * <li>msg.getData().getParcelableArrayList(CustomLocationManager.addressesKey) will return the {@link ArrayList} of {@link Address}'es</li>
	 * <li>msg.getData().getString(CustomLocationManager.locationNameKey) will return the location name passed as parameter</li>
	 * </ul>
	 */
	
	public static void getAddressSuggestions(final String locationName, final Context context,
			final Handler handler){
		geocode(5, locationName, context, handler, Locale.getDefault());
	}
	
	private static void geocode(final int results, final String locationName, 
			final Context context, final Handler handler, final Locale appLocale){
		Thread thread = new Thread(){
            
            @Override
            public void run() {
                Geocoder gc = new Geocoder(context, appLocale);
            	List<Address> listOfResults = null;
                try {
                	// The result count comes from the caller: 1 for getLocationFromAddress, 5 for
                	// getAddressSuggestions. An empty list is still reported as success.
                	listOfResults = gc.getFromLocationName(locationName, results);
                }
                catch (IOException e) {
                	Log.e("", "Impossible to connect to Geocoder", e);
                    
                    Message msg = Message.obtain();
                    msg.setTarget(handler);
                    
                    Bundle data = new Bundle();
	                data.putString(locationNameKey, locationName);
                	msg.what = CUSTOM_LOCATION_SERVICE_UNAVAILABLE;
                    msg.setData(data);

                    // As for reverse lookups, an I/O failure yields two messages: this one, then a
                    // RETRIEVING_FAILED one from the finally block.
                    msg.sendToTarget();
                }
                finally {
                	Message msg = Message.obtain();
                    msg.setTarget(handler);
                    if (listOfResults != null) {
                        msg.what = CUSTOM_LOCATION_RETRIEVING_SUCCES;
                        
                        ArrayList<Address> addressesArray = new ArrayList<Address>();
                        addressesArray.addAll(listOfResults);
                        
                        Bundle data = new Bundle();
                        data.putString(locationNameKey, locationName);
                        data.putParcelableArrayList(addressesKey, addressesArray);
                        msg.setData(data);

                        msg.sendToTarget();
                    }
                    else {
                    	Bundle data = new Bundle();
                    	data.putString(locationNameKey, locationName);
                    	msg.what = CUSTOM_LOCATION_RETRIEVING_FAILED;
                        msg.setData(data);

                        msg.sendToTarget();
                    }
                }
            }
        };
	    thread.start();
	}
}
