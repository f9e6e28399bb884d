/*
 * Wraps one SQLite database file that ships as an app asset and is copied into the app's databases
 * directory on first use, then serves every read and write the app makes against its tables.
 * createDataBase must run before openDataBase. Every query method uses the shared myDataBase
 * connection, and only selectLocationCategoryIdByName and selectLastTimeStamp open it themselves.
 * Rows created or edited on the device get an empty timestamp, which the selectNew methods look
 * for; the update…Timestamp methods and the FromServer inserts set a timestamp, which takes a row
 * out of that set. Soft deletes set status to 0, most listing queries keep only status 1, and
 * selectLastTimeStamp compares stored rows against a timestamp kept in shared preferences.
 */
package dk.ralvotra.babyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLiteOpenHelper is used here mainly to create the empty file at the database path. onCreate and
 * onUpgrade are empty, so the tables come only from the file copied in from the asset.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Used only by checkDataBase; selectLastTimeStamp builds its own local instance.
	 */
	Utilities utilities = new Utilities();

	// The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/dk.ralvotra.babyapp/databases/";

	/**
	 * Serves as the asset name (with .sql appended), the file name under DB_PATH and the name
	 * given to SQLiteOpenHelper. createDataBase relies on the helper's file and DB_PATH + DB_NAME
	 * being the same file.
	 */
	private static String DB_NAME = "BabyAppDB";

	/**
	 * Shared connection for every query method. It is null until openDataBase succeeds, and close
	 * or killDatabaseConnection close it again.
	 */
	private SQLiteDatabase myDataBase;

	/**
	 * Needed for asset access in copyDataBase and for shared preferences in selectLastTimeStamp.
	 */
	private final Context myContext;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		// Version 1 with no cursor factory. Because onUpgrade is empty, raising this number would
		// run no migration.
		super(context, DB_NAME, null, 1);
		this.myContext = context;

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public void createDataBase() throws IOException {

		try {
			// A false result covers both a missing file and a file SQLite failed to open, so in
			// either case the asset is copied over it.
			boolean dbExist = checkDataBase();

			if (dbExist) {
				// do nothing - database already exist
			} else {

				// By calling this method and empty database will be created
				// into the default system path
				// of your application so we are gonna be able to overwrite that
				// database with our database.
				this.getWritableDatabase();

				try {

					// The helper's connection is closed before the file is overwritten, so it does
					// not keep a handle on the empty database it just created.
					this.close();

					copyDataBase();

				} catch (IOException e) {

					// Error is not an Exception subclass, so this escapes the outer catch and
					// reaches the caller. Every other failure in this method is only printed.
					throw new Error("Error copying database");

				}
			}
		} catch (Exception e) {
			// Any other failure, such as one thrown by getWritableDatabase, is printed and
			// swallowed, so the caller cannot tell that no database was set up.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same absolute path that the other methods build inline. It does not check that
	 * the file exists.
	 */
	public String getDataBasePath() {
		String myPath = DB_PATH + DB_NAME;
		return myPath;
	}

	public void deleteDataBase(Context c) throws IOException {
		// Exceptions are printed and not rethrown, despite the throws clause.
		try {
			String myPath = DB_PATH + DB_NAME;
			c.deleteDatabase(myPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		boolean result = false;
		// The file is opened read-write only after the existence check passes, and it is closed
		// right away. Only a successful open makes the result true.
		try {
			String myPath = DB_PATH + DB_NAME;
			boolean ifFileExist = utilities.isFileExist(myPath);
			if (ifFileExist) {
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			}
		} catch (Exception e) {
			// A failed open is logged at verbose level and leaves checkDB null, so the method
			// returns false instead of throwing.
			Log.v("EXCEPTION", e.toString());
		}
		if (checkDB != null) {
			checkDB.close();
			result = true;
		}
		return result;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open your local db as the input stream
		File dbDir = new File(DB_PATH);
		// mkdir creates only the last path segment, and its result is not checked. If the
		// directory is still missing, the FileOutputStream below throws.
		if (!dbDir.exists()) {
			dbDir.mkdir();
		}

		// The asset's bytes are copied unchanged, so despite the .sql name it must already be a
		// SQLite database file that openDatabase can open, not SQL text.
		InputStream myInput = myContext.getAssets().open(DB_NAME + ".sql");

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the stream, so the loop stops there. A 2500-byte asset is
		// written as 1024, 1024 and 452 bytes.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Reuses a connection that is already open, so repeated calls do nothing. Otherwise it opens
	 * its own handle on the file, separate from the one SQLiteOpenHelper manages. On failure the
	 * error is only logged, myDataBase keeps its old null or closed value, and no exception
	 * reaches the caller despite the throws clause.
	 */
	public void openDataBase() throws SQLException {

		// Open the database

		if (myDataBase == null || !myDataBase.isOpen()) {
			try {
				String myPath = DB_PATH + DB_NAME;
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLException sqle) {
				Log.v("EXCEPTION1", sqle.toString());
			} catch (Exception e) {
				Log.v("EXCEPTION2", e.toString());
			}
		}

	}

	/**
	 * Closes the shared connection first, then the helper's own connection from
	 * getWritableDatabase. myDataBase keeps its reference, so a later openDataBase sees it as
	 * closed and reopens it.
	 */
	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Unlike close, this closes only myDataBase and leaves the helper's connection open. It
	 * requires openDataBase to have set the field first.
	 */
	public void killDatabaseConnection() {
		myDataBase.close();
	}

	/**
	 * Nulls are replaced by fixed defaults before the SQL is built, because the numbers are
	 * concatenated into the statement text. For example, status null, gender 1, weight 3.5, length
	 * null and colod 2 give Values(1, "", ?, 1, ?, 3.5, 0.0, 2), with name and dob bound to the
	 * two markers.
	 */
	public void insertIntoChildren(Integer status, String timestamp, String name, Integer gender, String dob,
			Double weight, Double length, Integer colod) {
		if (status == null)
			status = 1;
		if (name == null)
			name = "Unknown";
		if (gender == null)
			gender = 0;
		if (dob == null)
			dob = "0000-00-00";
		if (weight == null)
			weight = 0.0;
		if (length == null)
			length = 0.0;
		if (colod == null)
			colod = 0;
		// The timestamp column always gets an empty string, which is what selectNewChildren
		// selects on.
		String insertSql = "INSERT INTO Children(status, timestamp, name, gender, dob, weight, length, colod) Values("
				+ status + ", \"" + "\", ?, " + gender + ", ?, " + weight + ", " + length
				+ ", " + colod + ")";
		myDataBase.execSQL(insertSql, new Object[] { name, dob });
	}

	/**
	 * Follows the same pattern as insertIntoChildren: defaults first, status and child
	 * concatenated, date and text bound, and an empty timestamp so that selectNewDiaries returns
	 * the row. A null child becomes 1, which attaches the entry to child id 1.
	 */
	public void insertIntoDiary(Integer status, String timestamp, Integer child, String date, String text) {
		if (status == null)
			status = 1;
		if (child == null)
			child = 1;
		if (date == null)
			date = "0000-00-00";
		if (text == null)
			text = "";
		String insertSql = "INSERT INTO Diary(status, timestamp, child, date, text) Values(" + status + ", \"" + "\", "
				+ child + ", ?, ?)";

		myDataBase.execSQL(insertSql, new Object[] { date, text });
	}

	/**
	 * Returns every diary row that has never been stamped, including soft-deleted ones, since
	 * deleteDiary also clears the timestamp. The caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor selectNewDiaries() {
		Cursor diaryTable = null;
		String sql = "SELECT * FROM Diary WHERE timestamp = ''";
		diaryTable = myDataBase.rawQuery(sql, null);
		return diaryTable;
	}

	/**
	 * Any non-empty value takes the row out of selectNewLocations. That includes the text "null",
	 * which String.valueOf gives for a null timestamp.
	 */
	public void updateLocationTimestamp(String id, String timestamp) {
		String queryBuilder = "UPDATE Locations SET " + " timestamp = ? WHERE id = ?";
		myDataBase.execSQL(queryBuilder, new Object[] { String.valueOf(timestamp), String.valueOf(id) });
	}

	/**
	 * Stamps one diary row, so selectNewDiaries stops returning it and getAllSyncedDiaries starts
	 * to.
	 */
	public void updateDiaryTimestamp(String id, String timestamp) {
		String queryBuilder = "UPDATE Diary SET " + " timestamp = ? WHERE id = ?";
		myDataBase.execSQL(queryBuilder, new Object[] { String.valueOf(timestamp), String.valueOf(id) });
	}

	/**
	 * Unlike the other device-side inserts, this one stores the given id, bound as text. A null id
	 * is stored as the text "null" because of String.valueOf.
	 */
	public void insertIntoLocations(Integer status, Integer categoryId, String timestamp, String id, String name,
			Double lng, Double lat, String description) {
		if (status == null)
			status = 1;
		if (categoryId == null)
			categoryId = 1;
		// a missing id forces the status column to 1
		Integer statusValue = id == null ? Integer.valueOf(1) : status;
		if (name == null)
			name = "Unnamed category";
		if (lng == null)
			lng = 0.0;
		if (lat == null)
			lat = 0.0;
		if (description == null)
			description = "";
		// long appears here as a column name. lng and lat are concatenated, so 12.5 and 55.0
		// appear as 12.5, 55.0 in the statement. The timestamp is empty, so selectNewLocations
		// returns the row.
		String insertSql = "INSERT INTO Locations(status, categoryId, timestamp, id, name, long, lat, description) Values("
				+ statusValue + ", " + categoryId + ", \"" + "\", ?, ?, " + lng + ", " + lat
				+ ", ?)";
		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(id), name, description });
	}

	/**
	 * Returns only id and timestamp, for every diary row that has been stamped, whatever its
	 * status.
	 */
	public Cursor getAllSyncedDiaries() {
		Cursor diaryTable = null;
		String sql = "SELECT id,timestamp FROM Diary WHERE timestamp != ''";
		diaryTable = myDataBase.rawQuery(sql, null);
		return diaryTable;
	}
	
	/**
	 * Rewrites the whole row with the same defaults as insertIntoDiary and clears the timestamp,
	 * so an edited entry is returned by selectNewDiaries again. The id is concatenated; a null id
	 * gives WHERE id = null, which matches no row.
	 */
	public void updateDiary(Integer id, Integer status, String timestamp, Integer child, String date, String text) {
		if (status == null)
			status = 1;
		if (child == null)
			child = 1;
		if (date == null)
			date = "0000-00-00";
		if (text == null)
			text = "";
		String insertSql = "UPDATE Diary SET status = " + status + ", "
				+ "timestamp = \"" + "\", child = " + child + ", " + "date = ?, "
				+ "text = ? WHERE id = " + id;
		myDataBase.execSQL(insertSql, new Object[] { date, text });
	}

	/**
	 * Uses the same defaults as insertIntoChildren. Clearing the timestamp puts the edited child
	 * back into selectNewChildren's result.
	 */
	public void updateChild(Integer id, Integer status, String timestamp, String name, Integer gender, String dob, Double weight, Double length, Integer colod) {
		if (status == null) status = 1;
		if (name == null) name = "Unknown";
		if (gender == null) gender = 0;
		if (dob == null) dob = "0000-00-00";
		if (weight == null) weight = 0.0;
		if (length == null) length = 0.0;
		if (colod == null) colod = 0;
		String insertSql = "UPDATE Children SET status = "+status+", timestamp = \"" + "\", name = ?, gender = "+gender+", dob = ?, weight = "+weight+"" +
				", length = "+length+", colod = "+colod+""+" WHERE id = " + id;
		myDataBase.execSQL(insertSql, new Object[] { name, dob });
	}

	/**
	 * Stamps one child row, which takes it out of selectNewChildren's result.
	 */
	public void updateChildrenTimestamp(String id, String timestamp) {
		String queryBuilder = "UPDATE Children SET " + " timestamp = ? WHERE id = ?";
		myDataBase.execSQL(queryBuilder, new Object[] { String.valueOf(timestamp), String.valueOf(id) });
	}

	public Cursor selectNewChildren() {
		Cursor chldrentTable = null;
		String sql = "SELECT * FROM Children WHERE timestamp = ''";
		chldrentTable = myDataBase.rawQuery(sql, null);
		return chldrentTable;
	}

	/**
	 * A soft delete. Status 0 hides the row from selectFromDiary, selectRandomDiary and
	 * selectDiariesByKeyword, while the empty timestamp keeps it in selectNewDiaries.
	 */
	public void deleteDiary(Integer id) {
		myDataBase.execSQL("UPDATE Diary SET status = 0,timestamp = '' " + " WHERE id = " + id);
	}
	
	/**
	 * The same soft delete for a child: it is hidden from selectFromChildren but still listed by
	 * selectNewChildren.
	 */
	public void deleteChild(Integer id) {
		myDataBase.execSQL("UPDATE Children SET status = 0,timestamp = '' " + "WHERE id = " + id);
	}
	
	/**
	 * Removes the row outright, unlike deleteChild, so it no longer appears in any query,
	 * selectNewChildren included.
	 */
	public void deleteChildById(Integer id) {
		myDataBase.execSQL("DELETE FROM Children WHERE id = " + id);
	}

	public void deleteDiaryById(Integer id) {
		myDataBase.execSQL("DELETE FROM Diary WHERE id = " + id);
	}
	
	/**
	 * This and the following ById deletes remove rows from the content tables that the insertInto
	 * methods below fill. The ids are concatenated, so a null id matches nothing.
	 */
	public void deleteArticleById(Integer id) {
		myDataBase.execSQL("DELETE FROM Articles WHERE id = " + id);
	}

	public void deleteMoreArticleById(Integer id) {
		myDataBase.execSQL("DELETE FROM MoreArticles WHERE id = " + id);
	}
	
	public void deleteSubsectionById(Integer id) {
		myDataBase.execSQL("DELETE FROM SubSections WHERE id = " + id);
	}
	
	public void deleteMoreSubsectionById(Integer id) {
		myDataBase.execSQL("DELETE FROM MoreSubsections WHERE id = " + id);
	}
	
	public void deleteLocationCategoryById(Integer id) {
		myDataBase.execSQL("DELETE FROM LocationCategories WHERE id = " + id);
	}
	
	public void deleteCategoryById(Integer id) {
		myDataBase.execSQL("DELETE FROM Categories WHERE id = " + id);
	}
	
	public void deleteMoreCategoryById(Integer id) {
		myDataBase.execSQL("DELETE FROM MoreCategories WHERE id = " + id);
	}
	
	public void deleteCalendarById(Integer id) {
		myDataBase.execSQL("DELETE FROM DefCalendar WHERE id = " + id);
	}
	
	/**
	 * Locations ids are strings, so this delete binds its id instead of concatenating it.
	 */
	public void deleteLocationById(String id) {
		myDataBase.execSQL("DELETE FROM Locations WHERE id = ?", new Object[] { String.valueOf(id) });
	}

	/**
	 * Lists only active children; rows with status 0 are left out.
	 */
	public Cursor selectFromChildren() {
		Cursor chldrentTable = null;
		String sql = "SELECT * FROM Children WHERE status = 1";
		chldrentTable = myDataBase.rawQuery(sql, null);
		return chldrentTable;
	}

	public Cursor selectNewChildren(String last_timestamp) {
		Cursor chldrentTable = null;
		// Both sides go through replace and datetime, so slash-separated stamps are compared as
		// times rather than as text. An empty or unparsable timestamp gives NULL, so unstamped
		// rows never match. A null argument becomes the text "null", which also gives NULL and
		// matches nothing.
		String sql = "SELECT * FROM Children WHERE "
				+ "datetime(replace(timestamp, '/', '-')) > datetime(replace(?, '/', '-'))";
		chldrentTable = myDataBase.rawQuery(sql, new String[] { String.valueOf(last_timestamp) });
		return chldrentTable;
	}

	/**
	 * Returns every child with exactly that name, so the cursor can hold several ids or none.
	 */
	public Cursor selectChildIdByName(String name) {
		Cursor chldrentTable = null;
		String sql = "SELECT id FROM Children WHERE name = ?";
		chldrentTable = myDataBase.rawQuery(sql, new String[] { String.valueOf(name) });
		return chldrentTable;
	}

	public Cursor selectChildNameById(Integer id) {
		Cursor chldrentTable = null;
		String sql = "SELECT name FROM Children WHERE id = " + id;
		chldrentTable = myDataBase.rawQuery(sql, null);
		return chldrentTable;
	}
	
	public Cursor selectChildColorById(Integer id) {
		Cursor chldrentTable = null;
		String sql = "SELECT colod FROM Children WHERE id = " + id;
		chldrentTable = myDataBase.rawQuery(sql, null);
		return chldrentTable;
	}
	
	/**
	 * Finds the row whatever its status, so soft-deleted children are still returned here.
	 */
	public Cursor selectChildById(Integer id) {
		Cursor child = myDataBase.rawQuery("SELECT * FROM Children WHERE id = " + id, null);
		return child;
	}

	public Cursor selectFromDiary(Integer child_id) {
		Cursor diaryTable = null;
		// Newest entry first. replace turns slashes into dashes so that date() can parse the
		// value. A date it cannot parse gives NULL, and in descending order SQLite sorts NULLs
		// last.
		String sql = "SELECT * FROM Diary WHERE status = 1 AND child = " + child_id
				+ " ORDER BY date(replace(date, '/', '-')) DESC";
		diaryTable = myDataBase.rawQuery(sql, null);

		return diaryTable;
	}

	/**
	 * Applies the same time comparison as selectNewChildren(String) to Diary, whatever each row's
	 * status.
	 */
	public Cursor selectNewDiaries(String last_timestamp) {
		Cursor diaryTable = null;
		String sql = "SELECT * FROM Diary WHERE "
				+ "datetime(replace(timestamp, '/', '-')) > datetime(replace(?, '/', '-'))";
		diaryTable = myDataBase.rawQuery(sql, new String[] { String.valueOf(last_timestamp) });
		return diaryTable;
	}

	public Cursor selectRandomDiary(int selectedChild) {
		Cursor randomDiary = null;
		// Returns at most two random active entry ids for the child. The cursor may hold zero, one
		// or two rows, and usually a different pair on each call.
		randomDiary = myDataBase.rawQuery("SELECT id FROM Diary " + "WHERE Child = " + selectedChild + " AND "
				+ "STATUS = 1 ORDER BY Random() LIMIT 2", null);
		return randomDiary;
	}

	/**
	 * Matches the exact timestamp text, so a stamp stored with slashes will not match one given
	 * with dashes.
	 */
	public Cursor selectDiaryIdByTimestamp(String timestamp) {
		Cursor diaryTable = null;
		String sql = "SELECT id FROM Diary WHERE timestamp = ?";
		diaryTable = myDataBase.rawQuery(sql, new String[] { String.valueOf(timestamp) });
		return diaryTable;
	}
	
	/**
	 * Finds the diary row whatever its status.
	 */
	public Cursor selectDiaryById(Integer id) {
		Cursor diary = myDataBase.rawQuery("SELECT * FROM Diary WHERE id = " + id, null);
		return diary;
	}
	
	public Cursor selectDiariesByKeyword(String keyword){
		// The patterns match a date or text that starts with keyword, or a later word in the text that
		// does. A "%" or "_" inside keyword acts as a LIKE wildcard.
		Cursor diary = myDataBase.rawQuery("SELECT * FROM Diary WHERE status = 1 AND (date LIKE ? OR text LIKE ? OR text LIKE ?)",
				new String[] { keyword + "%", keyword + "%", "% " + keyword + "%" });
		return diary;
	}

	/**
	 * Returns active categories only.
	 */
	public Cursor selectFromLocationCategories() {
		Cursor locationCategoryTable = null;
		String sql = "SELECT * FROM LocationCategories WHERE status = 1";
		locationCategoryTable = myDataBase.rawQuery(sql, null);
		return locationCategoryTable;
	}

	public Cursor selectLocationCategoryIdByName(String name) {
		// This select reopens the connection itself, so it works after close().
		openDataBase();
		Cursor locationCategoryTable = myDataBase.rawQuery("SELECT id FROM LocationCategories WHERE name = ?",
				new String[] { String.valueOf(name) });
		return locationCategoryTable;
	}

	public Cursor selectLocationCategoryById(Integer id) {
		Cursor locationCategoryTable = myDataBase
				.rawQuery("SELECT * FROM LocationCategories WHERE id = " + id, null);
		return locationCategoryTable;
	}

	/**
	 * No status filter is applied, so locations of any status are returned.
	 */
	public Cursor selectLocationsByCategory(Integer id) {
		Cursor locationsTable = null;
		locationsTable = myDataBase.rawQuery("SELECT * FROM Locations where categoryId = " + id, null);
		return locationsTable;
	}

	/**
	 * Returns unstamped locations, like selectNewChildren and selectNewDiaries do for their
	 * tables.
	 */
	public Cursor selectNewLocations() {
		Cursor locationsTable = null;
		locationsTable = myDataBase.rawQuery(
				"SELECT * FROM Locations WHERE timestamp = ''",
				null);
		return locationsTable;
	}

	/**
	 * A name match, so the cursor may hold several ids or none.
	 */
	public Cursor selectLocationIdByName(String name) {
		Cursor locationsTable = myDataBase.rawQuery("SELECT id FROM Locations WHERE name = ?",
				new String[] { String.valueOf(name) });
		return locationsTable;
	}

	public Cursor selectLocationById(String id) {
		Cursor locationsTable = myDataBase.rawQuery("SELECT * FROM Locations WHERE id = ?",
				new String[] { String.valueOf(id) });
		return locationsTable;
	}

	/**
	 * Returns active top-level categories, those whose parent is 0, ordered by norder.
	 */
	public Cursor selectCategoriesWithNoParent(Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor categoriesTable;
		categoriesTable = myDataBase.rawQuery(
				"SELECT * FROM Categories WHERE status = 1 AND parent = 0 ORDER BY norder", null);
		return categoriesTable;
	}

	/**
	 * Unlike selectCategoriesWithNoParent, no ORDER BY is given, so SQLite decides the row order.
	 */
	public Cursor selectMoreCategoriesWithNoParent() {
		Cursor morecategoriesTable;
		morecategoriesTable = myDataBase.rawQuery(
				"SELECT * FROM MoreCategories WHERE status = 1 AND parent = 0", null);
		return morecategoriesTable;
	}

	public Cursor selectFromArticles() {
		Cursor articlesTable = null;
		articlesTable = myDataBase.rawQuery("SELECT * FROM Articles WHERE status = 1", null);
		return articlesTable;
	}

	public Cursor selectArticlesForSlideshow(Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor articlesTable = null;
		// A row matches when its age range covers the given one: its ageFrom must be at most the
		// given ageFrom and its ageTo at least the given ageTo. A row spanning 0 to 12 matches
		// arguments 3 and 6 but not 3 and 14. The order is shuffled on each call.
		articlesTable = myDataBase.rawQuery("SELECT * FROM Articles WHERE status = 1 AND "
				+ "ageFrom<=" + ageFrom + " AND ageTo>=" + ageTo + " ORDER BY RANDOM ();", null);
		return articlesTable;
	}

	/**
	 * Returns the active articles under one parent, in norder order.
	 */
	public Cursor selectArticlesByParent(Integer parent, Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor articlesTable = null;
		articlesTable = myDataBase.rawQuery("SELECT * FROM Articles WHERE status = 1 AND parent = " + parent
				+ " ORDER BY norder", null);
		return articlesTable;
	}
	
	/**
	 * Combines the parent filter with the age-range cover test and the random order used by
	 * selectArticlesForSlideshow.
	 */
	public Cursor selectArticlesByParentForSlideShow(Integer parent, Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor articlesTable = null;
		articlesTable = myDataBase.rawQuery("SELECT * FROM Articles WHERE status = 1 AND parent = " + parent
				+ " AND ageFrom<=" + ageFrom + " AND ageTo>=" + ageTo + " ORDER BY RANDOM ();", null);
		return articlesTable;
	}

	public Cursor selectMoreArticlesByParent(Integer parent) {
		Cursor articlesTable = null;
		articlesTable = myDataBase.rawQuery("SELECT * FROM MoreArticles WHERE status = 1 AND parent = " + parent, null);
		return articlesTable;
	}

	/**
	 * Fetches the article by id, whatever its status.
	 */
	public Cursor selectArticleById(Integer id, Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor articlesTable = null;
		articlesTable = myDataBase.rawQuery("SELECT * FROM Articles WHERE id = " + id, null);
		return articlesTable;
	}

	public Cursor selectMoreArticleById(Integer id) {
		Cursor morearticlesTable = null;
		morearticlesTable = myDataBase.rawQuery("SELECT * FROM MoreArticles WHERE id = " + id, null);
		return morearticlesTable;
	}

	public Cursor selectCategoriesByParent(Integer parent, Integer ageFrom, Integer ageTo, String dateFrom,
			String dateTo) {
		Cursor categoriesTable;
		categoriesTable = myDataBase.rawQuery("SELECT * FROM Categories WHERE status = 1 AND parent = " + parent
				+ " ORDER BY norder", null);
		return categoriesTable;
	}

	public Cursor selectMoreCategoriesByParent(Integer parent) {
		Cursor categoriesTable;
		categoriesTable = myDataBase.rawQuery("SELECT * FROM MoreCategories WHERE status = 1 AND parent = " + parent,
				null);
		return categoriesTable;
	}

	/**
	 * Returns a one-column cursor holding the parent id, or an empty cursor when no category has
	 * that id.
	 */
	public Cursor selectCategoryParent(Integer category_id) {
		Cursor categoriesTable;
		categoriesTable = myDataBase.rawQuery("SELECT parent FROM Categories WHERE id = " + category_id, null);
		return categoriesTable;
	}

	/**
	 * Returns the active subsections under one parent, in no set order.
	 */
	public Cursor selectSubSectionsByParent(Integer parent, Integer ageFrom, Integer ageTo, String dateFrom,
			String dateTo) {
		Cursor subsectionsTable = null;

		subsectionsTable = myDataBase.rawQuery("SELECT * FROM SubSections WHERE status = 1 AND parent = " + parent, null);
		return subsectionsTable;
	}

	public Cursor selectMoreSubSectionsByParent(Integer parent) {
		Cursor subsectionsTable = null;
		subsectionsTable = myDataBase.rawQuery("SELECT * FROM MoreSubsections WHERE status = 1 AND parent = " + parent, null);
		return subsectionsTable;
	}

	public Cursor selectSubSectionById(Integer id, Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor subsectionsTable = null;

		subsectionsTable = myDataBase.rawQuery("SELECT * FROM SubSections WHERE id = " + id, null);
		return subsectionsTable;
	}

	public Cursor selectMoreSubSectionById(Integer id) {
		Cursor moresubsectionsTable = null;
		moresubsectionsTable = myDataBase.rawQuery("SELECT * FROM MoreSubsections WHERE id = " + id, null);
		return moresubsectionsTable;
	}

	/**
	 * Matches the name across every parent, so several rows can come back.
	 * selectSubSectionByNameForArticle narrows the match to one parent.
	 */
	public Cursor selectSubSectionByName(String name) {
		Cursor subsectionsTable = null;
		subsectionsTable = myDataBase.rawQuery("SELECT * FROM SubSections WHERE status = 1 AND name = ?",
				new String[] { String.valueOf(name) });
		return subsectionsTable;
	}
	
	public Cursor selectSubSectionByNameForArticle(String name, int artId) {
		Cursor subsectionsTable = null;
		subsectionsTable = myDataBase.rawQuery("SELECT * FROM SubSections WHERE status = 1 AND name = ? AND parent = " + artId,
				new String[] { String.valueOf(name) });
		return subsectionsTable;
	}

	/**
	 * Returns active subsections whose name is not empty.
	 */
	public Cursor selectFromSubSections(Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor subsectionsTable = null;
		subsectionsTable = myDataBase.rawQuery("SELECT * FROM SubSections WHERE status = 1 AND name != ''", null);
		return subsectionsTable;
	}

	public Cursor selectSubSectionsForSlideshow(Integer ageFrom, Integer ageTo, String dateFrom, String dateTo) {
		Cursor subsectionsTable = null;
		// The join keeps only subsections whose parent id exists in Articles and whose isFrontPage
		// is 1. Ages use the same cover test as selectArticlesForSlideshow, and the result is
		// shuffled. Only SubSections columns are selected, so no Articles column appears in the
		// cursor.
		String strQuery = "SELECT SubSections.id, SubSections.parent, SubSections.name, SubSections.ageFrom, SubSections.ageTo, " +
				"SubSections.dateFrom, SubSections.dateTo, SubSections.timestamp, SubSections.status FROM SubSections, Articles WHERE " +
				"SubSections.status = 1 AND SubSections.ageFrom <= " + ageFrom + " AND SubSections.ageTo >= " + ageTo + " AND " +
				"SubSections.parent=Articles.id AND SubSections.isFrontPage=1 ORDER BY RANDOM ()";
		subsectionsTable = myDataBase.rawQuery(strQuery , null);
		return subsectionsTable;
	}

	public String getArticleName(Integer id) {
		String articleName = "";
		Cursor articleTable = null;
		articleTable = myDataBase.rawQuery("SELECT name FROM Articles WHERE id = " + id, null);
		// Returns the first name found, or an empty string when no article has that id.
		if (articleTable != null && articleTable.moveToFirst()) {
			articleName = articleTable.getString(0);
		}
		// The cursor is closed here, unlike the cursors the select methods hand back to their
		// callers.
		articleTable.close();
		return articleName;
	}

	/**
	 * Applies the same age cover test as the slideshow queries, to active entries only.
	 */
	public Cursor selectFromCalendars(Integer ageFrom, Integer ageTo) {
		Cursor calendarsTable = null;
		calendarsTable = myDataBase.rawQuery("SELECT * FROM DefCalendar WHERE status = 1 AND ageFrom <= " + ageFrom
				+ " AND ageTo >= " + ageTo, null);
		return calendarsTable;
	}
	
	public Cursor selectCalendarById(Integer id, Integer ageFrom, Integer ageTo) {
		Cursor calendarsTable = null;
		calendarsTable = myDataBase.rawQuery("SELECT * FROM DefCalendar WHERE id = " + id, null);
		return calendarsTable;
	}
	
	public Cursor selectCategoryById(Integer id) {
		Cursor categoriesTable;
		categoriesTable = myDataBase.rawQuery("SELECT * FROM Categories WHERE id = " + id, null);
		return categoriesTable;
	}
	
	public Cursor selectMoreCategoryById(Integer id) {
		Cursor morecategoriesTable;
		morecategoriesTable = myDataBase.rawQuery("SELECT * FROM MoreCategories WHERE id = " + id, null);
		return morecategoriesTable;
	}
	
	/**
	 * Rows from the server keep their server id and timestamp, so selectNewChildren does not
	 * return them. There are no defaults here: a null number is written into the SQL as null,
	 * while a null string becomes the text "null" through String.valueOf.
	 */
	public void insertIntoChildrenFromServer(Integer status, String timestamp, Integer id, String name, Integer gender, String dob, Double weight, Double length, Integer colod) {
		String insertSql = "INSERT INTO Children(status, timestamp, id, name, gender, dob, weight, length, colod) Values(" + status
				+ ", ?, " + id + ", ?, " + gender + ", ?, " + weight + ", " + length + ", " + colod + ")";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(name), String.valueOf(dob) });
	}

	/**
	 * text is bound as given, so a null text is stored as SQL NULL, while timestamp and date pass
	 * through String.valueOf.
	 */
	public void insertIntoDiaryFromServer(Integer status, String timestamp, Integer id, Integer child, String date,
			String text) {
		String insertSql = "INSERT INTO Diary(status, timestamp, id, child, date, text) Values(" + status + ", ?, "
				+ id + ", " + child + ", ?, ?)";
		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(date), text });
	}

	/**
	 * Every string is bound through String.valueOf, including the id, which Locations stores as
	 * text.
	 */
	public void insertIntoLocationsFromServer(Integer status, Integer categoryId, String timestamp, String id,
			String name, Double lng, Double lat, String description) {
		String insertSql = "INSERT INTO Locations(status, categoryId, timestamp, id, name, long, lat, description) "
				+ "Values(" + status + ", " + categoryId + ", ?, ?, ?, "
				+ lng + ", " + lat + ", ?)";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(id),
				String.valueOf(name), String.valueOf(description) });
	}

	public void insertIntoArticles(Integer isFrontpage, Integer status, Integer id, Integer parent, String name,
			Integer ageFrom, Integer ageTo, String dateFrom, String dateTo, String timestamp, Integer norder) {

		String insertSql = "INSERT INTO Articles(isFrontpage, status, id, parent, name, ageFrom, ageTo, dateFrom, dateTo, timestamp, norder) "
				+ "Values("
				+ isFrontpage
				+ ", "
				+ status
				+ ", "
				+ id
				+ ", "
				+ parent
				+ ", ?, "
				+ ageFrom
				+ ", "
				+ ageTo
				+ ", ?, ?, ?, " + norder + ")";

		// Four values are bound in order (name, dateFrom, dateTo, timestamp) to match the four ?
		// markers. The rest are concatenated, so a null Integer writes SQL NULL.
		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(name), String.valueOf(dateFrom),
				String.valueOf(dateTo), String.valueOf(timestamp) });
	}

	/**
	 * The order argument is written to the norder column.
	 */
	public void insertIntoMoreArticles(Integer order, Integer status, Integer id, Integer parent, String name,
			String timestamp) {

		String insertSql = "INSERT INTO MoreArticles(norder, status, id, parent, name, timestamp) "
				+ "Values(" + order + ", " + status + ", " + id + ", " + parent + ", ?, ?)";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(name), String.valueOf(timestamp) });
	}

	/**
	 * articleId is bound as text, alongside timestamp and title.
	 */
	public void insertIntoDefCalendar(Integer status, String timestamp, Integer id, String title, Integer ageFrom,
			Integer ageTo, String articleId) {

		String insertSql = "INSERT INTO DefCalendar(status, timestamp, id, title, ageFrom, ageTo, articleId) "
				+ "Values(" + status + ", ?, " + id + ", ?, " + ageFrom + ", "
				+ ageTo + ", ?)";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(title),
				String.valueOf(articleId) });
	}

	public void insertIntoCategories(Integer status, String timestamp, Integer id, Integer parent, String name,
			Integer ageFrom, Integer ageTo, String dateFrom, String dateTo, Integer order) {

		String insertSql = "INSERT INTO Categories(status, timestamp, id, parent, name, ageFrom, ageTo, dateFrom, dateTo, norder) "
				+ "Values("
				+ status
				+ ", ?, "
				+ id
				+ ", "
				+ parent
				+ ", ?, "
				+ ageFrom
				+ ", "
				+ ageTo
				+ ", ?, "
				+ "?, " + order + ")";

		// The bound values follow the order of the ? markers: timestamp, name, dateFrom, dateTo.
		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(name),
				String.valueOf(dateFrom), String.valueOf(dateTo) });
	}

	public void insertIntoMoreCategories(Integer status, String timestamp, Integer id, Integer parent, String name,
			Integer order) {

		String insertSql = "INSERT INTO MoreCategories(status, timestamp, id, parent, name, norder) " + "Values("
				+ status + ", ?, " + id + ", " + parent + ", ?, " + order + ")";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(name) });
	}

	/**
	 * Removes every subsection under that parent, active or not, and logs the parent id.
	 */
	public void deleteAllSubsectionsForParentId(int parentId) {
		myDataBase.execSQL("Delete From SubSections Where parent="+parentId);		
		Log.v("INSERT_SUB", "Delete pid: "+parentId);
	}
	
	/**
	 * Logs each row before inserting it. The bound values name, dateFrom, dateTo and timestamp
	 * match the four ? markers in order.
	 */
	public void insertIntoSubSections(Integer id, Integer parent, String name, Integer ageFrom, Integer ageTo,
			String dateFrom, String dateTo, String timestamp, Integer status, Integer isFrontpage) {
		Log.v("INSERT_SUB", "id: "+id+" pid: "+parent+" name: "+name);
		String insertSql = "INSERT INTO SubSections(id, parent, name, ageFrom, ageTo, dateFrom, dateTo, timestamp, status, isFrontpage) "
				+ "Values("
				+ id
				+ ", "
				+ parent
				+ ", ?, "
				+ ageFrom
				+ ", "
				+ ageTo
				+ ", ?, "
				+ "?, " + "?, " + status + ", " + isFrontpage + ")";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(name), String.valueOf(dateFrom),
				String.valueOf(dateTo), String.valueOf(timestamp) });
	}

	public void insertIntoMoreSubSections(Integer id, Integer parent, String name, Integer status, String timestamp) {

		String insertSql = "INSERT INTO MoreSubsections(id, parent, name, status, timestamp) " + "Values(" + id + ", "
				+ parent + ", ?, " + status + ", ?)";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(name), String.valueOf(timestamp) });
	}

	public void insertIntoLocationCategories(Integer status, String timestamp, Integer id, String name) {

		String insertSql = "INSERT INTO LocationCategories(status, timestamp, id, name) " + "Values(" + status + ", ?, "
				+ id + ", ?)";

		myDataBase.execSQL(insertSql, new Object[] { String.valueOf(timestamp), String.valueOf(name) });
	}

	/**
	 * Returns true when no Locations, Diary or Children row has a timestamp later than the one
	 * saved in shared preferences, and false otherwise. Counts of 2, 0 and 1 give countAll 3 and a
	 * false result. Any exception leaves countAll at 0, so the method then returns true.
	 */
	public boolean selectLastTimeStamp() {
		boolean result = false;
		openDataBase();
		int countAll = 0;
		try {
			SharedPreferences prefs = myContext.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			// A missing preference gives an empty string. datetime of an empty string is NULL, so
			// every comparison fails, every count is 0 and the result is true.
			String timestamp = prefs.getString("timestamp", "");
			// The slashes are already replaced here, so the replace inside the SQL leaves the
			// argument unchanged.
			timestamp = timestamp.replace("/","-");
			Cursor countUnsyncedLocations = myDataBase
					.rawQuery(
							"SELECT COUNT(id) FROM Locations WHERE "
									+ "datetime(replace(timestamp, '/', '-')) > datetime(replace(?, '/', '-'))",
							new String[] { timestamp });

			Cursor countUnsyncedDiaries = myDataBase.rawQuery(
					"SELECT COUNT(id) FROM Diary WHERE " + "datetime(replace(timestamp, '/', '-')) > datetime(replace(?, '/', '-'))",
					new String[] { timestamp });

			Cursor countUnsyncedChildren = myDataBase
					.rawQuery(
							"SELECT COUNT(id) FROM Children WHERE "
									+ "datetime(replace(timestamp, '/', '-')) > datetime(replace(?, '/', '-'))",
							new String[] { timestamp });
			Utilities utilities = new Utilities();
			// Each COUNT cursor is passed to utilities.getLastIntegerRecordFromCursor with column
			// index 0.
			int countLocations = utilities.getLastIntegerRecordFromCursor(countUnsyncedLocations, 0);
			int countDiaries = utilities.getLastIntegerRecordFromCursor(countUnsyncedDiaries, 0);
			int countChildren = utilities.getLastIntegerRecordFromCursor(countUnsyncedChildren, 0);
			countAll = countLocations + countDiaries + countChildren;
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("EXCEPTION", e.toString());

		}

		result = (countAll > 0) ? false : true;

		return result;
	}
}
