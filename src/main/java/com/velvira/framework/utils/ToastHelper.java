/*
 * Shows a Toast with a custom layout, driven by one static property map shared by all callers.
 * getInstance creates the single instance and fills in defaults. Callers must put real resource
 * ids for layout, root, titleId and descriptionId into properties. showToast then checks the map
 * and does nothing at all if any rule fails. The static showToastWithParameters overloads set the
 * title, description and duration, then show.
 */
package com.velvira.framework.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * The Class ToastHelper builds toast on the specific view by setting required properties.
 */
public class ToastHelper {
	
	
	/** The current instance. */
	private static ToastHelper mCurrentInstance;
	
	/** The properties. */
	public static HashMap<String, Object> properties;
	
	/**
	 * Gets the single instance of ToastHelper.
	 *
	 * @return single instance of ToastHelper
	 */
	public static ToastHelper getInstance() {
		// properties is created only here; the static showToastWithParameters methods call this
		// first.
		if (mCurrentInstance == null) {
			mCurrentInstance = new ToastHelper();
			properties = new HashMap<String, Object>();
			// layout, root, titleId and descriptionId start at 0, which checkProperties rejects,
			// so nothing shows until a caller replaces them.
			properties.put("layout", 0);
			properties.put("root", 0);
			properties.put("gravity", Gravity.CENTER_VERTICAL);
			properties.put("xpos", 0);
			properties.put("ypos", 0);
			properties.put("duration", Toast.LENGTH_LONG);
			// title and description start as empty Strings, not Integers, so they fail the check
			// until a resource id is put in their place.
			properties.put("title", "");
			properties.put("description", "");
			// A null descriptionString makes showToast use the description resource id instead.
			properties.put("descriptionString", null);
			properties.put("titleId", 0);
			properties.put("descriptionId", 0);
		}
		return mCurrentInstance;
	}
	
	/**
	 * Show toast.
	 *
	 * @param activity reference of Activity
	 */
	public void showToast(Activity activity) {
		if (checkProperties()) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// root is looked up by id in the activity and passed as the parent view for inflation.
			View layout = inflater.inflate((Integer)properties.get("layout"), (ViewGroup) activity.findViewById((Integer)properties.get("root")));
			TextView title = (TextView) layout.findViewById((Integer)properties.get("titleId"));
			title.setText((Integer)properties.get("title"));
			TextView description = (TextView) layout.findViewById((Integer)properties.get("descriptionId"));
			String descriptionString = ((String)properties.get("descriptionString"));
			if (descriptionString == null) {
				description.setText((Integer)properties.get("description"));
			} else {
				description.setText((CharSequence)properties.get("descriptionString"));				
			}
			Toast toast = new Toast(activity);
			toast.setGravity((Integer)properties.get("gravity"), (Integer)properties.get("xpos"), (Integer)properties.get("ypos"));
			toast.setDuration((Integer)properties.get("duration"));
			toast.setView(layout);
			toast.show();
			// descriptionString is cleared after each show, so the next toast falls back to the
			// description id unless a string is given again.
			properties.put("descriptionString", null);
		}
	}
	
	/**
	 * Check properties.
	 *
	 * @return true, if successful
	 */
	private static boolean checkProperties() {
		// Each line ANDs one more rule: all ten checked values must be exactly Integer and
		// non-null, and layout, root, titleId and descriptionId must also be non-zero. The
		// ternaries only restate the boolean.
		boolean checkProperties = properties.get("layout") != null && properties.get("layout").getClass() == Integer.class && (Integer)properties.get("layout") != 0 ? true : false;
		checkProperties = checkProperties && (properties.get("root") != null && properties.get("root").getClass() == Integer.class && (Integer)properties.get("root") != 0) ? true : false;
		checkProperties = checkProperties && (properties.get("xpos") != null && properties.get("xpos").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("ypos") != null && properties.get("ypos").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("gravity") != null && properties.get("gravity").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("duration") != null && properties.get("duration").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("title") != null && properties.get("title").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("description") != null && properties.get("description").getClass() == Integer.class) ? true : false;
		checkProperties = checkProperties && (properties.get("titleId") != null && properties.get("titleId").getClass() == Integer.class && (Integer)properties.get("titleId") != 0) ? true : false;
		checkProperties = checkProperties && (properties.get("descriptionId") != null && properties.get("descriptionId").getClass() == Integer.class && (Integer)properties.get("descriptionId") != 0) ? true : false;
		
		return checkProperties;
	}
	
	/**
	 * Show toast with parameters.
	 *
	 * @param _title the _title
	 * @param _description the _description
	 * @param _activity the _activity
	 */
	public static void showToastWithParameters(int _title, int _description, Activity _activity) {
		
		// Called first so that properties exists before the puts below.
		getInstance();
		properties.put("title", _title);
		properties.put("description", _description);
		// Because the map is shared, this short duration also applies to any later direct
		// showToast call.
		properties.put("duration", Toast.LENGTH_SHORT);
		getInstance().showToast(_activity);
		
	}
	
	/**
	 * Show toast with parameters.
	 *
	 * @param _title the _title
	 * @param _description the _description
	 * @param _activity the _activity
	 */
	public static void showToastWithParameters(int _title, String _description, Activity _activity) {
		
		getInstance();
		properties.put("title", _title);
		// Only descriptionString is set here and description is left as it is. The toast therefore
		// shows only once description already holds an Integer, for example from an earlier call
		// to the int overload.
		properties.put("descriptionString", _description);
		properties.put("duration", Toast.LENGTH_SHORT);
		getInstance().showToast(_activity);
		
	}
	
	
	
	
	
}
