/*
 * Shows a Google map of shops with one marker per shop, a distinct pin for the assistant's own
 * shop, and the user's location. onCreateView builds the layout and checks for an embedded tablet
 * detail panel. It resolves the assistant's shop (praShop), places markers through setupMarkers
 * and starts location updates. The fragment is both the LocationManager listener and the map's
 * LocationSource: onLocationChanged passes each fix to the map, moves the camera, then stops
 * monitoring. Observer callbacks from AssistantManager and ShopListManager clear and redraw the
 * markers. The hashMap from marker ID to shop links marker placement to the tap handlers: on
 * tablets marker taps fill the panel, and on phones info-window taps open a detail activity.
 */
package nl.solnonia.mijnassistent.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity;
import com.velvira.tmc_notificationpanel.model.MessageModel;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.ShopLocatorDetailActivity;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.definitions.SolnoNiaDefine;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.ShopListManager;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.ShopModel;
import nl.solnonia.mijnassistent.views.ShopLocatorDetailView;

public class ShopsLocatorFragment extends SolnoNiaFragment implements LocationListener,LocationSource, Observer, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,GoogleMap.OnMapClickListener {

   /**
    * Fallback camera target, used at zoom 7 when the assistant's shop pin was not placed and no
    * camera position was saved.
    */
   private static final double kDefaultLatitude        = 52.370216;
   private static final double kDefaultLongitude       = 4.895168;
   /**
    * Offsets in pixels, loaded from dimension resources only when the tablet panel exists, that
    * shift the camera target away from the assistant's pin in onMarkerClick. They are static, so
    * every instance shares the last values loaded.
    */
   private static int tabletdetailViewPRAMarkerMarginX = 0;
   private static int tabletdetailViewPRAMarkerMarginY = 0;
   public static String TAG = ShopsLocatorFragment.class.getSimpleName();

    /**
     * Keys are Marker.getId() strings. setupMarkers adds entries, and onMarkerClick and
     * ShopInfoWindowClickListener read them to find the tapped shop.
     */
    private HashMap<String, ShopModel> hashMap              = new HashMap<String, ShopModel>();
    private AssistantManager assistantManagerInstance		= null;
    private LocationSource.OnLocationChangedListener locationListener;
    private LocationManager locationManager;
    /**
     * Set true by startObservingMyLocation whenever an activity is available, even if no provider
     * was enabled. It is set false only when locationManager is non-null in
     * stopObservingMyLocation.
     */
    private boolean locationMonitoringEnabled;
    private GoogleMap map;
    private ShopModel praShop;
    private Marker praShopMarker;
    /**
     * True when onCreateView finds a map from an earlier view. The next location fix then skips
     * its camera move, so the restored camera position stays.
     */
    private boolean returningFromOrientationChange 			= false;
    private ShopListManager shopListManagerInstance			= null;
    private boolean shouldUseTabletDetailView				= false;
    private ShopLocatorDetailView detailViewTablet		    = null;
    private View detailViewTabletBase					    = null;
    /**
     * While true, camera moves and map taps hide the tablet panel. onMarkerClick sets it false
     * before its own camera animation, so the move it starts does not hide the panel it is about
     * to show.
     */
    private boolean shouldHideTabletDetail					= true;



    @Override
    public String getTAG() {
        return this.TAG;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_shops_locator, container, false);

        CameraPosition mapCameraPosition = null;

        // A non-null map means this instance outlived its previous view. The camera is saved, and
        // the reference is dropped so getGoogleMap fetches the map from the new layout.
        if (map != null){
            mapCameraPosition = map.getCameraPosition();
            map = null;
            returningFromOrientationChange = true;
        } else {
            returningFromOrientationChange = false;
        }

