/*
 * Exercises the locations tab end to end: the map and list of synced places, the tip form that
 * adds a place at the GPS position or at a typed street, and the form's refusals. Geocoding goes
 * through the Places shadow, and tips must reach the stub server so that a fresh sign-in syncs
 * them back. Each test starts from a signed-in user with one child.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.maps.MapView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationsTest.Places.class)
public class LocationsTest extends WithStubServer {

	/** The device's geocoder: knows one street in Copenhagen. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Replaces Geocoder.getFromLocationName for every test in this class. The max argument is
		 * ignored.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			// Only names starting with "Gothersgade" resolve. Any other street gives an empty
			// list, which the form reports as streetNotFound.
			if (name.startsWith("Gothersgade")) {
				Address a = new Address(new Locale("da", "DK"));
				a.setLatitude(55.6836);
				a.setLongitude(12.5815);
				found.add(a);
			}
			return found;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.userWithChild("lise@example.dk", "Ida", 1, "2013/05/01 10:00");
	}

	static MapsActivity tab() throws Exception {
		return (MapsActivity) Host.main(new Intent().putExtra("tab", "locations"));
	}

	/**
	 * The ScrollView holds one container whose children are the rows, each cast to TextView. The
	 * list's placeholder text is itself returned as a row.
	 */
	static List<String> rows(MapsActivity maps) {
		ViewGroup list = (ViewGroup) ((ScrollView) maps.findViewById(R.id.scrLocations)).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		return names;
	}

	static void category(Activity a, int position) throws Exception {
		((Spinner) a.findViewById(R.id.lstCategory)).setSelection(position);
		Host.settle();
	}

	static FormsActivity form(MapsActivity maps) throws Exception {
		((ViewGroup) maps.findViewById(R.id.layTopBar)).getChildAt(1).performClick();
		return Host.next(FormsActivity.class);
	}

	static void send(FormsActivity form, String message) throws Exception {
		Host.click(form, R.id.btnSendTip);
		// Waits with a limit of 10000 until the dialog shows exactly the expected message, so each
		// refusal is checked in turn.
		Host.settle(() -> message.equals(Host.dialogMessage()), 10000);
	}

	static LocationManager locations() {
		return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void tabShowsSyncedLocationsOnMapAndListWithDetails() throws Exception {
		MapsActivity maps = tab();
		assertEquals("Legepladser", ((Spinner) maps.findViewById(R.id.lstCategory)).getSelectedItem());
		assertEquals(List.of("Legepladsen i Kongens Have"), rows(maps));
		MapView map = (MapView) maps.findViewById(R.id.mapview);
		assertEquals(1, map.getMap().getMarkers().size());

		long t = SystemClock.uptimeMillis();
		// A single ACTION_UP at the map's centre is what opens the pin's popover dialog read on
		// the next lines.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		Dialog pin = ShadowDialog.getLatestDialog();
		assertEquals("Legepladsen i Kongens Have", ((TextView) pin.findViewById(R.id.myImageViewText)).getText().toString());
		assertTrue(((TextView) pin.findViewById(R.id.lblText)).getText().toString().contains("sandkasse"));
		assertEquals(View.VISIBLE, pin.findViewById(R.id.imgPopover).getVisibility());

		// Category 1 has no synced places, so the list shows only the noLocYet text and the map
		// loses its marker.
		category(maps, 1);
		assertEquals(List.of(maps.getString(R.string.noLocYet)), rows(maps));
		assertEquals(0, map.getMap().getMarkers().size());
	}

	@Test
	public void tipsAtCurrentPositionAndByAddressShowInTabAndReachServer() throws Exception {
		FormsActivity form = form(tab());
		Host.type(form, R.id.txtName, "Café Mælkebøtten");
		category(form, 1);
		Host.type(form, R.id.txtArea, "Puslebord og høje stole.");
		// Switches the tip to the current position. The last known GPS location must be set before
		// sending, because the send reads it.
		Host.click(form, R.id.btnOnOff);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.6761);
		here.setLongitude(12.5683);
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Host.click(form, R.id.btnSendTip);
		// Sending starts a new intent for the tabs. Host.main rebuilds the activity from it so the
		// new place is on screen.
		MapsActivity maps = (MapsActivity) Host.main(Host.nextIntent());
		category(maps, 1);
		assertEquals(List.of("Café Mælkebøtten"), rows(maps));
		// The marker's latitude matches the GPS fix given above, which shows the tip used the
		// device position.
		assertEquals(55.6761, maps.map.getMarkers().get(0).getPosition().latitude, 1e-6);

		form = form(maps);
		Host.type(form, R.id.txtName, "Legepladsen i Gothersgade");
		Host.type(form, R.id.txtArea, "Ny legeplads med rutsjebane.");
		Host.type(form, R.id.txtStreetName, "Gothersgade 10");
		Host.click(form, R.id.imgPicHolder);
		// Item 0 of the picture chooser fires the camera intent, whose EXTRA_OUTPUT file the test
		// fills with an 80x60 JPEG before returning RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = Host.nextIntent();
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Host.click(form, R.id.btnSendTip);
		maps = (MapsActivity) Host.main(Host.nextIntent());
		// No category was chosen for this tip, so it joins the default category next to the synced
		// playground.
		assertEquals(List.of("Legepladsen i Kongens Have", "Legepladsen i Gothersgade"), rows(maps));
		// 12.5815 is the longitude the Places shadow gives for Gothersgade, so the typed street
		// was geocoded.
		assertEquals(12.5815, maps.locations.get(1).locationLong, 1e-6);
		String id = maps.locations.get(1).locationId;
		assertTrue(Host.sd("Locations/" + id + ".jpg").isFile());

		// The device, preferences and sign-in are reset. Both rows and the picture must then come
		// back through the sync from the stub server.
		Host.device(true, true);
		Host.prefs().edit().clear().commit();
		Host.signIn("lise@example.dk", "hemmelig");
		Host.settle();
		assertEquals(1, Host.count("SELECT * FROM Locations WHERE name = 'Café Mælkebøtten'"));
		assertEquals(1, Host.count("SELECT * FROM Locations WHERE id = '" + id + "'"));
		assertTrue(Host.sd("Locations/" + id + ".jpg").isFile());
	}

	@Test
	public void tipFormRefusesWhatItChecks() throws Exception {
		FormsActivity form = form(tab());
		// The checks fire in this order: missing name, blank description, unknown street, then
		// disabled GPS. Each step fixes the previous fault.
		Host.type(form, R.id.txtStreetName, "Gothersgade 10");
		Host.type(form, R.id.txtArea, "Beskrivelse");
		send(form, form.getString(R.string.mustEnterLocName));
		Host.type(form, R.id.txtName, "Et sted");
		// A single space counts as no description.
		Host.type(form, R.id.txtArea, " ");
		send(form, form.getString(R.string.mustAddDesc));
		Host.type(form, R.id.txtArea, "Beskrivelse");
		Host.type(form, R.id.txtStreetName, "Ukendt vej 1");
		send(form, form.getString(R.string.streetNotFound));
		Host.click(form, R.id.btnOnOff);
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		send(form, form.getString(R.string.serviceCannotStarted));
		// No refusal stored the place.
		assertEquals(0, Host.count("SELECT * FROM Locations WHERE name = 'Et sted'"));
	}
}
