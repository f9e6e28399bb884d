/*
 * Runs sign-up, upload and sign-in against the stub server as one story, then checks the sign-in
 * and sign-up refusals. The first test uploads rows made on one device, then wipes the device and
 * preferences. It signs in again and expects those rows, the preferences and the background
 * service back, then runs SplashScreen with the server up and then down. A static logging handler
 * watches HTTP header records to prove no request runs on the main thread.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends WithStubServer {

	/** The app's HTTP client logs each request's headers; true once one went out on the main (UI) thread. */
	static boolean httpOnMainThread;
	static final java.util.logging.Logger HEADERS = java.util.logging.Logger.getLogger("org.apache.http.headers");
	static {
		// The logger drops records below its level before any handler sees them, so FINE is needed
		// for lower-level header records to reach the handler below.
		HEADERS.setLevel(java.util.logging.Level.FINE);
		HEADERS.addHandler(new java.util.logging.Handler() {
			// The flag is ORed, so one request on the main looper's thread keeps it true until a
			// test resets it.
			public void publish(java.util.logging.LogRecord r) { httpOnMainThread |= android.os.Looper.getMainLooper().isCurrentThread(); }
			public void flush() {}
			public void close() {}
		});
	}

	@Test
	public void signUpUploadThenSignInOnANewDeviceBringsContentAndRows() throws Exception {
		httpOnMainThread = false;
		BabyAppActivity welcome = Host.signUp("anna@example.dk", "hemmelig");
		assertFalse(httpOnMainThread);
		assertNotNull(welcome.findViewById(R.id.btnBorn));
		assertEquals("anna@example.dk", Host.prefs().getString("mail", ""));
		assertTrue(Host.count("SELECT * FROM Articles") > 0);
		assertTrue(Host.sd("Articles/1/0.html").isFile());

		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		db.insertIntoChildren(1, "", "Emil", 1, "2014/01/02 10:00", 3500.0, 52.0, 2);
		db.insertIntoDiary(1, "", 1, "2014/01/02", "Emil kom til verden");
		db.close();
		new UploadSynchronization(welcome).execute("");
		// The upload runs off the UI thread, and settle waits for it before the device is wiped.
		Host.settle();

		// With a new device and empty preferences, the rows checked below can only come from the
		// server.
		Host.device(true, true);
		Host.prefs().edit().clear().commit();
		Intent main = Host.signIn("anna@example.dk", "hemmelig");
		assertFalse(httpOnMainThread);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Host.settle();
		// Each count must be exactly one, so the download must not duplicate rows.
		assertEquals(1, Host.count("SELECT * FROM Children WHERE name = 'Emil'"));
		assertEquals(1, Host.count("SELECT * FROM Diary WHERE text = 'Emil kom til verden'"));
		assertTrue(Host.count("SELECT * FROM Categories") > 0);
		assertEquals("yes", Host.prefs().getString("remembered", ""));
		assertEquals("1", Host.prefs().getString("active_child", ""));
		assertEquals(BackgroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

		Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(BabyAppActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		// With the server up, the update started from the splash screen must set afterUpdate
		// within 20000.
		Host.settle(() -> Host.prefs().getBoolean("afterUpdate", false), 20000);

		Host.stopServer();
		// With the server stopped, the stored timestamp must stay as written, so a failed update
		// does not advance it.
		Host.prefs().edit().putString("timestamp", "2014/01/02 10:00:00").commit();
		Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(BabyAppActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertEquals("2014/01/02 10:00:00", Host.prefs().getString("timestamp", ""));
	}

	@Test
	public void signInAndSignUpRefuseWhatTheyCheck() throws Exception {
		// Signs up first so the mail already exists for the refusals below. Each check reads the
		// dialog that the last action opened.
		Host.signUp("bo@example.dk", "hemmelig");
		Host.prefs().edit().clear().commit();
		BabyAppActivity start = Host.start();
		Host.click(start, R.id.btnExistingUser);
		Host.type(start, R.id.txtEmail, "bo@example.dk");
		Host.type(start, R.id.txtPassword, "forkert");
		start.signIn();
		assertEquals(start.getString(R.string.loginFailedBody), Host.dialogMessage());
		Host.type(start, R.id.txtPassword, "");
		start.signIn();
		assertEquals(start.getString(R.string.allFieldsRequired), Host.dialogMessage());

		start.openRegisterLayout(null);
		Host.type(start, R.id.txtEmail, "bo@example.dk");
		Host.type(start, R.id.txtPassword, "a");
		Host.type(start, R.id.txtRePassword, "b");
		start.signUp();
		assertEquals(start.getString(R.string.passRePassDiff), Host.dialogMessage());
		Host.type(start, R.id.txtRePassword, "a");
		start.signUp();
		// An already registered mail gives a message that is matched only on the word "allerede".
		assertTrue(Host.dialogMessage(), Host.dialogMessage().contains("allerede"));
		Host.type(start, R.id.txtEmail, "bo-example.dk");
		start.signUp();
		assertEquals(start.getString(R.string.emailNotValid), Host.dialogMessage());

		// With wifi off, opening the login layout alone brings up no_sign_in.
		Host.setWifi(false);
		start.openLoginLayout(null);
		assertEquals(start.getString(R.string.no_sign_in), Host.dialogMessage());
	}
}