        // The panel exists only in some layout variants. Its presence makes setUpMap register
        // marker, camera and map-click listeners instead of the info-window listener.
        detailViewTabletBase = v.findViewById(R.id.relativelayout_shop_detail_tablet_base);
        if (detailViewTabletBase != null) {
            shouldUseTabletDetailView = true;
            // Load the margins for the ShopDetailView used on tablets:
            tabletdetailViewPRAMarkerMarginX = (int) getResources().getDimension(R.dimen.Tablet_detailView_PRAMarker_MarginX);
            tabletdetailViewPRAMarkerMarginY = (int) getResources().getDimension(R.dimen.Tablet_detailView_PRAMarker_MarginY);

            detailViewTablet = (ShopLocatorDetailView) detailViewTabletBase.findViewById(R.id.ShopLocatorDetailView);
        }

        ImageView imageviewMenuOpen = (ImageView) v.findViewById(R.id.imageview_menu_open);
        imageviewMenuOpen.setOnClickListener(new SolnoNiaFragment.OpenMenuOnClickListener());

        AssistantModel pra = AssistantManager.getSharedInstance(getActivity()).getAssistantInfo();

        // Without assistant info the fragment subscribes to AssistantManager. update() resolves
        // praShop later and unsubscribes once the pin is placed.
        if (pra != null) {
            praShop = ShopListManager.getSharedInstance(getActivity()).getShopWithID(pra.getShopID());
        } else {
            assistantManagerInstance = AssistantManager.getSharedInstance(this.getActivity());
            assistantManagerInstance.addObserver(this);
        }


