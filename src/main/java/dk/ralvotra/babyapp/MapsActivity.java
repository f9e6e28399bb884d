/*
 * Shows the locations of one category both as map markers and as tappable text rows, and opens a
 * dialog with a location's name, description and photo when either is tapped. onCreate opens the
 * database and calls configureLocations, which sets up the map, builds the row container and fills
 * the category spinner before loading the first category. showLocations rebuilds the markers, the
 * rows and the locations list together, so the marker handler can find the tapped marker's
 * location in that list. startService is a separate helper that fills coordinate fields from the
 * last known position.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Locations tab: the chosen category's locations as markers on the map and as rows in a list. A
 * marker or a row opens the location's details.
 */
public class MapsActivity extends Activity {

	Utilities utilities = new Utilities();
	DataBaseHelper database = new DataBaseHelper(this);
	/**
	 * External storage path, set in onCreate; showPopover builds photo paths from it.
	 */
	String sdcard = "";
	GoogleMap map = null;
	LinearLayout layLocations = null;
	/**
	 * Locations shown now; each keeps its own marker, so a tapped marker is matched by identity.
	 */
	ArrayList<LocationObject> locations = new ArrayList<LocationObject>();
	/**
	 * Category currently shown; null until the first showLocations call.
	 */
	Integer current_category = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdcard = Environment.getExternalStorageDirectory().getPath();
		database.openDataBase();
		setContentView(R.layout.mapview);
		configureLocations();
	}

	public void configureLocations(){
		Context parent = utilities.getDialogContext(this.getParent());
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		// The tab bar belongs to the parent activity, so it is looked up there.
		RadioGroup tab_bar = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		utilities.colorizeApplication(this, top_bar, tab_bar);

		map = ((MapView) findViewById(R.id.mapview)).getMap();
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				for (LocationObject location : locations) {
					if (location.currentMarker == marker) showPopover(location);
				}
				// Returning true consumes the tap, so the map's own info window and camera move do
				// not run.
				return true;
			}
		});

		layLocations = new LinearLayout(this);
		layLocations.setOrientation(LinearLayout.VERTICAL);
		((ScrollView) findViewById(R.id.scrLocations)).addView(layLocations);

		// Categories: id in column 2, name in column 3
		Cursor categories = database.selectFromLocationCategories();
		final ArrayList<Integer> category_ids = new ArrayList<Integer>();
		ArrayList<String> category_names = new ArrayList<String>();
		while (categories.moveToNext()) {
			category_ids.add(categories.getInt(2));
			category_names.add(categories.getString(3));
		}
		categories.close();

		Spinner lstCategory = (Spinner) findViewById(R.id.lstCategory);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, category_names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lstCategory.setAdapter(adapter);
		lstCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
				// The spinner reports its initial selection after setAdapter, and this comparison
				// skips reloading the category already shown. Example: with ids [4, 7], category 4
				// is loaded below, the initial pick of position 0 gives 4 and is ignored, and
				// picking position 1 loads 7.
				if (!category_ids.get(position).equals(current_category)) showLocations(category_ids.get(position));
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// With no categories at all, category id 0 is loaded.
		showLocations(category_ids.isEmpty() ? 0 : category_ids.get(0));
	}

	public void showLocations(Integer category_id){
		current_category = category_id;
		// Map markers, the locations list and the rows are cleared together so they stay in step.
		map.clear();
		locations.clear();
		layLocations.removeAllViews();

		Cursor cursor = database.selectLocationsByCategory(category_id);
		while (cursor.moveToNext()) {
			// Rows whose status column is not 1 are left out.
			if (cursor.getInt(0) != 1) continue;
			final LocationObject location = new LocationObject();
			location.locationStatus = cursor.getInt(0);
			location.locationCategoryId = cursor.getInt(1);
			location.locationTimestamp = cursor.getString(2);
			location.locationId = cursor.getString(3);
			location.locationName = cursor.getString(4);
			// Column 5 holds longitude and column 6 latitude; LatLng below takes latitude first.
			location.locationLong = cursor.getDouble(5);
			location.locationLat = cursor.getDouble(6);
			location.locationDescription = cursor.getString(7);
			location.currentMarker = map.addMarker(new MarkerOptions()
					.position(new LatLng(location.locationLat, location.locationLong))
					.title(location.locationName)
					.snippet(location.locationDescription));
			locations.add(location);

			TextView row = new TextView(this);
			row.setText(location.locationName);
			row.setTextSize(18);
			row.setPadding(10, 15, 10, 15);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showPopover(location);
				}
			});
			layLocations.addView(row);
		}
		cursor.close();

		// A placeholder row stands in when the category has no shown locations.
		if (locations.isEmpty()) {
			TextView row = new TextView(this);
			row.setText(getString(R.string.noLocYet));
			row.setPadding(10, 15, 10, 15);
			layLocations.addView(row);
		}
	}

	public void showPopover(LocationObject location){
		Dialog dialog = new Dialog(utilities.getDialogContext(this.getParent()));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pin_popover);
		((TextView) dialog.findViewById(R.id.myImageViewText)).setText(location.locationName);
		((TextView) dialog.findViewById(R.id.lblText)).setText(location.locationDescription);
		ImageView imgPopover = (ImageView) dialog.findViewById(R.id.imgPopover);
		// The photo is read from the Locations folder as <locationId>.jpg, downsampled toward 300
		// px; without it the image view is removed from the layout.
		Bitmap picture = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Locations/" + location.locationId + ".jpg", 300);
		if (picture != null) imgPopover.setImageBitmap(picture);
		else imgPopover.setVisibility(View.GONE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public void clickAddLocation(View v){
		Intent intent = new Intent();
		intent.setClass(this, FormsActivity.class);
		intent.putExtra("layout", "add_location");
		startActivity(intent);
		// This tab closes itself once the form activity is started.
		finish();
	}

	/**
	 * "just_coordinates": writes the last known position (GPS, then network) into the two
	 * TextViews and saves the tip of the FormsActivity context. False without a position.
	 */
	public boolean startService(String mode, TextView latitude, TextView longitude, Context context){
		if (mode.compareTo("just_coordinates") != 0) return false;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			// GPS is tried first; the network provider is asked only if GPS is off or has no last
			// fix.
			if (location == null && manager.isProviderEnabled(provider)) location = manager.getLastKnownLocation(provider);
		}
		if (location == null) return false;
		latitude.setText(String.valueOf(location.getLatitude()));
		longitude.setText(String.valueOf(location.getLongitude()));
		// The context must be a FormsActivity; any other context makes the cast throw, and that
		// exception is not caught here.
		try {
			((FormsActivity) context).sendTip(context);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the connection opened in onCreate.
		if (null != database) {
			database.close();
		}
	}
}
