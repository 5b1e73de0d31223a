/*
 * Fills a shop detail panel from the ShopModel passed to setShop. Initialisation inflates the
 * layout, caches the child views and keeps the host activity. Each later setShop call with a shop
 * first redraws the map and then the texts and buttons. The map is looked up once and kept in a
 * field, so later shops reuse it and only its marker and camera change. The dial intent built
 * during setup is stored for the call button's listener, while the route button builds its
 * navigation intent from the current shop when tapped.
 */
package nl.solnonia.mijnassistent.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import nl.solnonia.mijnassistent.R;
import nl.solnonia.mijnassistent.base.SolnoNiaBaseActivity;
import nl.solnonia.mijnassistent.manager.AssistantManager;
import nl.solnonia.mijnassistent.manager.ShopListManager;
import nl.solnonia.mijnassistent.model.AssistantModel;
import nl.solnonia.mijnassistent.model.ShopModel;

/**
 * Detail panel for one shop with address, opening hours, call and route buttons and a
 * non-interactive map. It only fills itself when its context is a SolnoNiaBaseActivity.
 */
public class ShopLocatorDetailView extends RelativeLayout {

	 // Views
    private TextView shopNameTextView;
    private TextView shopAddressLine1TextView;
    private TextView shopAddressLine2TextView;
    private TextView shopOpeningsHoursTextView;
    
    private TextView btnCall;
    private TextView btnRoute;
    
    private ShopModel shop;
    private Intent callIntent;
    
    private GoogleMap map;
    private SolnoNiaBaseActivity activity;

    /**
     * All three constructors end in initView, so the child views and the activity are ready
     * however the view is created.
     */
    public ShopLocatorDetailView(Context context) {
        super(context);
        initView(context);
        
    }

