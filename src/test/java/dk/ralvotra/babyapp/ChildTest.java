/*
 * Drives the child-registration forms end to end under Robolectric and checks what ends up in the
 * app's SQLite database, its preferences and the SD card folder. Each test first signs up a new
 * user through Host, because the forms are reached from the screen that sign-up returns. Small
 * helpers then do the user's steps: confirm a date, enter a weight, answer the picture dialog with
 * a camera file or a gallery pick, and press save while waiting past the progress dialog. The
 * nested provider supplies the gallery pick. row flattens a query result into one string so a
 * single assertEquals can check whole rows.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChildTest extends WithStubServer {

	/**
	 * Appends every column of every row as text followed by '|'. Two rows of two columns give
	 * "a|b|c|d|", and an empty result gives "". The database is opened read-only at the app's path
	 * and closed before returning.
	 */
	static String row(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(c.getString(i)).append('|');
		c.close();
		db.close();
		return s.toString();
	}

	/**
	 * Opens the form's date dialog and confirms it with its positive button. m is the zero-based
	 * month DatePicker uses, so passing 0 stores month 01.
	 */
	static void pickDate(Activity a, int y, int m, int d) {
		Host.click(a, R.id.btnDate);
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m, d);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Types grams into the weight dialog and presses its OK button. The form validates the text at
	 * that point: an empty or out-of-range value leaves a message dialog, and the weight button
	 * keeps its old label.
	 */
	static void weight(Activity a, String grams) {
		Host.click(a, R.id.btnWeight);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtWeight)).setText(grams);
		d.findViewById(R.id.btnOK).performClick();
	}

	/** The gallery's media store: a picture's content URI resolves to the file of that name in DCIM. */
	public static class Gallery extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with a one-row, one-column cursor named _data holding the DCIM path
		 * of the URI's last segment. The path is bound as a parameter, and the cursor comes from
		 * an in-memory database. Projection, selection and sort order are ignored.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return SQLiteDatabase.create(null).rawQuery("SELECT ? AS _data", new String[] {Host.SDCARD + "/DCIM/" + uri.getLastPathSegment()});
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The user picks DCIM/name in the gallery. Android requeries the activity's managed cursors when it restarts. */
	static void pickFromGallery(Activity a, String name) throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		// Writes a real JPEG at the path the provider reports, so the app has an actual file to
		// load.
		DiaryTest.jpg(new java.io.File(Host.SDCARD + "/DCIM/" + name));
		// Item 1 of the picture dialog is the gallery choice. The caller must already have opened
		// that dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Returns RESULT_OK for the activity the app just started, with a media content URI whose
		// last segment is the file name.
		shadowOf(a).receiveResult(shadowOf(Host.app()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + name)));
		Host.settle();
		assertEquals(Host.SDCARD + "/DCIM/" + name, Host.text(a, R.id.txtPath));
		// Every cursor the activity manages must still be open after the pick; a closed one would
		// fail when it is requeried.
		for (Cursor c : shadowOf(a).getManagedCursors()) {
			assertFalse("managed cursor closed", c.isClosed());
		}
	}

	/** Clicks save and waits for what follows the progress dialog. */
	static AlertDialog save(Activity a) throws Exception {
		Host.click(a, R.id.clickSave);
		// The save click first shows a progress dialog. Keeping a reference to it lets the wait
		// end as soon as any other dialog replaces it, within 10 seconds. That newer dialog, a
		// confirmation or an error, is returned.
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.settle(() -> ShadowDialog.getLatestDialog() != progress, 10000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void bornChildWithCameraPhotoIsSavedAndClosedToTheTabs() throws Exception {
		BabyAppActivity a = Host.signUp("eva@example.dk", "hemmelig");
		Host.click(a, R.id.btnBorn);
		// The length spinner already shows its default before any input.
		assertEquals("50cm", ((Spinner) a.findViewById(R.id.lstLength)).getSelectedItem());
		Host.type(a, R.id.txtName, "Emil");
		((Spinner) a.findViewById(R.id.lstGender)).setSelection(1);
		((Spinner) a.findViewById(R.id.lstColorDialog)).setSelection(3);
		pickDate(a, 2014, 0, 2);
		Host.click(a, R.id.btnTime);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Time 10:05 becomes the time part of the stored dob.
		t.updateTime(10, 5);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		weight(a, "3400");
		// Once the weight is accepted, the button shows it with a "g" suffix.
		assertEquals("3400g", Host.text(a, R.id.btnWeight));

		Host.click(a, R.id.imgPicHolder);
		// Item 0 is the camera. The app passes an output URI in EXTRA_OUTPUT, and the test writes
		// an 80x60 JPEG there itself before returning RESULT_OK with an empty intent, as a camera
		// that saved to that location would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		assertEquals(out.getPath(), Host.text(a, R.id.txtPath));
		assertNotNull(((ImageView) a.findViewById(R.id.imgPicHolder)).getDrawable());

		AlertDialog confirm = save(a);
		assertEquals(a.getString(R.string.btnSave), shadowOf(confirm).getTitle().toString());
		// The confirmation is titled with the save label. Its item 0 leads to the tabs
		// (MainActivity).
		shadowOf(confirm).clickOnItem(0);
		assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		Host.settle();
		// The new child's id comes from the active_child preference ("0" if absent) and is the
		// expected first column below.
		String id = Host.prefs().getString("active_child", "0");
		assertEquals(id + "|Emil|1|2014/01/02 10:05|3400|50|4|",
				row("SELECT id, name, gender, dob, weight, length, colod FROM Children"));
		// Saving a born child also writes one generated diary entry, dated the day of birth.
		assertEquals(id + "|2014/01/02|Emil blev født 2. januar 2014 på en dejlig dag. Han er en sund dreng og alle er glade.|",
				row("SELECT child, date, text FROM Diary"));
		// The photo is copied to Children/<id>.jpg, and the camera's own file is then removed.
		assertTrue(Host.sd("Children/" + id + ".jpg").length() > 0);
		assertFalse(new java.io.File(out.getPath()).exists());
	}

	@Test
	public void bornFormRefusesMistakesThenSavesAndOffersAFreshForm() throws Exception {
		BabyAppActivity a = Host.signUp("ole@example.dk", "hemmelig");
		// Opens the born form directly rather than through its button.
		a.openBornLayout(null);
		weight(a, "");
		assertEquals(a.getString(R.string.enterSomeValue), Host.dialogMessage());
		// 7000 grams is outside the accepted range, so the weight button keeps its default label.
		weight(a, "7000");
		assertEquals(a.getString(R.string.valueMustBeInRange), Host.dialogMessage());
		assertEquals(a.getString(R.string.btnDefaultWeight), Host.text(a, R.id.btnWeight));
		// Saving without a name returns an error dialog and writes no row.
		assertEquals(a.getString(R.string.childNameRequired), shadowOf(save(a)).getMessage().toString());
		assertEquals("", row("SELECT * FROM Children"));

		Host.type(a, R.id.txtName, "Ida");
		Host.click(a, R.id.imgPicHolder);
		pickFromGallery(a, "ida.jpg");
		// Item 1 of the confirmation keeps the user on a fresh form instead of opening the tabs.
		// The name is cleared, the color spinner again lists 7 entries, and no activity is
		// started.
		shadowOf(save(a)).clickOnItem(1);
		assertEquals("", Host.text(a, R.id.txtName));
		assertEquals(7, ((Spinner) a.findViewById(R.id.lstColorDialog)).getCount());
		Host.settle();
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// The untouched spinners store gender 0 and color 1.
		assertEquals("Ida|0|1|", row("SELECT name, gender, colod FROM Children"));
	}

	@Test
	public void pregnantStoresTheUnbornChildAndOpensTheTabs() throws Exception {
		BabyAppActivity a = Host.signUp("mia@example.dk", "hemmelig");
		Host.click(a, R.id.btnPregnant);
		pickDate(a, 2015, 2, 4);
		((Spinner) a.findViewById(R.id.lstGender)).setSelection(2);
		// Done saves without any save dialog and starts the tabs straight away.
		Host.click(a, R.id.btnDone);
		assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		String id = Host.prefs().getString("active_child", "0");
		// An unborn child is stored under the name "Unborn", with only a date in dob, and gets one
		// diary entry.
		assertEquals(id + "|Unborn|2|2015/03/04|1|", row("SELECT id, name, gender, dob, colod FROM Children"));
		assertEquals(id + "|Unborn child|", row("SELECT child, text FROM Diary"));
	}
}