        // setupMarkers always runs because it is the left operand. It returns true when the
        // assistant's pin was not placed, and only then, with no saved camera, does the camera go
        // to the default point. When the pin was placed, setupMarkers has already zoomed to it at
        // 15.
        if ((setupMarkers(praShop) && mapCameraPosition == null)) {
                getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(kDefaultLatitude,kDefaultLongitude), 7));
        }


        // Display the user location as a marker on the map:
        if (!locationMonitoringEnabled) {
            startObservingMyLocation();
        }

        shopListManagerInstance = ShopListManager.getSharedInstance(getActivity());
        shopListManagerInstance.addObserver(this);
        // Runs after setupMarkers, so a restored camera position overrides the zoom to the
        // assistant's pin.
        if(mapCameraPosition!=null){
            getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(mapCameraPosition));
        }
        return v;
    }



    @Override
    public void onPause() {
        // Stops GPS and network updates, and turns the my-location layer off if the map fragment
        // is not visible.
        stopObservingMyLocation();
        super.onPause();
    }



    public void onResume() {
        super.onResume();
        // Turns the my-location layer back on, which makes the map call activate on this
        // LocationSource again.
        getGoogleMap().setMyLocationEnabled(true);
    }



    public void onDestroy() {

        // Remove observers to prevent background behavior:
        if (assistantManagerInstance != null) {
            // Non-null only while the fragment is still waiting for assistant info.
            assistantManagerInstance.deleteObserver(this);
        }

        if (shopListManagerInstance	!= null) {
            shopListManagerInstance.deleteObserver(this);
        }

        super.onDestroy();
    }



    /**
     * Activates when you need to start monitoring the user current location
     * and you didn't do it yet.
     * Once you use this method, you should later use stopObservingMyLocation to
     * stop location monitoring and avoid battery drains.
     */
    public void startObservingMyLocation() {
        //update location:
        if (canUseGetActivity()) {
            this.locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                boolean gpsIsEnabled = (this.locationManager != null) && this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkIsEnabled =(this.locationManager != null) && this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // An error is shown only when both providers are off. Otherwise updates are
                // requested from both providers with a 0 ms and 0 m minimum, so the first fix from
                // either one reaches onLocationChanged.
                if (!gpsIsEnabled && !networkIsEnabled) {
                    showErrorWithMessage(getActivity().getString(R.string.shops_locator_no_location_available), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError);
                } else {
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
            } else {
                showErrorWithMessage(getActivity().getString(R.string.shops_locator_location_service_error), TMCNotificationBaseActivity.TMCMessageType.TMCMessageTypeError);
            }
            // Set even after an error message, so onCreateView does not retry while the flag stays
            // true.
            this.setLocationMonitoringEnabled(true);
        }
    }



    /**
     * Activates when you need to stop monitoring the user current location.
     * Also disables the my location layer when the map is not visible.
     */
    public void stopObservingMyLocation() {
        //remove location updater, if necessary:
        if (this.locationManager != null) {
            // Removes this listener from both providers registered in startObservingMyLocation.
            this.locationManager.removeUpdates(this);
            this.setLocationMonitoringEnabled(false);
        }

        if (canUseGetActivity()) {
            // Looks up the map fragment by its layout ID in the activity's fragment manager.
            SupportMapFragment smf = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
            if (!smf.isVisible()) {
                getGoogleMap().setMyLocationEnabled(false);
            }
        }
    }



    /**
     * Gets the map lazily. It can return null while the map fragment is missing, has no map yet,
     * or the fragment is detached.
     */
    private GoogleMap getGoogleMap() {
        this.setUpMapIfNeeded();
        return map;
    }



    /**
     * When getMap returns null, map stays null and the next getGoogleMap call tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if ((map == null) && (getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
            SupportMapFragment smf = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
            if (smf != null) {
                map = smf.getMap();
            }
            // Check if we were successful in obtaining the map.
            if (map != null) {
                // Listeners and the location source are set only once per map instance, because
                // this block runs only while map is null.
                setUpMap();
                // Use this fragment as the location source of the map:
                map.setLocationSource(this);
            }

        }
    }



    private void setUpMap() {

        // The Map is verified. It is now safe to manipulate the map.
        // Enables the my location button on the map:

        getGoogleMap().getUiSettings().setMyLocationButtonEnabled(true);
        getGoogleMap().getUiSettings().setCompassEnabled(true);

        // On tablets onMarkerClick returns true, which suppresses the default info window. On
        // phones the default window shows the address and city, and tapping it opens the detail
        // activity.
        if (shouldUseTabletDetailView) {
            map.setOnMarkerClickListener(this);
            map.setOnCameraChangeListener(this);
            map.setOnMapClickListener(this);

        } else {
            getGoogleMap().setOnInfoWindowClickListener(new ShopInfoWindowClickListener());
        }


    }


    /**
     * Helper method to compare LatLng locations to see if theyre equal
     * within a tolerance that depends on the zoom level.
     */
    private boolean areLocationsEqual(LatLng coord1, LatLng coord2, float zoom)
    {
        final double DISTANCE = 10; // 10px
        // The tolerance in degrees is 10 / (256 * 2^zoom / 170). At zoom 15 that is 10 / 49344.75,
        // about 0.0002 degrees, and at zoom 10 it is about 0.0065. Both the latitude and longitude
        // differences must fall below it.
        double scale = Math.pow(2, zoom);
        double a = (coord1.latitude - coord2.latitude);
        double b = (coord1.longitude - coord2.longitude);
        return ((Math.abs(a) < (DISTANCE/(256 * scale/170))) && (Math.abs(b) < (DISTANCE/(256 * scale/170))));
    }



    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returns true for every marker, including unknown ones, so the map never applies its
        // default marker-tap behavior.
        if (hashMap.containsKey(marker.getId())) {
            detailViewTablet.setShop(hashMap.get(marker.getId()));

            // update ShouldHideDetail parameter before changing the camera position, to ensure
            // the camera move event will be processed correctly:
            shouldHideTabletDetail = false;

            // Hide the detail view while the camera moves:
            detailViewTabletBase.setVisibility(View.GONE);

            // Calculate correct camera target:
            LatLng newLocation;
            // For the assistant's pin the target is shifted on screen. For example, a marker at
            // (400,300) with margins 100 and 50 gives a target of (500,250), so the pin ends up
            // left of and below the map centre.
            if (praShop != null && praShop.getShopID().equalsIgnoreCase(hashMap.get(marker.getId()).getShopID()) ) {
                Projection projection = map.getProjection();
                Point markerScreenPosition = projection.toScreenLocation(marker.getPosition());
                markerScreenPosition.x += tabletdetailViewPRAMarkerMarginX;
                markerScreenPosition.y -= tabletdetailViewPRAMarkerMarginY;
                newLocation = projection.fromScreenLocation(markerScreenPosition);

            } else {
                newLocation = marker.getPosition();
            }

            // Animate camera to the specified point:
            CameraPosition camPosition = map.getCameraPosition();
            // When the camera is already within tolerance of the target, nothing animates. The
            // panel is shown at once and hiding is re-enabled.
            if(!areLocationsEqual(camPosition.target,newLocation, camPosition.zoom )){
                final int kAnimateCameraDuration = 400;
                map.animateCamera(CameraUpdateFactory.newLatLng(newLocation), kAnimateCameraDuration, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        detailViewTabletBase.setVisibility(View.VISIBLE);
                        // Hiding stays off for 50 ms after the panel reappears, so a camera-change
                        // callback in that window leaves the panel visible.
                        detailViewTabletBase.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shouldHideTabletDetail = true;
                            }
                        }, 50);
                    }
                    @Override
                    public void onCancel() {
                        // On cancel the panel stays GONE, and only the hide flag is restored.
                        shouldHideTabletDetail = true;
                    }
                });
            } else {
                detailViewTabletBase.setVisibility(View.VISIBLE);
                shouldHideTabletDetail = true;
            }
        }
        return true;
    }



    @Override
    public void onCameraChange(CameraPosition position) {
        // Hides the panel on any camera move while hiding is enabled.
        if (detailViewTabletBase		!= null	&&
                detailViewTabletBase.getVisibility()== View.VISIBLE &&
                shouldHideTabletDetail) {
            detailViewTabletBase.setVisibility(View.GONE);
        }
    }



    @Override
    public void onMapClick(LatLng latLng) {
        // Hide detail view if it's just been clicked:

        if (detailViewTabletBase		!= null    &&
                detailViewTabletBase.getVisibility()== View.VISIBLE &&
                shouldHideTabletDetail) {
            detailViewTabletBase.setVisibility(View.GONE);
        }
    }



    /**
     * Activates when you need to show a message regarding an error to the user.
     *
     * @param message
     */
    private void showErrorWithMessage(String message, TMCNotificationBaseActivity.TMCMessageType  messageType ) {
        String messageToShow = message;
        // A null or empty message is replaced by the generic error text.
        if (messageToShow == null || messageToShow.equalsIgnoreCase("")) {
            messageToShow = getResources().getString(R.string.my_data_screen_generic_error_message);
        }
        if (canUseGetActivity()) {
            // The hosting activity must be a SolnoNiaBaseActivity for this cast.
            SolnoNiaBaseActivity solnoNiaActivity = (SolnoNiaBaseActivity) this.getActivity();
            solnoNiaActivity.showMessage(new MessageModel("", messageToShow, messageType));
        }

    }



    /**
     * Places the markers (pins) with the specific location of the stores on the map.
     *
     * @param praShop
     * @return true if the PRA's shop marker was not placed
     */
    private boolean setupMarkers(ShopModel praShop) {

        // Stays true when praShop is null or no listed shop has its ID.
        boolean shopMarkerNotFound = true;

        for (ShopModel shop : ShopListManager.getSharedInstance(getActivity()).getListOfShops()) {

            // If the shop doesn't have coordinates, ignore it:
            if (shop.getLatitude() == 0 && shop.getLongitude() == 0) {
                continue;
            }
            MarkerOptions options = new MarkerOptions();

            // Add coordinates to the marker:
            LatLng latLng = new LatLng(shop.getLatitude(), shop.getLongitude());
            options.position(latLng);

            // Add label to the marker:
            options.title(shop.getAddress());
            options.snippet(shop.getCity());

            // Determine if this is the PRA's specific shop so we can render a different pin:
            if (praShop != null && shop.getShopID().equalsIgnoreCase(praShop.getShopID())) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
                praShopMarker = getGoogleMap().addMarker(options);

                hashMap.put(praShopMarker.getId(), shop);

                // Puts the camera on the assistant's pin at zoom 15.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(praShopMarker.getPosition().latitude,praShopMarker.getPosition().longitude), 15);
                getGoogleMap().moveCamera(cu);

                shopMarkerNotFound = false;
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.winkel_pin_otherstores));
                // Other store pins are anchored slightly above their centre and drawn flat, so
                // they lie on the map surface and turn with it.
                options.anchor(0.5f, 0.45f);
                options.flat(true);
                hashMap.put(getGoogleMap().addMarker(options).getId(), shop);
            }
        }

        return shopMarkerNotFound;
    }



    /**
     * This class is used for opening ShopLocatorDetails activity on phones where this is the preferred way to
     * show detailed information about a tapped marker ( Tablets use the location detailview included in ShopLocatorFragment layout file )
     */
    private class ShopInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {

            if (canUseGetActivity()) {
                if (hashMap.containsKey(marker.getId())) {
                    Bundle bundle = new Bundle();
                    // Passes the shop as a Serializable extra under the shared key, then opens
                    // ShopLocatorDetailActivity with a slide-in animation.
                    bundle.putSerializable(SolnoNiaDefine.kIntentExtraPraShop, hashMap.get(marker.getId()));

                    Intent shopDetailIntent = new Intent(getActivity(), ShopLocatorDetailActivity.class);
                    shopDetailIntent.putExtras(bundle);
                    startActivitySkipBackgroundCheck(shopDetailIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                }
            }
        }
    }



    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls activate once its my-location layer is enabled and deactivate when it is
        // disabled. The listener it passes draws the user's position.
        locationListener = listener;
    }



    @Override
    public void deactivate() {
        locationListener = null;
    }



    @Override
    public void onLocationChanged(Location location) {
        // Passes the fix to the map first, so the location dot updates even when the camera does
        // not move.
        locationListener.onLocationChanged(location);

        // The first fix after a view is recreated leaves the restored camera alone and resets the
        // flag, so later fixes move the camera again.
        if (returningFromOrientationChange) {
            // Nothing should happen.
            returningFromOrientationChange = false;
        } else {
            if (praShopMarker != null) {
               // Show Store marker as well:
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                builder.include(praShopMarker.getPosition());

                LatLngBounds bounds = builder.build();
                int padding = 50;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                getGoogleMap().animateCamera(cu);
            } else {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
                getGoogleMap().animateCamera(cu);
            }
        }
        // Stop monitoring location:
        stopObservingMyLocation();
    }



    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }



    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }



    public boolean isLocationMonitoringEnabled() {
        return locationMonitoringEnabled;
    }



    public void setLocationMonitoringEnabled(boolean locationMonitoringEnabled) {
        // Called only from the start and stop methods, and onCreateView reads it to avoid a second
        // start.
        this.locationMonitoringEnabled = locationMonitoringEnabled;
    }



    @Override
    public void update(Observable observable, final Object data) {

        // Assistant info has arrived. praShop is resolved, and markers are redrawn on the UI
        // thread, since observers can be notified from any thread.
        if ((observable instanceof AssistantManager) && canUseGetActivity()) {
            AssistantModel pra = ((AssistantManager) observable).getAssistantInfo();
            if (pra != null) {
                praShop = ShopListManager.getSharedInstance(this.getActivity()).getShopWithID(pra.getShopID());

                if (praShop != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getGoogleMap().clear();
                            // Once the assistant's pin is placed, the AssistantManager
                            // subscription is removed and the field is nulled, so onDestroy skips
                            // it.
                            if (!setupMarkers(praShop)) {
                                if (assistantManagerInstance != null) {
                                    assistantManagerInstance.deleteObserver(ShopsLocatorFragment.this);
                                    assistantManagerInstance = null;
                                }
                            }
                        }
                    });
                }

            }

        } else if ((observable instanceof ShopListManager) && canUseGetActivity()) {

            // The shop list changed, so praShop is looked up again in the new list. Without
            // assistant info, praShop keeps its previous value.
            AssistantModel pra = AssistantManager.getSharedInstance(this.getActivity()).getAssistantInfo();
            if (pra != null) {
                this.praShop = ShopListManager.getSharedInstance(this.getActivity()).getShopWithID(pra.getShopID());
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear removes every marker before setupMarkers adds the new set.
                    getGoogleMap().clear();
                    setupMarkers(praShop);
                }
            });
        }
    }
}
