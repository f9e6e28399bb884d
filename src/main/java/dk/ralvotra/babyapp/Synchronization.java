/*
 * Runs a server synchronization off the main thread for the "signin", "signup" and "start" flows.
 * doInBackground calls sync, which sends the credentials and timestamp and then writes each array
 * of the server's "SyncResult" into the local database, downloading images and article files to
 * external storage. doInBackground then stores session values in the "customPreferences" file and
 * opens the next screen. onPreExecute and onPostExecute show and dismiss a progress dialog, pass
 * the received diaries to DiaryAsyncUpdater, and start BackgroundService. The syncSucceded flag
 * and the diaries field carry results from sync to those later steps.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Synchronizes local data with the server in the background
public class Synchronization extends AsyncTask<String, Integer, String> {
    /**
     * Plain password from the constructor. sync passes it through encodeToMD5 for the request, and
     * doInBackground stores it in preferences as given.
     */
    String pass = "";
    String email = "";
    /**
     * Sent to the server under "timestamp". When a "start" run fails, this value is written back
     * to preferences.
     */
    String timestamp = "";
    /**
     * Used for resources, preferences, the dialog and starting activities. For "signin", "signup"
     * and "start", doInBackground casts it to Activity to finish it, so it must be one in those
     * flows.
     */
    Context context = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute. It stays null when type is "start",
     * and both methods skip it in that case.
     */
    ProgressDialog progDailog = null;
    /**
     * Chooses the flow: "signin", "signup" or "start". sync also uses "signInNew" for the second
     * run it makes after a sign-in.
     */
    String type = "";
    /**
     * Set at the start of sync. Every local download path is built from this root.
     */
    String sdcard = "";
    /**
     * Starts true. sync sets it false on a null response or a caught failure. After a sign-in,
     * sync replaces it with the nested run's value.
     */
    boolean syncSucceded = true;
    public static final String initialDate = "2013/12/24 11:00:00";

    /**
     * Only stores the values. The work begins when the task executes, and doInBackground hands
     * these fields to sync.
     */
    public Synchronization(String pass, String email, String timestamp, String type, Context context) {
        this.pass = pass;
        this.email = email;
        this.timestamp = timestamp;
        this.type = type;
        this.context = context;
    }
    //method that implements the sync with server
    public void sync(String pass, String email, String timestamp, Context context) throws JSONException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must be set before any handler runs, because the image and file targets below all begin
        // with this path.
        sdcard = Environment.getExternalStorageDirectory().getPath();
        Utilities utl = new Utilities();
        // Every handler in this call shares this one connection. The finally block at the end of
        // sync closes it.
        DataBaseHelper db = new DataBaseHelper(context);
        db.openDataBase();
        //ensuring a .nomedia file exists in our folder
        utl.createNoMediaFile();
        // The request carries the value returned by encodeToMD5 under "password", not the plain
        // text.
        String pass_md5 = utl.encodeToMD5(pass);
        // The sync request goes to serverUrl plus methodUrl. Article file listings go to serverUrl
        // plus listFilesMethodUrl, and files are then fetched from serverUrl plus their relative
        // path.
        String serverUrl = Utilities.getServerUrl();
        String methodUrl = context.getString(R.string.syncMethodPath);
        String listFilesMethodUrl = context.getString(R.string.listFilesMethodPath);
        // Wrapped below under the "json" key of the request, with "diaries", "locations" and
        // "children" arrays.
        JSONObject json_with_updates = new JSONObject();
        JSONArray json_diaries = new JSONArray();
        JSONArray json_locations = new JSONArray();
        JSONArray json_children = new JSONArray();

        SharedPreferences pref = context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
        String last_timestamp = pref.getString("timestamp","0");
        if(last_timestamp.compareTo("0") == 0){
        }

        // add data to final object
        json_with_updates.put("diaries", json_diaries);
        json_with_updates.put("locations", json_locations);
        json_with_updates.put("children", json_children);
        // Request shape: {"password", "email", "timestamp", "json": {"diaries", "locations",
        // "children"}}.
        JSONObject json = new JSONObject();
        json.put("password", pass_md5);
        json.put("email", email);
        json.put("timestamp", timestamp);
        json.put("json", json_with_updates);
        // Logs only the timestamp being sent, not the credentials.
        Log.v("TIMESTAMP_ISSUE", "MinBaby sent timestamp: " + timestamp);
        try {
            //Send data as JSONObjec and recieve array of JSON object
            JSONObject response = utl.getJson((serverUrl + methodUrl), json);
            if (response != null) {
                // Every array below is read from "SyncResult". getJSONArray throws if a key is
                // missing; the catch below clears syncSucceded, but tables written before the
                // throw keep their changes.
                JSONObject sync_results = response.getJSONObject("SyncResult");
                //Handling data recieved from the server
                if (!type.equals("signin")) {
                    //Handling articles extra level
                    JSONArray morearticles = sync_results.getJSONArray("morearticles");
                    // The order is fixed: more articles, locations, subsections, articles,
                    // calendars, categories, then location categories. A failure partway stops all
                    // later handlers.
                    handleMoreArticles(utl, db, serverUrl, listFilesMethodUrl, morearticles);

                    //Handling locations
                    JSONArray locations = sync_results.getJSONArray("locations");
                    handleLocations(utl, db, serverUrl, locations);

                    //Handling subsections
                    JSONArray subsections = sync_results.getJSONArray("subsections");
                    handleSubsections(utl, db, subsections);

                    //Handling articles
                    JSONArray articles = sync_results.getJSONArray("articles");
                    handleArticles(utl, db, serverUrl, listFilesMethodUrl, articles);

                    //Handling calendars
                    JSONArray calendars = sync_results.getJSONArray("calendars");
                    handleCalendars(utl, db, calendars);

                    //Handling categories
                    JSONArray categories = sync_results.getJSONArray("categories");
                    handleCategories(utl, db, serverUrl, categories);

                    //Handling location categories
                    JSONArray locationCategories = sync_results.getJSONArray("locCat");
                    handleLocationCategories(utl, db, locationCategories);
                }
                //Handling children
                JSONArray children = sync_results.getJSONArray("children");
                // Children are written for every type, including "signin". The diaries array read
                // next is only kept in the field for onPostExecute, not written here.
                handleChildren(utl, db, serverUrl, children);

                //Handling diaries
                diaries = sync_results.getJSONArray("diaries");
                // The extra category and subsection levels are handled after children, and only
                // when type is not "signin".
                if (!type.equals("signin")) {
                    //Handling categories extra level
                    JSONArray morecategories = sync_results.getJSONArray("morecategories");
                    handleMoreCategories(utl, db, serverUrl, morecategories);

                    //Handling subsections extra level
                    JSONArray moresubsections = sync_results.getJSONArray("moresubsections");
                    handleMoreSubsections(utl, db, moresubsections);
                }
                //need to do synch again on sign in
                if (type.equals("signin")) {
                    // The nested run has type "signInNew", which is not "signin", so it takes the
                    // full content branch and sends the initial timestamp instead of the caller's.
                    Synchronization backSync = new Synchronization(pass, email,  Utilities.getInitialTimestamp(), "signInNew", context);
                    // Called directly rather than executed, so it runs on this same thread without
                    // its own dialog, post-processing or preference writes. It opens its own
                    // database connection while this one is still open.
                    backSync.sync(pass, email, Utilities.getInitialTimestamp(), context);
                    // The sign-in result follows the nested run only. A success in the first run
                    // is overwritten if the nested run fails.
                    syncSucceded = backSync.syncSucceded;
                    // Keeps the first run's diaries when the nested run got none, for example
                    // after it failed before reaching them.
                    if (backSync.diaries != null) {
                        diaries = backSync.diaries;
                    }
                }
            } else {
                // No response means nothing was applied, so the flag drives doInBackground to
                // store an empty timestamp or keep the old one.
                syncSucceded = false;
            }
            //ERROR handling
        } catch (ClientProtocolException e) {
            // Each catch only logs and clears the flag, so callers learn of failure through
            // syncSucceded, not through an exception.
            e.printStackTrace();
            syncSucceded = false;
        } catch (IOException e) {
            syncSucceded = false;
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach
            // the flag. Large downloads are one place it can arise.
            syncSucceded = false;
            e.printStackTrace();
        } catch (Exception e) {
            syncSucceded = false;
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and on every caught failure. A close error is only logged, so it
                // cannot hide the sync result.
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Set by sync, possibly replaced by the nested sign-in run, and read by onPostExecute. It
     * stays null if the response never reached "diaries".
     */
    JSONArray diaries;
    /**
     * Each entry replaces any stored row with the same id, which is found by a lookup whose value
     * is read from column 0. The entry is then inserted fresh, leaving one row per id.
     */
    private void handleMoreSubsections(Utilities utl, DataBaseHelper db, JSONArray moresubsections) throws JSONException {
        for (int i = 0; i < moresubsections.length(); i++) {
            //Declare variables
            JSONObject curr_moresubsection = moresubsections.getJSONObject(i);
            Integer ms_id = curr_moresubsection.getInt("id");
            Integer ms_parent = curr_moresubsection.getInt("parent");
            String ms_name = curr_moresubsection.getString("name");
            Integer ms_status = curr_moresubsection.getInt("status");
            String ms_timestamp = curr_moresubsection.getString("timestamp");
            // Double quotes become single quotes before storing. For example, a name Say "hi" is
            // stored as Say 'hi'.
            ms_name = ms_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectMoreSubSectionById(ms_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 0);
            check_id.close();
            if (db_id != null) {
                db.deleteMoreSubsectionById(db_id);
            }
            // Inserts even when no earlier row was found, so new ids are added the same way as
            // updates.
            db.insertIntoMoreSubSections(ms_id, ms_parent, ms_name, ms_status, ms_timestamp);
        }
    }

    /**
     * Uses the same replace-by-id pattern, with the lookup value read from column 2. Any image is
     * saved under the MoreArticles folder, next to the more-article images.
     */
    private void handleMoreCategories(Utilities utl, DataBaseHelper db, String serverUrl, JSONArray morecategories) throws JSONException {
        for (int i = 0; i < morecategories.length(); i++) {
            //Declare variables
            JSONObject curr_morecategory = morecategories.getJSONObject(i);
            Integer mct_status = curr_morecategory.getInt("status");
            String mct_timestamp = curr_morecategory.getString("timestamp");
            Integer mct_id = curr_morecategory.getInt("id");
            Integer mct_parent = curr_morecategory.getInt("parent");
            String mct_name = curr_morecategory.getString("name");
            Integer mct_order = curr_morecategory.getInt("order");
            String mct_image = curr_morecategory.getString("image");
            mct_name = mct_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectMoreCategoryById(mct_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteMoreCategoryById(db_id);
            }
            db.insertIntoMoreCategories(mct_status, mct_timestamp, mct_id, mct_parent, mct_name, mct_order);
            //HANDLE image download
            if (mct_image.compareTo("null") != 0) {
                // Only the last path segment is kept as the local name. For example,
                // "Content/img/cat.png" is fetched from serverUrl plus that path and saved as
                // MoreArticles/cat.png.
                String[] img_parts = mct_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile((serverUrl + mct_image), sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + img_name);
            }
        }
    }

    /**
     * Applies diary entries with the replace-by-id pattern, reading column 2. Images go to the
     * Diaries folder, named by the last segment of their server path.
     */
    private void handleDiaries(Utilities utl, DataBaseHelper db, String serverUrl, JSONArray diaries) throws JSONException {
        for (int i = 0; i < diaries.length(); i++) {
            //Declare variables
            JSONObject curr_diary = diaries.getJSONObject(i);
            Integer d_status = curr_diary.getInt("status");
            String d_timestamp = curr_diary.getString("timestamp");
            Integer d_id = curr_diary.getInt("id");
            Integer d_child = curr_diary.getInt("child");
            String d_date = curr_diary.getString("date");
            String d_text = curr_diary.getString("text");
            String d_image = curr_diary.getString("image");
            d_text = d_text.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectDiaryById(d_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteDiaryById(db_id);
            }
            db.insertIntoDiaryFromServer(d_status, d_timestamp, d_id, d_child, d_date, d_text);
            //HANDLE image download
            if (d_image.compareTo("null") != 0) {
                String[] img_parts = d_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile((serverUrl + d_image), sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + img_name);
            }
        }
    }

    /**
     * Writes server children with the replace-by-id pattern, reading column 2. Weight and length
     * are read as doubles, so a non-numeric value throws JSONException and ends the sync.
     */
    private void handleChildren(Utilities utl, DataBaseHelper db, String serverUrl, JSONArray children) throws JSONException {
        for (int i = 0; i < children.length(); i++) {
            //Declare variables
            JSONObject curr_child = children.getJSONObject(i);
            Integer a_status = curr_child.getInt("status");
            String a_timestamp = curr_child.getString("timestamp");
            Integer a_id = curr_child.getInt("id");
            String a_name = curr_child.getString("name");
            Integer a_gender = curr_child.getInt("gender");
            String a_dob = curr_child.getString("dob");
            Double a_weight = curr_child.getDouble("weight");
            Double a_length = curr_child.getDouble("length");
            Integer a_colod = curr_child.getInt("colod");
            String a_image = curr_child.getString("image");
            a_name = a_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectChildById(a_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteChildById(db_id);
            }
            db.insertIntoChildrenFromServer(a_status, a_timestamp, a_id, a_name, a_gender, a_dob, a_weight, a_length, a_colod);
            //HANDLE image download
            if (a_image.compareTo("null") != 0) {
                String[] img_parts = a_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                // Images from different children share one Children folder, so two images with the
                // same last segment overwrite each other.
                String final_img_full_path = sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + img_name;
                utl.downloadFile(serverUrl + a_image, final_img_full_path);
            }
        }

    }

    /**
     * Location categories only carry text fields, so there is no download step. The name gets the
     * same quote replacement as the other handlers.
     */
    private void handleLocationCategories(Utilities utl, DataBaseHelper db, JSONArray locationCategories) throws JSONException {
        for (int i = 0; i < locationCategories.length(); i++) {
            //Declare variables
            JSONObject curr_loccat = locationCategories.getJSONObject(i);
            Integer lc_status = curr_loccat.getInt("status");
            String lc_timestamp = curr_loccat.getString("timestamp");
            Integer lc_id = curr_loccat.getInt("id");
            String lc_name = curr_loccat.getString("name");
            lc_name = lc_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectLocationCategoryById(lc_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteLocationCategoryById(db_id);
            }
            db.insertIntoLocationCategories(lc_status, lc_timestamp, lc_id, lc_name);
        }
    }

    /**
     * Categories use the replace-by-id pattern, reading column 2. Their images share the Articles
     * folder with article images.
     */
    private void handleCategories(Utilities utl, DataBaseHelper db, String serverUrl, JSONArray categories) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            //Declare variables
            JSONObject curr_category = categories.getJSONObject(i);
            Integer ct_status = curr_category.getInt("status");
            String ct_timestamp = curr_category.getString("timestamp");
            Integer ct_id = curr_category.getInt("id");
            Integer ct_parent = curr_category.getInt("parent");
            String ct_name = curr_category.getString("name");
            Integer ct_ageFrom = curr_category.getInt("ageFrom");
            Integer ct_ageTo = curr_category.getInt("ageTo");
            String ct_dateFrom = curr_category.getString("dateFrom");
            String ct_dateTo = curr_category.getString("dateTo");
            String ct_image = curr_category.getString("image");
            Integer ct_order = curr_category.getInt("order");
            ct_name = ct_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectCategoryById(ct_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteCategoryById(db_id);
            }
            db.insertIntoCategories(ct_status, ct_timestamp, ct_id, ct_parent, ct_name, ct_ageFrom, ct_ageTo, ct_dateFrom, ct_dateTo, ct_order);
            //HANDLE image download
            if (ct_image.compareTo("null") != 0) {
                String[] img_parts = ct_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile((serverUrl + ct_image), sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + img_name);
            }
        }
    }

    /**
     * Calendar rows are matched by id together with ageFrom and ageTo. The same id with a
     * different age range is therefore stored as a separate row, not replaced.
     */
    private void handleCalendars(Utilities utl, DataBaseHelper db, JSONArray calendars) throws JSONException {
        for (int i = 0; i < calendars.length(); i++) {
            //Declare variables
            JSONObject curr_calendar = calendars.getJSONObject(i);
            Integer c_status = curr_calendar.getInt("status");
            String c_timestamp = curr_calendar.getString("timestamp");
            Integer c_id = curr_calendar.getInt("id");
            String c_title = curr_calendar.getString("title");
            Integer c_ageFrom = curr_calendar.getInt("ageFrom");
            Integer c_ageTo = curr_calendar.getInt("ageTo");
            String c_articleId = curr_calendar.getString("articleId");
            c_title = c_title.replaceAll("\"", "'");
            // A missing article link, arriving as the text "null", is stored as "0". Any other
            // value is stored unchanged as text.
            String final_articleId = "0";
            if (c_articleId.compareTo("null") != 0) {
                final_articleId = c_articleId;
            }
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectCalendarById(c_id, c_ageFrom, c_ageTo);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteCalendarById(db_id);
            }
            db.insertIntoDefCalendar(c_status, c_timestamp, c_id, c_title, c_ageFrom, c_ageTo, final_articleId);
        }
    }

    /**
     * For each article: replace its row, ensure the Articles/<id> folder exists, fetch its image,
     * and, when status is not 0, list and download its files. Network calls run inside this loop,
     * one article at a time.
     */
    private void handleArticles(Utilities utl, DataBaseHelper db, String serverUrl, String listFilesMethodUrl, JSONArray articles) throws JSONException, ClientProtocolException, IOException {
        for (int i = 0; i < articles.length(); i++    ) {
            //Declare variables
            JSONObject curr_article = articles.getJSONObject(i);
            Integer a_isFrontpage = curr_article.getInt("isFrontPage");
            Integer a_status = curr_article.getInt("status");
            Integer a_id = curr_article.getInt("id");
            Integer a_parent = curr_article.getInt("parent");
            String a_name = curr_article.getString("name");
            Integer a_ageFrom = curr_article.getInt("ageFrom");
            Integer a_ageTo = curr_article.getInt("ageTo");
            String a_dateFrom = curr_article.getString("dateFrom");
            String a_dateTo = curr_article.getString("dateTo");
            String a_timestamp = curr_article.getString("timestamp");
            Integer a_order = curr_article.getInt("order");
            String a_image = curr_article.getString("image");
            a_name = a_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectArticleById(a_id, a_ageFrom, a_ageTo, a_dateFrom, a_dateTo);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteArticleById(db_id);
            }

            db.insertIntoArticles(a_isFrontpage, a_status, a_id, a_parent, a_name, a_ageFrom, a_ageTo, a_dateFrom, a_dateTo, a_timestamp, a_order);
            //HANDLE folder creation
            File articleDir = new File(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + a_id);
            if (!articleDir.exists()) {
                articleDir.mkdirs();
            }
            //HANDLE image download
            if (a_image.compareTo("null") != 0) {
                String[] img_parts = a_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile((serverUrl + a_image), sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + img_name);
            }
            // Handle download of article files
            if (a_status != 0) {
                // The Java escapes yield the JSON text {"folderPath":"Content\\Articles\\42"} for
                // id 42, which the server decodes as Content\Articles\42.
                String json_files = "{\"folderPath\":\"Content\\\\Articles\\\\" + a_id + "\"}";
                // A null listing is skipped without clearing syncSucceded, so that article's files
                // are simply not fetched in this run.
                JSONObject response_files = utl.getJsonWithString((serverUrl + listFilesMethodUrl), json_files);
                if (response_files != null) {
                    JSONArray files_list = response_files.getJSONArray("ListFilesResult");
                    for (int j = 0; j < files_list.length(); j++) {
                        String file_name = files_list.getString(j);
                        // Names from the listing are resolved against the article folder. Any name
                        // whose canonical path falls outside it, such as "../x", is skipped, so
                        // downloads stay inside Articles/<id>.
                        if (!isInsideFolder(articleDir, new File(articleDir, file_name))) {
                            continue;
                        }
                        // Spaces are encoded only in the URL. For example, "my file.html" is
                        // requested as my%20file.html and saved locally as my file.html.
                        String file_name_encoded = file_name.replace(" ","%20");
                        utl.downloadFile((serverUrl + "Content/Articles/" + a_id + "/" + file_name_encoded), sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + a_id + "/" + file_name);
                    }
                }
            }
        }
    }

    /**
     * Groups consecutive entries by parent. When the parent changes, all stored subsections and
     * article files for the previous parent are removed, and then that parent's batch is inserted.
     */
    private void handleSubsections(Utilities utl, DataBaseHelper db, JSONArray subsections) throws JSONException {
        //Delete previous subsections for parent before inserting new ones
        int currentParrent = -1;
        // Holds the current parent's batch. Entries for one parent must arrive next to each other:
        // a parent that shows up again later has its earlier inserts wiped by its own second
        // batch.
        ArrayList<DiaryItem> subSectionsForParrent = new ArrayList<DiaryItem>();
        for (int i = 0; i < subsections.length(); i++) {
            //Declare variables
            DiaryItem tmpItem = new DiaryItem();
            JSONObject curr_subsection = subsections.getJSONObject(i);
            tmpItem.s_id = curr_subsection.getInt("id");
            tmpItem.s_parent = curr_subsection.getInt("parent");
            tmpItem.s_name = curr_subsection.getString("name");
            tmpItem.s_ageFrom = curr_subsection.getInt("ageFrom");
            tmpItem.s_ageTo = curr_subsection.getInt("ageTo");
            tmpItem.s_dateFrom = curr_subsection.getString("dateFrom");
            tmpItem.s_dateTo = curr_subsection.getString("dateTo");
            tmpItem.s_timestamp = curr_subsection.getString("timestamp");
            tmpItem.s_status = curr_subsection.getInt("status");
            tmpItem.s_isFrontpage = curr_subsection.getInt("isFrontPage");
            tmpItem.s_name = tmpItem.s_name.replaceAll("\"", "'");

            //First parrent line
            if (currentParrent == -1) {
                // The first entry sets the parent. The marker -1 means no parent has been seen
                // yet, so a real parent id of -1 would be treated like the first entry.
                subSectionsForParrent.add(tmpItem);
                currentParrent = tmpItem.s_parent;
            } else {
                //Check if this parrent is the same as previous one
                if (currentParrent == tmpItem.s_parent) {
                    //Continue adding subsections.
                    subSectionsForParrent.add(tmpItem);
                } else {
                    //Delete all article text files on file parrent
                    db.deleteAllSubsectionsForParentId(currentParrent);
                    // Runs before any insert for this parent, so old files are gone before the new
                    // subsections are stored.
                    utl.deleteAllArticleFilesForParent(currentParrent);

                    //Insert previous subsections
                    for (DiaryItem diaryItem : subSectionsForParrent) {
                        //Call stored procedure with values as parameters
                        Cursor check_id = db.selectSubSectionById(diaryItem.s_id, diaryItem.s_ageFrom, diaryItem.s_ageTo, diaryItem.s_dateFrom, diaryItem.s_dateTo);
                        // The lookup value comes from column 0. After the bulk delete above, a
                        // match only remains if the rows are keyed differently from the parent
                        // deletion.
                        Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 0);
                        check_id.close();

                        if (db_id != null) {
                            db.deleteSubsectionById(db_id);
                        }
                        db.insertIntoSubSections(diaryItem.s_id, diaryItem.s_parent, diaryItem.s_name, diaryItem.s_ageFrom, diaryItem.s_ageTo,
                                diaryItem.s_dateFrom, diaryItem.s_dateTo, diaryItem.s_timestamp, diaryItem.s_status, diaryItem.s_isFrontpage);
                    }
                    //Create new list for new parrent
                    subSectionsForParrent = new ArrayList<DiaryItem>();
                    // The entry that ended the previous group starts the new one, so no entry is
                    // lost at a boundary.
                    subSectionsForParrent.add(tmpItem);
                    currentParrent = tmpItem.s_parent;
                }
            }
        }
        //Delete all article text files on file parrent
        db.deleteAllSubsectionsForParentId(currentParrent);
        // Flushes the last group, which the loop never flushes. With an empty array, this runs
        // with parent -1 and inserts nothing.
        utl.deleteAllArticleFilesForParent(currentParrent);

        //Insert previous subsections
        for (DiaryItem diaryItem : subSectionsForParrent) {
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectSubSectionById(diaryItem.s_id, diaryItem.s_ageFrom, diaryItem.s_ageTo, diaryItem.s_dateFrom, diaryItem.s_dateTo);
            // Uses the same per-item replace-and-insert as inside the loop, applied to the final
            // group.
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 0);
            check_id.close();

            if (db_id != null) {
                db.deleteSubsectionById(db_id);
            }
            db.insertIntoSubSections(diaryItem.s_id, diaryItem.s_parent, diaryItem.s_name, diaryItem.s_ageFrom, diaryItem.s_ageTo,
                    diaryItem.s_dateFrom, diaryItem.s_dateTo, diaryItem.s_timestamp, diaryItem.s_status, diaryItem.s_isFrontpage);
        }
    }

    /**
     * Works like handleArticles but uses MoreArticles paths. The lookup is by id only, reading
     * column 2, and files are fetched only for a non-zero status.
     */
    private void handleMoreArticles(Utilities utl, DataBaseHelper db, String serverUrl, String listFilesMethodUrl, JSONArray morearticles) throws JSONException, ClientProtocolException, IOException {
        for (int i = 0; i < morearticles.length(); i++) {
            //Declare variables
            JSONObject curr_morearticle = morearticles.getJSONObject(i);
            Integer ma_order = curr_morearticle.getInt("order");
            Integer ma_status = curr_morearticle.getInt("status");
            Integer ma_id = curr_morearticle.getInt("id");
            Integer ma_parent = curr_morearticle.getInt("parent");
            String ma_name = curr_morearticle.getString("name");
            String ma_timestamp = curr_morearticle.getString("timestamp");
            String ma_image = curr_morearticle.getString("image");
            ma_name = ma_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectMoreArticleById(ma_id);
            Integer db_id = utl.getLastIntegerRecordFromCursor(check_id, 2);
            check_id.close();
            if (db_id != null) {
                db.deleteMoreArticleById(db_id);
            }
            db.insertIntoMoreArticles(ma_order, ma_status, ma_id, ma_parent, ma_name, ma_timestamp);
            //HANDLE folder creation
            File morearticleDir = new File(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + ma_id);
            // The folder must exist before downloads into it, and isInsideFolder compares against
            // its canonical path.
            if (!morearticleDir.exists()) {
                morearticleDir.mkdirs();
            }
            //HANDLE image download
            if (ma_image.compareTo("null") != 0) {
                String[] img_parts = ma_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile((serverUrl + ma_image), sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + img_name);
            }
            // Handle download of more article files
            if (ma_status != 0) {
                // For id 7, the server receives folderPath Content\MoreArticles\7.
                String json_files = "{\"folderPath\":\"Content\\\\MoreArticles\\\\" + ma_id + "\"}";
                JSONObject response_files = utl.getJsonWithString((serverUrl + listFilesMethodUrl), json_files);
                if (response_files != null) {
                    JSONArray files_list = response_files.getJSONArray("ListFilesResult");
                    for (int j = 0; j < files_list.length(); j++) {
                        String file_name = files_list.getString(j);
                        // Listed names that resolve outside MoreArticles/<id> are skipped, so no
                        // download is written elsewhere.
                        if (!isInsideFolder(morearticleDir, new File(morearticleDir, file_name))) {
                            continue;
                        }
                        // Only spaces are encoded in the URL. The local file keeps the original
                        // name.
                        String file_name_encoded = file_name.replace(" ", "%20");
                        utl.downloadFile((serverUrl + "Content/MoreArticles/" + ma_id + "/" + file_name_encoded),
                                sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + ma_id + "/" + file_name);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator makes a sibling such as "Articles/12" fail for folder "Articles/1", and the folder
     * itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Location ids are strings, so the lookup and delete use the string variant, reading column 3.
     * Images go to the Locations folder.
     */
    private void handleLocations(Utilities utl, DataBaseHelper db, String serverUrl, JSONArray locations) throws JSONException {
        for (int i = 0; i < locations.length(); i++) {
            //Declare variables
            JSONObject curr_location = locations.getJSONObject(i);
            Integer l_status = curr_location.getInt("status");
            Integer l_categoryId = curr_location.getInt("categoryId");
            String l_timestamp = curr_location.getString("timestamp");
            String l_id = curr_location.getString("id");
            String l_name = curr_location.getString("name");
            Double l_long = curr_location.getDouble("longit");
            Double l_lat = curr_location.getDouble("lat");
            String l_description = curr_location.getString("description");
            String l_image = curr_location.getString("image");
            // Replaces real CR LF, CR and LF characters, and also the literal text sequences \r\n
            // and \r, with one space. For example, "a\r\nb" becomes "a b".
            l_description = l_description.replaceAll("\\r\\n|\\r|\\n|\\\\r\\\\n|\\\\r", " ");
            l_description = l_description.replaceAll("\"", "'");
            l_name = l_name.replaceAll("\"", "'");
            //Call stored procedure with values as parameters
            Cursor check_id = db.selectLocationById(l_id);
            String db_id = utl.getLastStringRecordFromCursor(check_id, 3);
            check_id.close();
            if (db_id != null) {
                db.deleteLocationById(db_id);
            }
            db.insertIntoLocationsFromServer(l_status, l_categoryId, l_timestamp, l_id, l_name, l_long, l_lat, l_description);
            //HANDLE image download
            if (l_image.compareTo("null") != 0) {
                String[] img_parts = l_image.split("/");
                String img_name = img_parts[img_parts.length - 1];
                utl.downloadFile(serverUrl + l_image, sdcard + "/" + Utilities.GetAppFolder() + "/Locations/" + img_name);
            }
        }
    }

    /**
     * Runs on the main thread before doInBackground. For any type other than "start", it shows a
     * modal dialog that cannot be cancelled.
     */
    @Override
    protected void onPreExecute() {
        // before background process starts, a progress dialog is displayed
        if (type != "start") {
            progDailog = new ProgressDialog(context);
            progDailog.setMessage(context.getString(R.string.synchronizationPleaseWait));
            progDailog.setIndeterminate(true);
            progDailog.setCancelable(false);
            progDailog.show();
            // getWindow is called after show, and the dialog is placed at the top of the screen.
            progDailog.getWindow().setGravity(Gravity.TOP);
        }
    }

    //Method that runs when async process has finished
    @Override
    protected void onPostExecute(String result) {
        //dismiss progress dialog
        if (type != "start") {
            // Matches the condition in onPreExecute, so a dialog is only dismissed when one was
            // created.
            progDailog.dismiss();
        }
        //executing DiaryAsyncUpdater for the received diaries
        if (diaries != null) {
            // Diaries from the response are handed to DiaryAsyncUpdater here on the main thread,
            // after the background work has finished.
            DiaryAsyncUpdater dAU = new DiaryAsyncUpdater(context, diaries);
            dAU.execute("");
        }

        //If we are in Sign up
        if (type == "signup") {
            try {
                // After sign-up, BackgroundService is started. Failures are only logged, so the
                // flow continues.
                context.startService(new Intent(context, BackgroundService.class));
            } catch (RuntimeException  ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //If we are in Sign in
        if (type == "signin") {
            try {
                // Same service start for sign-in, with the same logging-only handling.
                context.startService(new Intent(context, BackgroundService.class));
            } catch (RuntimeException  ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Runs the sync, stores the session preferences and opens the next screen
    @Override
    protected String doInBackground(String... params) {
        // Every failure here, including one in sync's request building, is only logged, and the
        // method always returns null.
        try {
            Utilities utl = new Utilities();
            // Blocks until the sync and any nested sign-in run are done, so syncSucceded is final
            // when read below.
            sync(pass, email, timestamp, context);
            // A fresh connection, because sync closed its own in its finally block.
            DataBaseHelper db = new DataBaseHelper(context);
            db.openDataBase();
            // Branches compare type by reference with literals, so they match when type holds one
            // of these constants.
            if (type == "signin") {
                //Handling signin specific staff
                //Selecting last child from database to show it as active child
                Cursor children = db.selectFromChildren();
                // Defaults to 0 when there are no children, so "active_child" is always written.
                Integer last_child_id = 0;
                if (children.moveToFirst()) {
                    // Reads column 2 of the children query as the id to store as the active child.
                    last_child_id = utl.getLastIntegerRecordFromCursor(children, 2);
                }
                children.close();
                // On success, the stored timestamp becomes the current time. On failure, it is
                // stored empty while the credentials are still saved.
                if (syncSucceded) {
                    context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit()
                            .putString("active_child", last_child_id.toString())
                            .putString("mail", email)
                            .putString("pass", pass)
                            .putString("remembered", "yes").putString("timestamp", utl.getCurrentTimestamp())
                            .commit();
                } else {
                    // The failure branch keeps the login values but blanks the timestamp.
                    context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit()
                            .putString("active_child", last_child_id.toString())
                            .putString("mail", email)
                            .putString("pass", pass)
                            .putString("remembered", "yes").putString("timestamp", "")
                            .commit();
                }
                // After sign-in, MainActivity opens and the calling Activity finishes. A
                // non-Activity context makes the cast throw, and the outer catch logs it.
                Intent intent = new Intent();
                intent.setClass(context, dk.ralvotra.babyapp.MainActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
            // Same preference handling as sign-in, but it opens BabyAppActivity with the extra
            // mode "signup".
            if (type == "signup") {
                //Handling signup specific staff
                //Selecting last child from database to show it as active child
                Cursor children = db.selectFromChildren();
                Integer last_child_id = 0;
                if (children.moveToFirst()) {
                    last_child_id = utl.getLastIntegerRecordFromCursor(children, 2);
                }
                children.close();
                if (syncSucceded) {
                    context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit()
                            .putString("active_child", last_child_id.toString())
                            .putString("mail", email)
                            .putString("pass", pass)
                            .putString("remembered", "yes").putString("timestamp", utl.getCurrentTimestamp())
                            .commit();
                } else {
                    context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit()
                            .putString("active_child", last_child_id.toString())
                            .putString("mail", email)
                            .putString("pass", pass)
                            .putString("remembered", "yes").putString("timestamp", "")
                            .commit();
                }
                Intent intent = new Intent();
                intent.setClass(context, dk.ralvotra.babyapp.BabyAppActivity.class);
                // Tells BabyAppActivity that it was opened from sign-up.
                intent.putExtra("mode", "signup");
                context.startActivity(intent);
                ((Activity) context).finish();
            }
            // When the app opens, only the timestamp is stored: the current time on success, or
            // else the timestamp this task sent.
            if (type == "start") {
                //Handling process when opening application
                context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit()
                        .putString("timestamp", syncSucceded ? utl.getCurrentTimestamp() : timestamp)
                        .commit();
                // The next screen opens whether or not the sync succeeded.
                Intent intent = new Intent();
                intent.setClass(context, dk.ralvotra.babyapp.BabyAppActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();
            }
            // Reached only when no exception was thrown above.
            db.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is not used. onPostExecute reads the fields instead.
        return null;
    }
}
