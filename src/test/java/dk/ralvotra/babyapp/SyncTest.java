package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		Host.device(true, true);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopServer();
	}

	static SharedPreferences prefs() {
		return Host.app().getSharedPreferences("customPreferences", 0);
	}

	static int count(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void signUpUploadThenSignInOnANewDeviceBringsContentAndRows() throws Exception {
		BabyAppActivity welcome = Host.signUp("anna@example.dk", "hemmelig");
		assertNotNull(welcome.findViewById(R.id.btnBorn));
		assertEquals("anna@example.dk", prefs().getString("mail", ""));
		assertTrue(count("SELECT * FROM Articles") > 0);
		assertTrue(Host.sd("Articles/1/0.html").isFile());

		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		db.insertIntoChildren(1, "", "Emil", 1, "2014/01/02 10:00", 3500.0, 52.0, 2);
		db.insertIntoDiary(1, "", 1, "2014/01/02", "Emil kom til verden");
		db.close();
		new UploadSynchronization(welcome).execute("");
		Host.settle();

		Host.device(true, true);
		prefs().edit().clear().commit();
		Intent main = Host.signIn("anna@example.dk", "hemmelig");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Host.settle();
		assertEquals(1, count("SELECT * FROM Children WHERE name = 'Emil'"));
		assertEquals(1, count("SELECT * FROM Diary WHERE text = 'Emil kom til verden'"));
		assertTrue(count("SELECT * FROM Categories") > 0);
		assertEquals("yes", prefs().getString("remembered", ""));
		assertEquals("1", prefs().getString("active_child", ""));
		assertEquals(BackgroundService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

		Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(BabyAppActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		Host.settle(() -> prefs().getBoolean("afterUpdate", false), 20000);
	}

	@Test
	public void signInAndSignUpRefuseWhatTheyCheck() throws Exception {
		Host.signUp("bo@example.dk", "hemmelig");
		prefs().edit().clear().commit();
		BabyAppActivity start = Host.start();
		Host.click(start, R.id.btnExistingUser);
		Host.type(start, R.id.txtEmail, "bo@example.dk");
		Host.type(start, R.id.txtPassword, "forkert");
		start.signIn();
		assertEquals(start.getString(R.string.loginFailedBody), dialogMessage());
		Host.type(start, R.id.txtPassword, "");
		start.signIn();
		assertEquals(start.getString(R.string.allFieldsRequired), dialogMessage());

		start.openRegisterLayout(null);
		Host.type(start, R.id.txtEmail, "bo@example.dk");
		Host.type(start, R.id.txtPassword, "a");
		Host.type(start, R.id.txtRePassword, "b");
		start.signUp();
		assertEquals(start.getString(R.string.passRePassDiff), dialogMessage());
		Host.type(start, R.id.txtRePassword, "a");
		start.signUp();
		assertTrue(dialogMessage(), dialogMessage().contains("allerede"));
		Host.type(start, R.id.txtEmail, "bo-example.dk");
		start.signUp();
		assertEquals(start.getString(R.string.emailNotValid), dialogMessage());

		Host.setWifi(false);
		start.openLoginLayout(null);
		assertEquals(start.getString(R.string.no_sign_in), dialogMessage());
	}
}
