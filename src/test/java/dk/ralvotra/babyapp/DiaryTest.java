/*
 * Exercises the diary tab: listing, opening and swiping entries, the add, edit and delete form,
 * attaching a picture that is uploaded to the stub server, and sharing through the stubbed
 * GraphApi. Setup creates a signed-up user and one active child through Host.userWithChild, then
 * inserts entries directly with DataBaseHelper. diary builds MainActivity with tab and diary_id
 * extras and returns the selected tab's activity. Views are reached by child index inside
 * layTopControls and layTabContent, so the tests depend on the order those layouts are built in.
 * jpg writes real JPEG files, so image decoding and byte comparisons work on actual data.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.easy.facebook.android.apicall.GraphApi;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest extends WithStubServer {

	/**
	 * Id of the child that ida created. entry files diary rows under it, so ida must run first.
	 */
	int child;

	void ida(String dob) throws Exception {
		// The dob string is in yyyy/MM/dd HH:mm form.
		child = Host.userWithChild("dea@example.dk", "Ida", 2, dob);
	}

	/**
	 * Inserts the entry with an empty timestamp, finds its id among the rows
	 * selectDiaryIdByTimestamp("") returns, then gives the row a fixed timestamp. That update
	 * keeps the next call's lookup by "" from also matching this row. Returns the new id.
	 */
	int entry(String date, String text) {
		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		db.insertIntoDiary(1, "", child, date, text);
		int id = new Utilities().getLastIntegerRecordFromCursor(db.selectDiaryIdByTimestamp(""), 0);
		db.updateDiaryTimestamp(String.valueOf(id), "2014/03/01 10:00:00");
		db.close();
		return id;
	}

	/**
	 * Creates any missing parent folders, then writes a 40x30 JPEG. Its width of 40 is what the
	 * image-view checks compare against.
	 */
	static File jpg(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** The user picks a file in the picture dialog the app shows; the gallery returns it. */
	static File pick(Activity a, File photo) throws Exception {
		// Only the form needs its picture holder clicked here. On the diary screen the caller
		// opens the dialog first by clicking imgDiary.
		if (a instanceof FormsActivity) {
			Host.click(a, R.id.imgPicHolder);
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 chose the gallery; it answers with a plain file URI for the photo.
		shadowOf(a).receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Host.settle();
		return photo;
	}

	static int width(ImageView v) {
		// Casts the drawable, so an image view that shows no bitmap fails the test with an
		// exception.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	static View top(Activity a, int i) {
		// In the calls below, index 0 goes back to the list, 1 opens the form for the shown entry,
		// and 2 opens an empty form.
		return ((ViewGroup) a.findViewById(R.id.layTopControls)).getChildAt(i);
	}

	static ViewGroup rows(Activity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.layTabContent)).getChildAt(0);
	}

	/**
	 * Sends down, move and up events 40 ms apart at height 200. Moving from 300 to 20 (leftward)
	 * shows the next older entry; the opposite direction goes back.
	 */
	static void swipe(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
	}

	static Activity diary(String tab, int id) throws Exception {
		// A diary_id of 0 asks for the list rather than one entry.
		return Host.main(new Intent().putExtra("tab", tab).putExtra("diary_id", id));
	}

	@Test
	public void listOpenAndSwipeEntriesOfAChildWithThreeEntries() throws Exception {
		ida("2014/01/02 10:00");
		entry("2014/01/02", "Ida kom til verden i dag, og hele familien var samlet");
		int second = entry("2014/02/03", "Første smil");
		int third = entry("2014/03/04", "Ida sov hele natten");
		// Only the second entry has a picture, so only its row and the slideshow show an image.
		jpg(Host.sd("Diaries/" + second + ".jpg"));
		Activity d = diary("diary", 0);
		assertEquals("Dagbog", Host.text(d, R.id.lblHome));
		assertEquals(40, width((ImageView) d.findViewById(R.id.imgSlideShow)));
		ViewGroup rows = rows(d);
		// Three entries give six children. The entries sit at even indexes, newest first: 0 is the
		// third entry, 2 the second and 4 the first.
		assertEquals(6, rows.getChildCount());
		assertEquals(40, width((ImageView) ((ViewGroup) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).getChildAt(0)));
		TextView date = (TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getChildAt(0);
		assertEquals("4. marts 2014", date.getText().toString());
		TextView cut = (TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(4)).getChildAt(1)).getChildAt(1);
		// Long text is cut to 30 characters with "..." appended.
		assertEquals("Ida kom til verden i dag, og h...", cut.getText().toString());

		// Clicking a row switches to the detail scroll view for that entry.
		rows.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.scrDiary).getVisibility());
		assertEquals("Ida sov hele natten", Host.text(d, R.id.lblText));
		assertEquals("Idas dagbog", Host.text(d, R.id.lblHome));
		swipe(d, 300, 20);
		assertEquals("Første smil", Host.text(d, R.id.lblText));
		assertEquals(String.valueOf(second), Host.text(d, R.id.lblDiaryId));
		// The first of these two swipes reaches the oldest entry. The second finds nothing older,
		// so the oldest entry stays shown and the noMoreEntries toast appears.
		swipe(d, 300, 20);
		swipe(d, 300, 20);
		assertEquals("Ida kom til verden i dag, og hele familien var samlet", Host.text(d, R.id.lblText));
		assertEquals(d.getString(R.string.noMoreEntries), ShadowToast.getTextOfLatestToast());
		swipe(d, 20, 300);
		assertEquals("Første smil", Host.text(d, R.id.lblText));
		assertTrue(Host.text(d, R.id.lblSubTitle).startsWith("Ida var 1 måned"));

		// The entry's picture opens StandAloneActivity with the entry id, and clicking the picture
		// there finishes it.
		d.findViewById(R.id.imgDiary).performClick();
		StandAloneActivity picture = Host.next(StandAloneActivity.class);
		assertEquals(String.valueOf(second), Host.text(picture, R.id.lblDiaryIdIMG));
		assertNotNull(((ImageView) picture.findViewById(R.id.imgDiary)).getDrawable());
		picture.findViewById(R.id.imgDiary).performClick();
		assertTrue(picture.isFinishing());

		// Top control 0 returns to the list, which still has six rows.
		top(d, 0).performClick();
		Host.settle();
		assertEquals(View.VISIBLE, d.findViewById(R.id.scrMain).getVisibility());
		assertEquals(6, rows(d).getChildCount());

		// single_diary opens one entry directly by its id.
		Activity single = diary("single_diary", third);
		assertEquals("Ida sov hele natten", Host.text(single, R.id.lblText));
	}

	@Test
	public void addEditAndDeleteAnEntry() throws Exception {
		// Birth 10 days before now; 10 * 86400000L is ten days in milliseconds, and the L keeps
		// the product a long.
		ida(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() - 10 * 86400000L)));
		Activity d = diary("diary", 0);
		assertEquals(0, rows(d).getChildCount());
		top(d, 2).performClick();
		FormsActivity form = Host.next(FormsActivity.class);
		// A new form's date button shows today's date.
		assertEquals(new Utilities().getCurrentDate(), Host.text(form, R.id.btnDate));
		Host.click(form, R.id.btnSave);
		Host.settle();
		assertEquals(form.getString(R.string.mustEnterSomeText), Host.dialogMessage());
		// The text contains double quotes, and the count query below matches it exactly.
		Host.type(form, R.id.txtArea, "Ida kan \"vende\" sig");
		pick(form, jpg(new File(Host.SDCARD, "DCIM/vende.jpg")));
		// Saving returns to the diary tab.
		Host.click(form, R.id.btnSave);
		assertEquals("diary", Host.nextIntent().getStringExtra("tab"));
		Host.settle();
		// Exactly one picture besides pdf_bg.jpg is in Diaries, and the saved row has a non-empty
		// timestamp.
		assertEquals(1, Host.sd("Diaries").list((dir, name) -> !name.equals("pdf_bg.jpg")).length);
		assertEquals(1, Host.count("SELECT * FROM Diary WHERE text = 'Ida kan \"vende\" sig' AND timestamp != ''"));

		d = diary("diary", 0);
		rows(d).getChildAt(0).performClick();
		top(d, 1).performClick();
		form = Host.next(FormsActivity.class);
		assertEquals("Ida kan \"vende\" sig", Host.text(form, R.id.txtArea));
		Host.type(form, R.id.txtArea, "Ida kan vende sig om på maven");
		Host.click(form, R.id.btnSave);
		assertEquals("diary", Host.nextIntent().getStringExtra("tab"));
		Host.settle();
		// After an edit, the row has status 1 and the new text.
		assertEquals(1, Host.count("SELECT * FROM Diary WHERE status = 1 AND text = 'Ida kan vende sig om på maven'"));

		d = diary("diary", 0);
		rows(d).getChildAt(0).performClick();
		top(d, 1).performClick();
		form = Host.next(FormsActivity.class);
		// Delete also returns to the diary tab. The row stays in the table with status 0, and the
		// list no longer shows it.
		Host.click(form, R.id.btnDelete);
		assertEquals("diary", Host.nextIntent().getStringExtra("tab"));
		d = diary("diary", 0);
		assertEquals(0, rows(d).getChildCount());
		assertEquals(1, Host.count("SELECT * FROM Diary WHERE status = 0"));
		// With no entries, the reminder at view id 1 in layTabReminder is visible. Clicking it
		// opens article 1 in the articles tab.
		TextView reminder = (TextView) d.findViewById(R.id.layTabReminder).findViewById(1);
		assertEquals(View.VISIBLE, reminder.getVisibility());
		assertEquals("Læs om din nyfødtes søvn", reminder.getText().toString());
		reminder.performClick();
		Intent article = Host.nextIntent();
		assertEquals("articles", article.getStringExtra("tab"));
		assertEquals(1, article.getIntExtra("article_id", 0));
	}

	@Test
	public void attachAPictureUploadItAndShareTheEntry() throws Exception {
		ida("2014/01/02 10:00");
		entry("2014/01/02", "Ida kom til verden");
		int id = entry("2014/02/03", "Første smil");
		Activity d = diary("single_diary", id);
		d.findViewById(R.id.imgDiary).performClick();
		// The pick is copied byte for byte to Diaries/<id>.jpg and uploaded to the stub server
		// under Uploads/1/Diaries.
		File photo = pick(d, jpg(new File(Host.SDCARD, "DCIM/smil.jpg")));
		byte[] bytes = Files.readAllBytes(photo.toPath());
		assertArrayEquals(bytes, Files.readAllBytes(Host.sd("Diaries/" + id + ".jpg").toPath()));
		try (InputStream in = new URL(Utilities.serverUrl + "Uploads/1/Diaries/" + id + ".jpg").openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// After the upload, no row is left with an empty timestamp.
		assertEquals(0, Host.count("SELECT * FROM Diary WHERE timestamp = ''"));
		d.findViewById(R.id.imgDiary).performClick();
		// A second pick goes through the media content provider instead of a file URI.
		ChildTest.pickFromGallery(d, "sol.jpg");

		// Clears the recorded posts so that index 0 below is this share.
		GraphApi.posts.clear();
		Host.click(d, R.id.imgFbShare);
		Intent share = Host.nextIntent();
		// Builds FacebookShare with the intent the app started, as Android would.
		Robolectric.buildActivity(FacebookShare.class, share).setup();
		Host.settle();
		GraphApi.Post post = GraphApi.posts.get(0);
		// The post message is the entry's date, the subtitle shown and its text, joined by
		// newlines.
		assertEquals("3. februar 2014\n" + Host.text(d, R.id.lblSubTitle) + "\nFørste smil", post.message);
		assertArrayEquals(bytes, post.bytes);

		// Without wifi, tapping share shows the noConnAvailable toast.
		Host.setWifi(false);
		Host.click(d, R.id.imgFbShare);
		assertEquals(d.getString(R.string.noConnAvailable), ShadowToast.getTextOfLatestToast());
	}
}
