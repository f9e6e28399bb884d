/*
 * Writes a batch of diary entries received as JSON into the local database off the UI thread,
 * replacing any existing row that has the same id. It also downloads each entry's image into the
 * app's Diaries folder on external storage. The constructor captures the context, server URL, a
 * Utilities instance and the database helper; doInBackground runs handleDiaries once and returns
 * null.
 */
package dk.ralvotra.babyapp;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryAsyncUpdater extends AsyncTask<String, Integer, String> {

	Context context = null;
	String sUrl;
	DataBaseHelper dbHelper;
	JSONArray diaryItems;
	Utilities utilis;
	
	public DiaryAsyncUpdater(Context context, JSONArray diaryItems) {
		this.context = context;
		this.diaryItems = diaryItems;
		this.sUrl = Utilities.getServerUrl();
		this.utilis = new Utilities();
		dbHelper = new DataBaseHelper(this.context);
	}

	
	
	@Override
	protected String doInBackground(String... args) {
		try {
			handleDiaries(utilis,dbHelper,sUrl,diaryItems);
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed entry stops the loop at that point, and entries before it stay written;
			// the database is closed here because handleDiaries never reaches its own close once
			// it throws.
			dbHelper.close();
		}
		return null;
	}
	
	private void handleDiaries(Utilities utilities, DataBaseHelper database, String serverUrl, JSONArray diaries) throws JSONException {
		dbHelper.openDataBase();
		for(int j=0;j<diaries.length();j++){
			JSONObject curr_diary = diaries.getJSONObject(j);
				//read all items into variables
			Integer d_status = curr_diary.getInt("status");
			String d_timestamp = curr_diary.getString("timestamp");
			Integer d_id = curr_diary.getInt("id");
			Integer d_child = curr_diary.getInt("child");
			String d_date = curr_diary.getString("date");
			String d_text = curr_diary.getString("text");
			String d_image = curr_diary.getString("image");
			// Double quotes in the text become single quotes before the insert, so a text of say
			// "hi" is stored as say 'hi'.
			d_text = d_text.replaceAll("\"", "'");
			Cursor check_id = database.selectDiaryById(d_id);
			Integer db_id = utilities.getLastIntegerRecordFromCursor(check_id,2);
			check_id.close();
			// A row already found by selectDiaryById is deleted before the insert, so the server
			// copy takes its place instead of adding a second row.
			if(db_id!=null) {
				database.deleteDiaryById(db_id);
				}
			//update the local DB
			database.insertIntoDiaryFromServer(d_status,d_timestamp,d_id,d_child,d_date,d_text);
			//get image path (if the record has an image)
			if(d_image.compareTo("null") != 0){
				String[] img_parts = d_image.split("/");
				// The last path segment is the file name: an image path of /img/a/b.jpg is fetched
				// from the server URL followed by that full path and saved as <sdcard>/<app
				// folder>/Diaries/b.jpg.
				String img_name = img_parts[img_parts.length-1];
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				utilities.downloadFile(serverUrl+d_image, sdcard+ "/" + Utilities.GetAppFolder() + "/Diaries/" + img_name);
			}
		}
		dbHelper.close();
	}
	

}
