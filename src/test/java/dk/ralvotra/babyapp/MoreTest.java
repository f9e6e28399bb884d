/*
 * Drives the more tab and the settings form: articles with collapsible subsections and link
 * handling, adding, editing and deleting a child, changing mail and password on the stub server,
 * Facebook connect, the two sign-out paths, and the rate prompt raised by BackgroundService's
 * timer task. Many settings actions finish after a delay, so clickAndWait polls for the dialog
 * message or the view the form ends on. The call helper talks to the server directly so each test
 * can check server state apart from the UI.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.easy.facebook.android.facebook.FBLoginManager;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest extends WithStubServer {

	/**
	 * Follows child indices from v. For example, group(v, 1, 0) is v's child 1's child 0, and with
	 * no path v itself is returned, cast to ViewGroup.
	 */
	static ViewGroup group(View v, int... path) {
		for (int i : path) {
			v = ((ViewGroup) v).getChildAt(i);
		}
		return (ViewGroup) v;
	}

	/** The settings, opened from the more tab's first row. */
	static FormsActivity settings() throws Exception {
		Activity more = Host.main(new Intent().putExtra("tab", "more"));
		group(more.findViewById(R.id.layTabContent), 0, 0).performClick();
		return Host.next(FormsActivity.class);
	}

	/** Clicks a view whose handler runs two seconds later; waits for the dialog message or the view it ends on. */
	static void clickAndWait(Activity a, int id, String message, int view) throws Exception {
		Host.click(a, id);
		// A non-null message means waiting for that dialog text. Otherwise the wait ends once the
		// view id is found, which marks the return to the settings screen. The second settle runs
		// work left queued after that.
		Host.settle(() -> message != null ? message.equals(Host.dialogMessage()) : a.findViewById(view) != null, 20000);
		Host.settle();
	}

	static void row(FormsActivity f, int i) {
		// Clicks the first child of row i in the controls table.
		group(f.findViewById(R.id.tblControls), i).getChildAt(0).performClick();
	}

	static JSONObject call(int method, String mail, String pass) throws Exception {
		// Builds the same body the app sends: the password MD5-hashed by the app's own Utilities
		// and an empty timestamp, posted straight to the stub server.
		JSONObject body = new JSONObject().put("email", mail).put("password", new Utilities().encodeToMD5(pass)).put("timestamp", "");
		return new Utilities().getJson(Utilities.getServerUrl() + Host.app().getString(method), body);
	}

	@Test
	public void moreArticleOpensASubsectionAndItsVideo() throws Exception {
		Host.userWithChild("mere@example.dk", "Emil", 1, "2014/01/02 10:00");
		Activity more = Host.main(new Intent().putExtra("tab", "more"));
		LinearLayout content = more.findViewById(R.id.layTabContent);
		// Path 1,0,0 reaches the section header, whose first child is the title text.
		assertEquals("Familie og rettigheder", ((TextView) group(content, 1, 0, 0).getChildAt(0)).getText().toString());
		group(content, 1, 0).performClick();
		group(content, 0, 0).performClick();
		assertEquals("Barsel og forældreorlov", ((TextView) more.findViewById(R.id.lblHome)).getText().toString());
		// -1 means the drawable was not created from a resource id, so the picture was loaded from
		// elsewhere.
		assertEquals(-1, shadowOf(((android.widget.ImageView) more.findViewById(R.id.imgSlideShow)).getDrawable()).getCreatedFromResId());
		// 500 is the id the app gives the article's WebView.
		WebView article = more.findViewById(500);
		assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("52 ugers orlov"));
		ViewGroup subsections = group(content, 2);
		// The subsection body carries id 1 and stays GONE until its header is clicked.
		View body = subsections.findViewById(1);
		assertEquals(View.GONE, body.getVisibility());
		subsections.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, body.getVisibility());
		assertTrue(shadowOf((WebView) group(body).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("graviditetsorlov"));
		// A real-time pause followed by settle lets work the app posts with a delay run before the
		// links are checked.
		Thread.sleep(1100);
		Host.settle();
		shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "http://www.media-provider.example/video/a.mp4");
		// Video links open a new activity with the "video" layout instead of loading in the
		// WebView.
		assertEquals("video", Host.nextIntent().getStringExtra("layout"));
		WebView section = (WebView) group(body).getChildAt(0);
		for (WebView v : new WebView[] { article, section })
			assertFalse(v.getSettings().getAllowFileAccessFromFileURLs() || v.getSettings().getAllowUniversalAccessFromFileURLs());
		shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "tel:12345678");
		// tel and mailto links are handed on as intents whose data equals the link.
		assertEquals("tel:12345678", Host.nextIntent().getDataString());
		shadowOf(section).getWebViewClient().shouldOverrideUrlLoading(section, "mailto:info@babyapp.example");
		assertEquals("mailto:info@babyapp.example", Host.nextIntent().getDataString());
	}

	@Test
	public void childAddedEditedAndDeletedFromTheSettings() throws Exception {
		// userWithChild returns the new child's row id, used later to check Emil's status.
		int emil = Host.userWithChild("barn@example.dk", "Emil", 1, "2014/01/02 10:00");
		FormsActivity f = settings();
		assertEquals("Emil", ((Button) group(f.findViewById(R.id.tblControls), 0).getChildAt(0)).getText().toString());
		row(f, 2);
		// Saving with an empty name is refused with mustEnterChildName.
		clickAndWait(f, R.id.clickSave, f.getString(R.string.mustEnterChildName), 0);
		Host.type(f, R.id.txtName, "Ida");
		((Spinner) f.findViewById(R.id.lstGender)).setSelection(2);
		Host.click(f, R.id.imgPicHolder);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(f).getNextStartedActivityForResult().intent;
		// Plays the camera's part by copying an existing picture from the SD card into the file
		// named in EXTRA_OUTPUT.
		Files.copy(Host.sd("MoreArticles/morearticle1.jpg").toPath(), new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
		shadowOf(f).receiveResult(camera, Activity.RESULT_OK, new Intent());
		clickAndWait(f, R.id.clickSave, null, R.id.btnMail);
		// The saved child becomes the active child, so its id is read back from the preferences.
		int ida = Integer.parseInt(Host.prefs().getString("active_child", ""));
		assertEquals(1, Host.count("SELECT * FROM Children WHERE name = 'Ida' AND gender = 2 AND id = " + ida));
		// Adding a child also writes a diary entry about the birth.
		assertEquals(1, Host.count("SELECT * FROM Diary WHERE child = " + ida + " AND text LIKE 'Ida blev født%'"));
		assertTrue(Host.sd("Children/" + ida + ".jpg").isFile());
		assertEquals(0, Host.count("SELECT * FROM Children WHERE timestamp = ''"));

		row(f, 2);
		Host.type(f, R.id.txtName, "Ida Marie");
		clickAndWait(f, R.id.btnSave, null, R.id.btnMail);
		assertEquals(1, Host.count("SELECT * FROM Children WHERE name = 'Ida Marie' AND id = " + ida));
		row(f, 0);
		// Row 0 is Emil. Deleting marks his row with status 0 instead of removing it, while Ida
		// keeps status 1.
		clickAndWait(f, R.id.btnDeleteChild, null, R.id.btnMail);
		assertEquals(1, Host.count("SELECT * FROM Children WHERE status = 0 AND id = " + emil));
		assertEquals(1, Host.count("SELECT * FROM Children WHERE status = 1 AND id = " + ida));

		Activity home = Host.main(new Intent().putExtra("tab", "articles"));
		int[] labels = {R.id.lblSlideShowMain1, R.id.lblSlideShowMain2, R.id.lblSlideShowMain3, R.id.lblSlideShowMain4, R.id.lblSlideShowMain5, R.id.lblSlideShowMain6};
		int[] pictures = {R.id.imgSlideShow1, R.id.imgSlideShow2, R.id.imgSlideShow3, R.id.imgSlideShow4, R.id.imgSlideShow5, R.id.imgSlideShow6};
		for (int i = 0; i < 6; i++) {
			// The home slideshow has six label and picture slots. Only the slot labelled with
			// Ida's name is clicked, opening her form.
			if (Host.text(home, labels[i]).equals("Ida Marie")) {
				Host.click(home, pictures[i]);
			}
		}
		FormsActivity child = Host.next(FormsActivity.class);
		assertEquals("Ida Marie", ((TextView) child.findViewById(R.id.txtName)).getText().toString());
		Host.type(child, R.id.txtName, "Ida M.");
		clickAndWait(child, R.id.btnSave, null, R.id.btnMail);
		assertEquals(1, Host.count("SELECT * FROM Children WHERE name = 'Ida M.' AND id = " + ida));
		// Emil's deleted row still exists, so the table holds two children.
		assertEquals(2, Host.count("SELECT * FROM Children"));
	}

	@Test
	public void mailAndPasswordChangedOnTheServer() throws Exception {
		Host.signUp("mor@example.dk", "hemmelig");
		FormsActivity f = settings();
		// The flag is cleared here and asserted still false after the update, so the update's
		// request must not set it.
		SyncTest.httpOnMainThread = false;
		Host.click(f, R.id.btnMail);
		assertEquals("mor@example.dk", ((TextView) f.findViewById(R.id.txtMail)).getText().toString());
		// Refusals come in this order: an empty repeat field, a malformed mail, passwords that
		// differ, then a wrong stored current password. The last one is answered by the server's
		// own message.
		Host.type(f, R.id.txtRepeatPassword, "");
		clickAndWait(f, R.id.btnUpdate, f.getString(R.string.allFieldsRequired), 0);
		Host.type(f, R.id.txtMail, "mor-example.dk");
		Host.type(f, R.id.txtRepeatPassword, "hemmelig");
		clickAndWait(f, R.id.btnUpdate, f.getString(R.string.emailNotValid), 0);
		Host.type(f, R.id.txtMail, "far@example.dk");
		Host.type(f, R.id.txtPassword, "ny");
		clickAndWait(f, R.id.btnUpdate, f.getString(R.string.passRePassDiff), 0);
		// The stored "pass" preference is what the update sends as the current password, so
		// changing it makes the server refuse.
		Host.prefs().edit().putString("pass", "forkert").commit();
		Host.type(f, R.id.txtMail, "mor@example.dk");
		Host.type(f, R.id.txtRepeatPassword, "ny");
		clickAndWait(f, R.id.btnUpdate, "Den nuværende adgangskode er forkert.", 0);

		Host.prefs().edit().putString("pass", "hemmelig").commit();
		Host.type(f, R.id.txtMail, "far@example.dk");
		clickAndWait(f, R.id.btnUpdate, null, R.id.btnMail);
		// Success relabels the mail button and stores the new password.
		assertEquals("far@example.dk", ((Button) f.findViewById(R.id.btnMail)).getText().toString());
		assertEquals("ny", Host.prefs().getString("pass", ""));
		assertFalse(SyncTest.httpOnMainThread);
		// The server now accepts the new credentials and refuses the old ones.
		assertTrue(call(R.string.loginMethodPath, "far@example.dk", "ny").getJSONObject("LoginUserResult").getBoolean("status"));
		assertFalse(call(R.string.loginMethodPath, "mor@example.dk", "hemmelig").getJSONObject("LoginUserResult").getBoolean("status"));

		// Registering the old address again makes it taken, so the next update gets the server's
		// "in use" refusal and the stored mail stays as it was.
		call(R.string.registerMethodPath, "mor@example.dk", "hemmelig");
		Host.click(f, R.id.btnMail);
		Host.type(f, R.id.txtMail, "mor@example.dk");
		Host.type(f, R.id.txtPassword, "nyere");
		Host.type(f, R.id.txtRepeatPassword, "nyere");
		clickAndWait(f, R.id.btnUpdate, "E-mailadressen er allerede i brug.", 0);
		assertEquals("far@example.dk", Host.prefs().getString("mail", ""));
		assertEquals("nyere", Host.prefs().getString("pass", ""));
	}

	@Test
	public void facebookConnectStoresTheUser() throws Exception {
		Host.signUp("fb@example.dk", "hemmelig");
		FormsActivity f = settings();
		Host.click(f, R.id.btnFbLogin);
		FacebookConnect fb = Host.next(FacebookConnect.class);
		// FacebookConnect finishes at once after storing FBLoginManager.firstName as the Facebook
		// user.
		assertTrue(fb.isFinishing());
		assertEquals(FBLoginManager.firstName, Host.prefs().getString("facebook_user", ""));
		// A freshly built settings form shows the connected label, which proves the state is read
		// from the preferences.
		f = Robolectric.buildActivity(FormsActivity.class, new Intent().putExtra("layout", "settings")).setup().get();
		assertEquals(f.getString(R.string.connected), ((Button) f.findViewById(R.id.btnFbLogin)).getText().toString());
		Host.setWifi(false);
		Host.click(f, R.id.btnFbLogin);
		// Without wifi the button only shows the noConnAvailable toast.
		assertEquals(f.getString(R.string.noConnAvailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutWithSyncUploadsThenEmptiesTheAppAndRestarts() throws Exception {
		Host.userWithChild("ud@example.dk", "Emil", 1, "2014/01/02 10:00");
		FormsActivity f = settings();
		Host.click(f, R.id.btnMail);
		// With a wrong stored password the upload fails, so sign-out starts nothing and Emil stays
		// with an empty timestamp.
		Host.prefs().edit().putString("pass", "forkert").commit();
		Host.click(f, R.id.btnSignOut);
		Host.settle();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertEquals(1, Host.count("SELECT * FROM Children WHERE name = 'Emil' AND timestamp = ''"));
		Host.prefs().edit().putString("pass", "hemmelig").commit();
		Host.click(f, R.id.btnSignOut);
		// With the right password the app restarts at SplashScreen and removes the database,
		// preferences and Diaries folder. The downloaded MoreArticles are kept, and the server's
		// sync already holds Emil.
		assertEquals(SplashScreen.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertFalse(new File(Host.DB).exists());
		assertTrue(Host.prefs().getAll().isEmpty());
		assertFalse(Host.sd("Diaries").exists());
		assertTrue(Host.sd("MoreArticles/1/0.html").isFile());
		assertEquals("Emil", call(R.string.syncMethodPath, "ud@example.dk", "hemmelig").getJSONObject("SyncResult").getJSONArray("children").getJSONObject(0).getString("name"));
	}

	@Test
	public void signOutWithoutWifiWarnsOfRowsSentSinceTheSync() throws Exception {
		Host.userWithChild("uden@example.dk", "Emil", 1, "2014/01/02 10:00");
		FormsActivity f = settings();
		row(f, 0);
		// Saving Emil once gives the server rows that the sign-out warning then refers to.
		clickAndWait(f, R.id.btnSave, null, R.id.btnMail);
		Host.setWifi(false);
		Host.click(f, R.id.btnMail);
		Host.click(f, R.id.btnSignOut);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.no_wifi_signout), Host.dialogMessage());
		// The negative answer cancels the sign-out, while the positive one wipes the app just as a
		// synced sign-out does.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		Host.click(f, R.id.btnSignOut);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SplashScreen.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertTrue(Host.prefs().getAll().isEmpty());
		assertFalse(Host.sd("Diaries").exists());
	}

	@Test
	public void ratePromptInTheForegroundAndItsThreeAnswers() throws Exception {
		BackgroundService service = Robolectric.setupService(BackgroundService.class);
		// The timer task is a non-public inner class, built through its first declared constructor
		// with the service passed as both arguments.
		java.lang.reflect.Constructor<?> c = Class.forName(BackgroundService.class.getName() + "$PostingServiceTimeTask").getDeclaredConstructors()[0];
		c.setAccessible(true);
		Runnable task = (Runnable) c.newInstance(service, service);
		RunningAppProcessInfo app = new RunningAppProcessInfo(Host.app().getPackageName(), android.os.Process.myPid(), null);
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		// While the app's process is in the background the task starts nothing.
		app.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		task.run();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		app.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		for (int answer : new int[] {R.id.rateThisAppRemindMeLaterButton, R.id.rateThisAppYNoButton, R.id.rateThisAppYesButton}) {
			// Preferences are cleared before each answer so every run prompts again. "Remind me
			// later" leaves stopBackgroundService at "0", while no and yes set it to "1".
			Host.prefs().edit().clear().commit();
			task.run();
			CustomDialogBox box = Host.next(CustomDialogBox.class);
			Host.click(box, answer);
			assertTrue(box.isFinishing());
			assertEquals(answer == R.id.rateThisAppRemindMeLaterButton ? "0" : "1", Host.prefs().getString("stopBackgroundService", "0"));
		}
		// The last answer, yes, opened the Play Store page.
		assertEquals("https://play.google.com/store/apps/details?id=dk.ralvotra.babyapp", Host.nextIntent().getDataString());
		// With stopBackgroundService now "1", the task prompts no more.
		task.run();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}
}
