/*
 * Holds no instance state and gives the activities shared helpers. These cover paths under the app
 * folder on external storage, date formatting and parsing, JSON over HTTP, file and zip handling,
 * bitmap decoding and scaling, and spinner filling. They also cover per-child colours and pronoun
 * text, diary loading, PDF stamping, mail and geocoding. Many helpers open their own
 * DataBaseHelper, query it and close it within one call, so callers need no open database. Cursor
 * readers walk to the last row, and the stream helpers close the streams they are given.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {

	public static String serverUrl = "http://localhost:8080/";

	/**
	 * TOPBARS, TABBARS and COLOR_NAMES are parallel arrays: index i is the same colour in all
	 * three, and a child's stored colour number n selects index n-1.
	 */
	private static final int[] TOPBARS = { R.drawable.topbar_green, R.drawable.topbar_orange, R.drawable.topbar_yellow,
			R.drawable.topbar_red, R.drawable.topbar_purple, R.drawable.topbar_blue, R.drawable.topbar_gray };
	private static final int[] TABBARS = { R.drawable.tabbar_green, R.drawable.tabbar_orange, R.drawable.tabbar_yellow,
			R.drawable.tabbar_red, R.drawable.tabbar_purple, R.drawable.tabbar_blue, R.drawable.tabbar_gray };
	private static final int[] COLOR_NAMES = { R.string.green, R.string.orange, R.string.yellow, R.string.red,
			R.string.purple, R.string.blue, R.string.gray };

	public Utilities() {
	}

	/* Paths, URLs, times */

	public static String GetAppFolder() {
		return "BabyApp";
	}

	/**
	 * Joins external storage, the app folder and sub; an empty sub yields the folder path with a
	 * trailing slash.
	 */
	private static String appDir(String sub) {
		return Environment.getExternalStorageDirectory().getPath() + "/" + GetAppFolder() + "/" + sub;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static String getInitialTimestamp() {
		return Synchronization.initialDate;
	}

	private static String now(String format) {
		// Locale.US keeps the digits ASCII; the device's default time zone applies.
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}

	public String getCurrentTimestamp() {
		return now("yyyy/MM/dd HH:mm:ss");
	}

	public String getCurrentDate() {
		return now("dd/MM/yyyy");
	}

	public String getCurrentTime() {
		return now("HH:mm");
	}

	public void updateTxtDateDisplay(Button button, int day, int month, int year) {
		// month is zero-based, so month 0 prints as 01.
		button.setText(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year));
	}

	public void updateTxtTimeDisplay(Button button, int hour, int minute) {
		button.setText(String.format(Locale.US, "%02d:%02d", hour, minute));
	}

	private static SimpleDateFormat utcFormat(String format, Locale locale) {
		SimpleDateFormat f = new SimpleDateFormat(format, locale);
		// UTC keeps daylight-saving shifts out of day differences, and non-lenient parsing rejects
		// values such as month 13 instead of rolling them over.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	private static Date parseYmd(String date) {
		try {
			// Only the first 10 characters are parsed, with hyphens turned into slashes, so both
			// yyyy-MM-dd values and yyyy/MM/dd HH:mm:ss timestamps work; null, short or malformed
			// input gives null.
			return utcFormat("yyyy/MM/dd", Locale.US).parse(date.substring(0, 10).replace('-', '/'));
		} catch (Exception e) {
			return null;
		}
	}

	public String parseDate(String date, Context context) {
		// Unparseable input is returned unchanged, with null as an empty string; a parsed date is
		// printed with the full Danish month name.
		Date d = parseYmd(date);
		if (d == null)
			return date == null ? "" : date;
		return utcFormat("d. MMMM yyyy", new Locale("da", "DK")).format(d);
	}

	public Integer childDaysFromBirth(String dob, String now) {
		Date from = parseYmd(dob), to = parseYmd(now);
		if (from == null || to == null)
			return 0;
		// Whole days between the two UTC midnights, truncated; the result is negative if now comes
		// first, and 0 if either date fails to parse.
		return (int) ((to.getTime() - from.getTime()) / 86400000L);
	}

	public String childAge(String dob, String date, Context context) {
		// Negative ages are clamped to 0. Example: 400 days gives 1 year (singular), 45 gives 1
		// month, 364 gives 12 months and 30 gives 30 days.
		int days = Math.max(0, childDaysFromBirth(dob, date));
		int n = days, one = R.string.day, many = R.string.days;
		if (days >= 365) {
			n = days / 365; one = R.string.year; many = R.string.years;
		} else if (days >= 31) {
			n = days / 30; one = R.string.month; many = R.string.months;
		}
		return n + " " + context.getString(n == 1 ? one : many);
	}

	/* Validation and hashing */

	public boolean isFieldEmpty(EditText field) {
		return field.getText().toString().trim().length() == 0;
	}

	public boolean isEmailValid(String mail) {
		return mail != null && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}

	public String encodeToMD5(String text) {
		try {
			// Each byte becomes two lowercase hex digits, giving 32 characters; any failure, null
			// text included, returns an empty string.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/* Network */

	private HttpResponse post(String url, String json) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);
		// A new DefaultHttpClient is made for each request, and the body is sent as UTF-8
		// application/json.
		return new DefaultHttpClient().execute(post);
	}

	public HttpResponse sendJson(String url, JSONObject body) throws ClientProtocolException, IOException {
		return post(url, body.toString());
	}

	public JSONObject getJson(String url, JSONObject body) {
		return getJsonWithString(url, body.toString());
	}

	public JSONObject getJsonWithString(String url, String jsonBody) {
		try {
			// The status code is not checked: any body that parses as JSON is returned, while a
			// network error or a non-JSON body gives null.
			return new JSONObject(EntityUtils.toString(post(url, jsonBody).getEntity(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public void downloadFile(String url, String filePath) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			// Non-200 or empty responses write no file; consuming the entity releases the
			// connection.
			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
				EntityUtils.consume(response.getEntity());
				return;
			}
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			// copyFileStreams closes both the response stream and the file.
			copyFileStreams(response.getEntity().getContent(), new FileOutputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String convertImageToBase64(String path, Context context) {
		try {
			// NO_WRAP keeps the result on one line; a read error gives an empty string.
			return Base64.encodeToString(readAll(new FileInputStream(path)), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	/* Cursors */

	public Integer getLastIntegerRecordFromCursor(Cursor cursor, int column) {
		Integer record = 0;
		// Visits every row and keeps the last value; a null or empty cursor gives 0. The cursor is
		// left past its last row and stays open.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				record = cursor.getInt(column);
			} while (cursor.moveToNext());
		}
		return record;
	}

	public String getLastStringRecordFromCursor(Cursor cursor, int column) {
		String record = null;
		// Same walk as above, giving null for a null or empty cursor.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				record = cursor.getString(column);
			} while (cursor.moveToNext());
		}
		return record;
	}

	/* Files */

	public boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	public void copyFile(String from, String to) throws IOException {
		copyFileStreams(new FileInputStream(from), new FileOutputStream(to));
	}

	public void copyFileStreams(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Stops at the first read that returns 0 or -1.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			// Both streams are closed even when copying fails, so callers must not reuse them
			// afterwards.
			in.close();
			out.close();
		}
	}

	private byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyFileStreams(in, out);
		return out.toByteArray();
	}

	public void delete(File file) throws IOException {
		// Deletes depth-first; listFiles is null for plain files and missing paths, which ends the
		// recursion. A path that no longer exists is not an error, but one that cannot be deleted
		// throws.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (file.exists() && !file.delete())
			throw new IOException("Failed to delete file: " + file);
	}

	public void createNeededDirs() {
		for (String sub : new String[] { "Diaries", "Children", "Locations", "Articles", "MoreArticles" })
			new File(appDir(sub)).mkdirs();
	}

	public void createNoMediaFile() {
		try {
			new File(appDir("")).mkdirs();
			// createNewFile leaves an existing file alone without raising an error.
			new File(appDir(".nomedia")).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean folderEmpty(String sub) {
		File[] files = new File(appDir(sub)).listFiles();
		// A missing folder, or a path that is not a directory, counts as empty.
		return files == null || files.length == 0;
	}

	public boolean articlesNotExist() {
		return folderEmpty("Articles");
	}

	public boolean moreArticlesNotExist() {
		return folderEmpty("MoreArticles");
	}

	public boolean locationsNotExist() {
		return folderEmpty("Locations");
	}

	private void unpackZip(Context context, String folder) throws IOException {
		File dir = new File(appDir(folder));
		dir.mkdirs();
		// Reads the asset <folder>.zip and writes each entry under the matching app folder,
		// overwriting existing files.
		ZipInputStream zip = new ZipInputStream(context.getAssets().open(folder + ".zip"));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A file entry can come before its directory entry, so parent folders are created
				// for each file.
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = zip.read(buffer)) > 0)
					fos.write(buffer, 0, n);
				fos.close();
			}
		} finally {
			zip.close();
		}
	}

	public void unpackZipArticles(Context context) throws IOException {
		unpackZip(context, "Articles");
	}

	public void unpackZipMoreArticles(Context context) throws IOException {
		unpackZip(context, "MoreArticles");
	}

	public void unpackZipLocations(Context context) throws IOException {
		unpackZip(context, "Locations");
	}

	public void deleteAllArticleFilesForParent(int articleId) {
		// Removes everything inside Articles/<articleId> but keeps that folder; a failure on one
		// entry is printed and the remaining entries are still deleted.
		File[] files = new File(appDir("Articles/" + articleId)).listFiles();
		if (files != null)
			for (File f : files)
				try {
					delete(f);
				} catch (IOException e) {
					e.printStackTrace();
				}
	}

	public String getHtmlFromFile(String path) {
		try {
			// Decodes the whole file as UTF-8; a read error gives an empty string.
			return new String(readAll(new FileInputStream(path)), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public String getHtmlFromFileBetterPerformance(String path) {
		return getHtmlFromFile(path);
	}

	public void deleteTemporaryCameraImageIfExists(String path) {
		if (path == null)
			return;
		File f = new File(path);
		// Deletes only files named tmp_avatar_... that sit directly in the external storage root;
		// other paths are left alone.
		if (f.getName().startsWith("tmp_avatar_")
				&& Environment.getExternalStorageDirectory().getPath().equals(f.getParent()) && f.exists())
			f.delete();
	}

	public byte[] readBytes(Context context, Uri uri) throws IOException {
		return readAll(context.getContentResolver().openInputStream(uri));
	}

	/* Images */

	public Bitmap decodeFile(String path, int size) {
		// A first pass reads only the bounds. Then inSampleSize doubles while both halved sides
		// stay at least size. Example: 2000x1500 with size 300 stops at 4 and decodes 500x375. A
		// size of 0 or less decodes at full resolution, and a missing file gives null.
		if (!isFileExist(path))
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (size > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int scale = 1;
			while (options.outWidth / scale / 2 >= size && options.outHeight / scale / 2 >= size)
				scale *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private static Bitmap fit(Bitmap b, int width, int height, int maxWidth, int maxHeight) {
		// The factor is capped at 1, so images only shrink, keeping their aspect ratio and at
		// least 1 px per side. Example: 1600x900 into 800x600 uses 0.5 and gives 800x450.
		float f = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(width * f)), Math.max(1, Math.round(height * f)), true);
	}

	public Bitmap scaledImageLandscape(Bitmap b, int width, int height) {
		// width and height are the caller's values, not read from the bitmap.
		return fit(b, width, height, 800, 600);
	}

	public Bitmap scaledImagePortrait(Bitmap b, int width, int height) {
		return fit(b, width, height, 600, 800);
	}

	public Bitmap scaledImageLocation(Bitmap b, int width, int height) {
		// Uses the bitmap's own size and treats the given width and height as limits.
		return fit(b, b.getWidth(), b.getHeight(), width, height);
	}

	public void addDefaultBabyPic(String isRemembered, ImageView imgBaby, AlertDialog.Builder builder, String activeChild) {
		Bitmap bitmap = null;
		// The child's photo is used only when isRemembered is "yes" and a child other than "0" is
		// active; otherwise, or if no photo decodes, the default drawable is set.
		if ("yes".equals(isRemembered) && !"0".equals(activeChild))
			bitmap = decodeFile(appDir("Children/" + activeChild + ".jpg"), 300);
		if (bitmap != null)
			imgBaby.setImageBitmap(bitmap);
		else
			imgBaby.setImageResource(R.drawable.default_baby_img);
	}

	/* Views */

	public void colorizeApplication(Context context, RelativeLayout topBar, RadioGroup tabBar) {
		int colod = 0;
		// active_child must hold an integer string; the database is opened only when that number
		// is above 0.
		int childId = Integer.parseInt(context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("active_child", "0"));
		if (childId > 0) {
			DataBaseHelper database = new DataBaseHelper(context);
			database.openDataBase();
			Cursor child = database.selectChildColorById(childId);
			colod = getLastIntegerRecordFromCursor(child, 0);
			child.close();
			database.close();
		}
		// Colours outside 1..7 fall back to index 0. Example: colour 3 picks the third top bar and
		// tab bar images.
		int i = colod >= 1 && colod <= TOPBARS.length ? colod - 1 : 0;
		if (topBar != null)
			topBar.setBackgroundResource(TOPBARS[i]);
		if (tabBar != null)
			tabBar.setBackgroundResource(TABBARS[i]);
	}

	public int convertDpToPx(int value, Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Adding 0.5 rounds to the nearest pixel. Example: 11 dp at density 1.5 is 16.5 + 0.5,
		// giving 17 px.
		return (int) (value * metrics.density + 0.5f);
	}

	public void resizeTopPicDependsOnScreen(FrameLayout frame, Display display) {
		ViewGroup.LayoutParams params = frame.getLayoutParams();
		// The height is half the display width, giving a 2:1 frame at full width.
		int height = display.getWidth() / 2;
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.height = height;
		frame.setLayoutParams(params);
	}

	public void resizeSectionPicsDependsOnScreen(FrameLayout tile, Display display) {
		// A tile is a third of the display wide and 0.58 of that tall. Example: width 1080 gives
		// 360 by 208.
		if (tile != null)
			tile.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() / 3, (int) (display.getWidth() / 3 * 0.58)));
	}

	public void resizeSectionMasksDependsOnScreen(LinearLayout mask, Display display) {
		if (mask != null)
			mask.setLayoutParams(new FrameLayout.LayoutParams(display.getWidth() / 3, (int) (display.getWidth() / 3 * 0.58)));
	}

	public void nullViewDrawablesRecursive(View root) {
		if (root == null)
			return;
		// Children are cleared before their parent; every view loses its background, and
		// ImageViews also lose their drawable.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				nullViewDrawablesRecursive(((ViewGroup) root).getChildAt(i));
		if (root instanceof ImageView)
			((ImageView) root).setImageDrawable(null);
		root.setBackground(null);
	}

	public Context getDialogContext(Activity parent) {
		// Returns the given activity unchanged.
		return parent;
	}

	private void setItems(Spinner spinner, List<String> items, Context context) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Collects the given column of every row in order; the cursor is not closed here.
	 */
	private List<String> column(Cursor cursor, int column) {
		List<String> items = new ArrayList<String>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				items.add(cursor.getString(column));
			} while (cursor.moveToNext());
		}
		return items;
	}

	public void populateSpinnerChildren(Spinner spinner, Cursor children, Context context) {
		// Column 3 of each child row supplies the labels.
		setItems(spinner, column(children, 3), context);
	}

	public void setSpinnerSelectionByName(Spinner spinner, String name) {
		SpinnerAdapter adapter = spinner.getAdapter();
		if (adapter == null || name == null)
			return;
		// Selects the first item whose String.valueOf equals name; no match leaves the selection
		// as it was.
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(String.valueOf(adapter.getItem(i)))) {
				spinner.setSelection(i);
				return;
			}
	}

	public void populateSpinnerColor(Spinner spinner, Context context) {
		List<String> items = new ArrayList<String>();
		for (int id : COLOR_NAMES)
			items.add(context.getString(id));
		setItems(spinner, items, context);
	}

	public void populateSpinnerLegth(Spinner spinner, Context context) {
		List<String> items = new ArrayList<String>();
		// 71 entries, 0cm to 70cm, so an item's position equals its length in centimetres.
		for (int i = 0; i <= 70; i++)
			items.add(i + "cm");
		setItems(spinner, items, context);
	}

	public void populateSpinnerCategory(Spinner spinner, Context context) {
		DataBaseHelper database = new DataBaseHelper(context);
		database.openDataBase();
		Cursor categories = database.selectFromLocationCategories();
		// Uses the same column-3 category names, in the same cursor order as the ids MapsActivity
		// reads.
		setItems(spinner, column(categories, 3), context);
		categories.close();
		database.close();
	}

	private Integer checkChildGender(Context context) {
		DataBaseHelper database = new DataBaseHelper(context);
		database.openDataBase();
		String activeChild = context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("active_child", "0");
		Cursor child = database.selectChildById(Integer.parseInt(activeChild));
		// Column 4 of the active child's row; 0 when there is no such row.
		Integer gender = getLastIntegerRecordFromCursor(child, 4);
		child.close();
		database.close();
		return gender;
	}

	public String genderAware(String text, String type, Context context) {
		int gender = checkChildGender(context);
		// A type of "from_database" matches the literal ø, and any other type matches the HTML
		// entity &oslash;.
		boolean fromDatabase = type.compareTo("from_database") == 0;
		String hon = "", hons = "", hom = "";
		// Gender 0 or 1 uses Han/Hans/Ham and 2 uses Hun/Hendes/Hende. Any other value replaces
		// the placeholders with empty words.
		if (gender == 0 || gender == 1) {
			hon = "Han"; hons = "Hans"; hom = "Ham";
		} else if (gender == 2) {
			hon = "Hun"; hons = "Hendes"; hom = "Hende";
		}
		String o = fromDatabase ? "ø" : "&oslash;";
		// Each placeholder must be followed by a space, and the lowercase ones preceded by one, so
		// a placeholder at the end of the text or before punctuation stays unchanged.
		return text.replaceAll("H" + o + "n ", hon + " ").replaceAll("H" + o + "ns ", hons + " ").replaceAll("H" + o + "m ", hom + " ")
				.replaceAll(" h" + o + "n ", " " + hon.toLowerCase() + " ").replaceAll(" h" + o + "ns ", " " + hons.toLowerCase() + " ")
				.replaceAll(" h" + o + "m ", " " + hom.toLowerCase() + " ");
	}

	/* Diary */

	public Integer populateDiary(Context context, TextView title, ImageView image, TextView subTitle, TextView text, Integer diaryId) {
		DataBaseHelper database = new DataBaseHelper(context);
		database.openDataBase();
		Cursor diary = database.selectDiaryById(diaryId);
		// Diary row columns are 3 for the child id, 4 for the date and 5 for the body; a missing
		// diary gives child 0 and null text.
		Integer childId = getLastIntegerRecordFromCursor(diary, 3);
		String date = getLastStringRecordFromCursor(diary, 4);
		String body = getLastStringRecordFromCursor(diary, 5);
		diary.close();
		Cursor child = database.selectChildById(childId);
		String name = getLastStringRecordFromCursor(child, 3);
		String dob = getLastStringRecordFromCursor(child, 5);
		child.close();
		database.close();

		title.setText(parseDate(date, context));
		// The subtitle stays empty when the child row is missing.
		subTitle.setText(name == null ? "" : name + " var " + childAge(dob, date, context) + " gammel");
		text.setText(body == null ? "" : body);
		// The picture comes from the diary's own photo, then the child's photo, then the default
		// drawable.
		Bitmap bitmap = decodeFile(appDir("Diaries/" + diaryId + ".jpg"), 300);
		if (bitmap == null)
			bitmap = decodeFile(appDir("Children/" + childId + ".jpg"), 300);
		if (bitmap != null)
			image.setImageBitmap(bitmap);
		else
			image.setImageResource(R.drawable.default_baby_img);
		return childId;
	}

	public Integer[] listDiaryIDs(Context context, Integer childId) {
		DataBaseHelper database = new DataBaseHelper(context);
		database.openDataBase();
		Cursor diaries = database.selectFromDiary(childId);
		List<Integer> ids = new ArrayList<Integer>();
		// A null sentinel at each end puts the real ids at indexes 1..n. Example: diaries 5 and 8
		// give [null, 5, 8, null].
		ids.add(null);
		if (diaries != null && diaries.moveToFirst()) {
			do {
				ids.add(diaries.getInt(2));
			} while (diaries.moveToNext());
		}
		ids.add(null);
		if (diaries != null)
			diaries.close();
		database.close();
		return ids.toArray(new Integer[ids.size()]);
	}

	public Integer getIndexFromIntegerArrayByValue(Integer[] array, Integer value) {
		for (int i = 0; i < array.length; i++)
			if (array[i] != null && array[i].equals(value))
				return i;
		// A value not found returns 0, which points at the leading null sentinel from
		// listDiaryIDs. Example: 8 in [null, 5, 8, null] gives 2.
		return 0;
	}

	/* PDF, mail, geocoding */

	public void addPfdHeader(Document document, String childName, int page, int pages, Font titleFont, Font pageFont)
			throws DocumentException {
		// Two borderless cells at 70% page width hold the name on the left and the page label
		// aligned to the bottom right, with 20 points of space below.
		PdfPTable header = new PdfPTable(2);
		header.setWidthPercentage(70);
		header.setSpacingAfter(20f);
		PdfPCell name = new PdfPCell(new Phrase(childName, titleFont));
		PdfPCell number = new PdfPCell(new Phrase("Side " + page + " af " + pages, pageFont));
		name.setBorder(Rectangle.NO_BORDER);
		number.setBorder(Rectangle.NO_BORDER);
		number.setHorizontalAlignment(Element.ALIGN_RIGHT);
		number.setVerticalAlignment(Element.ALIGN_BOTTOM);
		header.addCell(name);
		header.addCell(number);
		document.add(header);
	}

	public void addBackgroundToPdf(Context context) {
		try {
			// Reads diary_temp.pdf and writes diary.pdf; without pdf_bg.jpg the pages are copied
			// unchanged.
			PdfReader reader = new PdfReader(appDir("Diaries/diary_temp.pdf"));
			PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(appDir("Diaries/diary.pdf")));
			if (isFileExist(appDir("Diaries/pdf_bg.jpg"))) {
				Image background = Image.getInstance(appDir("Diaries/pdf_bg.jpg"));
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					Rectangle size = reader.getPageSize(i);
					// The same image is stretched to each page's size and drawn beneath the
					// existing content.
					background.scaleAbsolute(size.getWidth(), size.getHeight());
					background.setAbsolutePosition(0, 0);
					stamper.getUnderContent(i).addImage(background);
				}
			}
			// The stamper is closed first because it writes the output; any failure is only
			// printed.
			stamper.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendEmail(Context context, String to, String subject, String body, Uri attachment) {
		// Sends ACTION_SEND with an application/pdf type and the file as EXTRA_STREAM; if no app
		// can handle it, the error is printed.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String[] getCoordinatesByAddress(Context context, String address) {
		try {
			// Asks for one match using a Danish locale and returns {latitude, longitude} as
			// strings, or an empty array when nothing is found or the lookup fails.
			List<Address> found = new Geocoder(context, new Locale("da", "DK")).getFromLocationName(address, 1);
			if (found != null && !found.isEmpty())
				return new String[] { String.valueOf(found.get(0).getLatitude()), String.valueOf(found.get(0).getLongitude()) };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[0];
	}
}
