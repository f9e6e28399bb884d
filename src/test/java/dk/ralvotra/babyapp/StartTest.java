package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserReachesStartScreenWithContentUnpacked() throws Exception {
		Host.device(true, true);
		Robolectric.buildActivity(SplashScreen.class).setup();
		BabyAppActivity start = Host.next(BabyAppActivity.class);
		assertEquals("1", Host.app().getSharedPreferences("customPreferences", 0).getString("unzipNotFailed", ""));
		assertNotNull(start.findViewById(R.id.btnNewUser));
		assertNotNull(((android.widget.ImageView) start.findViewById(R.id.imgBaby)).getDrawable());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, db.rawQuery("SELECT * FROM Children", null).getCount());
		db.close();
		for (String folder : new String[] {"Articles", "MoreArticles", "Locations"}) {
			assertTrue(folder, Host.sd(folder).list().length > 0);
		}
	}

	@Test
	public void startWithoutSdCardSaysSoOnTheStartScreen() throws Exception {
		Host.device(false, true);
		Robolectric.buildActivity(SplashScreen.class).setup();
		Host.next(BabyAppActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.sdCardRequired), shadowOf(dialog).getMessage().toString());
	}
}