    public ShopLocatorDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	initView(context);
    }

    public ShopLocatorDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	initView(context);
    }
    
    /**
     * The shop is stored even without an activity or when it is null, but drawing is skipped then,
     * so a null shop leaves the previous shop's details on screen.
     */
    public void setShop(ShopModel newShop) {
    	shop = newShop;
    	if (activity != null) {
    		if (shop != null) {
    			setupMap();
    	        setupViews();
    		}
    	} 
    }
    
    /**
     * When the context is not that activity type, activity stays null, and the click listeners
     * then do nothing.
     */
    private void initView(Context context) {
    	if (context instanceof SolnoNiaBaseActivity) {
    		activity = (SolnoNiaBaseActivity)context;
    	}
    	
    	LayoutInflater.from(context).inflate(R.layout.view_shop_detail, this);
    	shopNameTextView = (TextView)findViewById(R.id.location_details_name_textview);
    	shopAddressLine1TextView = (TextView)findViewById(R.id.location_details_address_line1_textview);
    	shopAddressLine2TextView = (TextView)findViewById(R.id.location_details_address_line2_textview);
    	shopOpeningsHoursTextView = (TextView)findViewById(R.id.opening_hours_info_textview);
    	btnCall = (TextView)findViewById(R.id.store_locator_detail_button_call);
    	btnRoute = (TextView)findViewById(R.id.store_locator_detail_button_route);
    }
    
    private void setupViews() {
    	shopNameTextView.setText(activity.getString(R.string.shop_locator_detail_address_title));
    	shopAddressLine1TextView.setText(shop.getAddress());
    	// The zip code and city are joined with one space; for example, "1000 AA" and "Amsterdam"
    	// give "1000 AA Amsterdam".
    	shopAddressLine2TextView.setText(String.format("%s %s", shop.getZipCode(),shop.getCity()));
    	
    	String openingsHours = "";
    	// Opening times are joined with newlines and no trailing one. With none, the text view
    	// is emptied, so no earlier shop's hours stay.
    	if (shop.getOpeningTimes() != null && shop.getOpeningTimes().length > 0) {
    		
    		// For times A, B and C this builds "A\nB\nC", because the newline is skipped only at
    		// index length-1.
    		for (int index = 0; index < shop.getOpeningTimes().length; index++) {
    			openingsHours = openingsHours + shop.getOpeningTimes()[index];
    			
    			if (index != shop.getOpeningTimes().length -1) {
    				openingsHours = openingsHours + "\n";
    			}
    		}
    		
    		shopOpeningsHoursTextView.setText(openingsHours);
    		// Scrolling back to the top keeps a long list from an earlier shop from leaving the
    		// new one scrolled down.
    		shopOpeningsHoursTextView.scrollTo(0, 0);
    		shopOpeningsHoursTextView.setMovementMethod(new ScrollingMovementMethod());
    	} else {
    		shopOpeningsHoursTextView.setText(openingsHours);
    	}
       
    	// There are three outcomes. With no number, the button is disabled and shows the no-phone
    	// text. If no installed app can dial, it is disabled and shows the no-call text with the
    	// number. Otherwise it is enabled and dials.
    	if (shop.getPhoneNumber() != null && shop.getPhoneNumber().length() != 0) {
    		
    		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
    		callIntent = new Intent(Intent.ACTION_DIAL);
    		callIntent.setData(Uri.parse("tel:" + shop.getPhoneNumber()));
    		
    		PackageManager manager = activity.getPackageManager();
    		// With flags 0 this lists the activities that can handle the tel: intent; an empty
    		// list means nothing on the device can dial.
    		List<ResolveInfo> infos = manager.queryIntentActivities(callIntent, 0);
    		if (infos.size() > 0) {
    			btnCall.setEnabled(true);
    			btnCall.setOnClickListener(new CallOnClickListener());
    			btnCall.setText(String.format(activity.getString(R.string.shop_locator_detail_call_to_shop), shop.getPhoneNumber()));
    		} else {
    			btnCall.setEnabled(false);
    			btnCall.setClickable(false);
    			btnCall.setText(String.format(activity.getString(R.string.shop_locator_detail_call_to_shop_no_call), shop.getPhoneNumber()));
    		}
    	} else {
    		btnCall.setEnabled(false);
    		btnCall.setText(R.string.shop_locator_detail_call_to_shop_no_phone);
    	}
    	// The route button gets its listener whether or not the shop has a phone number.
    	btnRoute.setOnClickListener(new RouteOnClickListener());
	}

    

	private void setupMap() {
    	
    	// The fragment is looked up only while map is null, so if it is missing on one call, the
    	// next setShop tries again.
    	if (map == null) {
			SupportMapFragment smf = (SupportMapFragment)activity.getSupportFragmentManager().findFragmentById(R.id.store_locator_detail_mapview);
			if (smf != null) {
				map = smf.getMap();
			}
    	}

    	if (map != null && shop != null) {
	    	// Clean previous annotations and add the shop as a pin.
    		map.clear();
    		LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
	
    		MarkerOptions options = new MarkerOptions();
    		options.position(position);
    		options.title(shop.getCity());
    		options.snippet(shop.getAddress());
    		
    		// The assistant's shop is found through the shop ID in the assistant info. If there is
    		// no assistant info or the ID is unknown, praShop stays null and the other-stores pin
    		// is used.
    		float extraPinPadding = 0;
    		AssistantModel pra = AssistantManager.getSharedInstance(activity).getAssistantInfo();
    		ShopModel praShop = null;
    		if (pra != null) {
    			praShop = ShopListManager.getSharedInstance(activity).getShopWithID(pra.getShopID());
    		}
    		
    		//Pin de la tienda de la asistente
    		if (praShop != null && praShop.getShopID().equalsIgnoreCase(shop.getShopID())) {
    			// The IDs are compared ignoring case. Only for this pin is the camera target moved
    			// 0.0005 degrees north.
    			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
    			extraPinPadding = 0.0005f;
    			
    		//Pin del resto de las tiendas
    		} else {
    			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.winkel_pin_otherstores));
    			// The anchor at 0.5, 0.45 puts the icon's point near its centre instead of the
    			// default bottom middle, and flat lays the icon on the map surface.
    			options.anchor(0.5f, 0.45f);
    			options.flat(true);
    		}
    		 
    		Marker shopMarker = map.addMarker(options);
	
    		// The target is the marker position with the padding added to latitude; for example,
    		// 52.0 becomes 52.0005 for the assistant's shop. The camera uses zoom 15, tilt 90 and
    		// bearing 0.
    		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(shopMarker.getPosition().latitude + extraPinPadding, shopMarker.getPosition().longitude), 15f, 90, 0)));
	
    		// Zoom controls, all gestures and the compass are switched off, so the user cannot
    		// move the map away from the shop.
    		map.getUiSettings().setZoomControlsEnabled(false);
    		map.getUiSettings().setAllGesturesEnabled(false);
    		map.getUiSettings().setCompassEnabled(false);
	    	map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	    			
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Consume the click so the marker does nothing
					return true;
				}
			});
    	}
    }
    
    private class RouteOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if (activity != null) {
				// Builds a google.navigation URI from the shop's coordinates, for example
				// q=52.1,5.1, to ask a navigation app for a route to that point.
				String uri = String.format("google.navigation:q=%s,%s", String.valueOf(shop.getLatitude()), String.valueOf(shop.getLongitude()));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivitySkipBackgroundCheck(mapIntent);
			}
		}
    }
    
    private class CallOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if (activity != null) {
				// Starts the dial intent that setupViews stored for the shop shown when the button
				// was set up.
				activity.startActivitySkipBackgroundCheck(callIntent);
			}
		}
    }
}
