/*
 * Launches SplashScreen on a fresh device and checks the start screen it leads to. With a card,
 * the bundled content is unpacked onto it and no child exists yet. Without one, the start screen
 * shows the sdCardRequired dialog.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserReachesStartScreenWithContentUnpacked() throws Exception {
		Host.device(true, true);
		Robolectric.buildActivity(SplashScreen.class).setup();
		BabyAppActivity start = Host.next(BabyAppActivity.class);
		assertEquals("1", Host.prefs().getString("unzipNotFailed", ""));
		assertNotNull(start.findViewById(R.id.btnNewUser));
		assertNotNull(((android.widget.ImageView) start.findViewById(R.id.imgBaby)).getDrawable());
		assertEquals(0, Host.count("SELECT * FROM Children"));
		assertTrue(Host.sd("Diaries/pdf_bg.jpg").isFile());
		for (String file : new String[] {"Articles/3/0.html", "MoreArticles/1/0.html", "Locations/1.jpg"}) {
			assertTrue(file, Host.sd(file).isFile());
		}
	}

	@Test
	public void startWithoutSdCardSaysSoOnTheStartScreen() throws Exception {
		// The first device flag is false here, the case the test names as having no SD card.
		Host.device(false, true);
		Robolectric.buildActivity(SplashScreen.class).setup();
		Host.next(BabyAppActivity.class);
		assertEquals(Host.app().getString(R.string.sdCardRequired), Host.dialogMessage());
	}
}
