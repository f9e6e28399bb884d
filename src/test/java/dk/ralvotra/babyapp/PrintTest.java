/*
 * Checks the diary's print form: it refuses a missing or malformed address, then builds a PDF of
 * the child's diary and starts both a mail intent and the diary tab. The test seeds five entries
 * and a photo for one of them, then reads the mailed PDF back with iText to check page count,
 * footers, entry order and one added background image per page.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends WithStubServer {

	/** Opens the print form with the diary tab's print button (second in its top controls). */
	static FormsActivity print() throws Exception {
		android.app.Activity diary = Host.main(new Intent().putExtra("tab", "diary"));
		((android.view.ViewGroup) diary.findViewById(R.id.layTopControls)).getChildAt(1).performClick();
		return Host.next(FormsActivity.class);
	}

	@Test
	public void fiveEntriesGiveATwoPagePdfMailedToTheTypedAddress() throws Exception {
		int child = Host.userWithChild("mor@example.dk", "Ida", 2, "2014/01/02 10:00");
		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		for (int i = 1; i <= 5; i++) {
			// Five entries, dated from 2014/02/10 to 2014/06/10 and numbered 1 to 5, are what fill
			// two pages.
			db.insertIntoDiary(1, "", child, "2014/0" + (i + 1) + "/10", "Indslag nummer " + i);
		}
		Cursor c = db.selectFromDiary(child);
		c.moveToFirst();
		db.close();
		// Column 2 of the first row returned by selectFromDiary names that entry's photo file, and
		// a bundled JPEG is copied there.
		Files.copy(Paths.get("src/main/assets/pdf_bg.jpg"), Host.sd("Diaries/" + c.getInt(2) + ".jpg").toPath());
		c.close();

		FormsActivity form = print();
		Host.click(form, R.id.btnSendDiary);
		Host.settle(() -> Host.dialogMessage().equals(form.getString(R.string.mustEnterEmail)), 20000);
		Host.type(form, R.id.txtMail, "far@");
		Host.click(form, R.id.btnSendDiary);
		Host.settle(() -> Host.dialogMessage().equals(form.getString(R.string.emailNotValid)), 20000);
		// After the refusals the form is still open and nothing has been started.
		assertTrue(!form.isFinishing() && shadowOf(Host.app()).peekNextStartedActivity() == null);

		Host.type(form, R.id.txtMail, "far@example.dk");
		Host.click(form, R.id.btnSendDiary);
		Intent a = Host.nextIntent(), b = Host.nextIntent();
		// The two intents may come in either order, so the mail is picked by its ACTION_SEND
		// action.
		Intent mail = Intent.ACTION_SEND.equals(a.getAction()) ? a : b, tabs = mail == a ? b : a;
		assertEquals(MainActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals("diary", tabs.getStringExtra("tab"));
		assertArrayEquals(new String[] {"far@example.dk"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Ida" + form.getString(R.string.sDiary), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Host.settle(form::isFinishing, 20000);

		Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		String page1 = PdfTextExtractor.getTextFromPage(reader, 1), page2 = PdfTextExtractor.getTextFromPage(reader, 2);
		PdfReader temp = new PdfReader(Host.sd("Diaries/diary_temp.pdf").getPath());
		for (int p = 1; p <= 2; p++) {
			// On every page the mailed PDF has exactly one more XObject than diary_temp.pdf,
			// namely the background image.
			assertEquals("background", temp.getPageResources(p).getAsDict(PdfName.XOBJECT).size() + 1, reader.getPageResources(p).getAsDict(PdfName.XOBJECT).size());
		}
		// The newest entry, number 5, is on page 1 and the oldest on page 2, each page carrying an
		// "x of 2" footer.
		assertTrue(page1, page1.contains("Ida") && page1.contains("Side 1 af 2") && page1.contains("Indslag nummer 5"));
		assertTrue(page2, page2.contains("Side 2 af 2") && page2.contains("Indslag nummer 1"));
	}
}
