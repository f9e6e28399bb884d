/*
 * On wifi, posts the stored mail and the MD5 of the stored password to the fetch-diaries endpoint,
 * then compares the returned diaries with the locally synced ones. A local diary whose timestamp
 * is later than the server's, or that the server did not return at all, has its timestamp set to
 * empty through updateDiaryTimestamp. getAllSyncedDiaries reads the database field, so it only
 * works after doInBackground has created and opened it. Every wifi run ends by committing
 * "afterUpdate" as true, whatever the server answered.
 */
package dk.ralvotra.babyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryTimestampRestarter extends AsyncTask<String, Integer, String> {
	Context context;
	Utilities utils;
	DataBaseHelper database;

	 public DiaryTimestampRestarter(Context context) {
		 this.context = context;
	 }
	

	@Override
	protected String doInBackground(String ... args) {
		
		utils = new Utilities();
		database = new DataBaseHelper(context);
		database.openDataBase();
		// Without a wifi connection nothing is fetched or changed, and "afterUpdate" is left as it
		// is.
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);  
		// wifi connection
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
		// check connection
		if (wifi == NetworkInfo.State.CONNECTED){
			
			//get credentials from shared prefarences file
			SharedPreferences pref = context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			// Missing credentials fall back to "no", which is still hashed and sent.
			String userMail = pref.getString("mail", "no");
			String userPassword = pref.getString("pass", "no");
			String pass_md5 = utils.encodeToMD5(userPassword);
			JSONObject json = new JSONObject();
			try { 
				json.put("password", pass_md5);
				json.put("email", userMail);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String serverUrl = Utilities.getServerUrl();
			String methodUrl = this.context.getString(R.string.fetchDiariesMethodPath);
			JSONObject response = utils.getJson(serverUrl + methodUrl,json);
			// A null response skips both comparison passes.
			if(response != null){
			
				ArrayList<SmallDiaryObject> syncedDiaries = this.getAllSyncedDiaries();
			
				try {
					JSONObject updateResult = response.getJSONObject("FetchDiariesResult");
					JSONArray allDiaries = updateResult.getJSONArray("diaries");
					for(int i=0; i<allDiaries.length(); i++){ 
						JSONObject curr_diary = allDiaries.getJSONObject(i);
						String curr_timestamp = curr_diary.getString("timestamp");
						Integer curr_id = curr_diary.getInt("id");
						for(SmallDiaryObject currentSDO : syncedDiaries) {
							if(currentSDO.id.equals(curr_id)) {
								// Both timestamps must parse with this pattern; if either one
								// fails, the pair is only logged and left unchanged.
								SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date localDate=null,serverDate=null;
								try {
									localDate = curFormater.parse(currentSDO.timestamp);
									serverDate = curFormater.parse(curr_timestamp);
								} catch (ParseException e) {
									e.printStackTrace();
								} 
								if(localDate!= null && serverDate!=null) {
									// Only a strictly later local time clears the timestamp; equal
									// times leave it alone.
									if(localDate.after(serverDate)) {
										database.updateDiaryTimestamp(curr_id.toString(), "");
									}
								}
								else{
									Log.v("LOG", "Belja");
								}
								
					}
				}	
			}
					// Second pass: a synced local diary whose id appears nowhere in the server
					// list also has its timestamp cleared. Each local entry scans the whole array,
					// so the work grows as local count times server count.
					for (SmallDiaryObject currentSDO : syncedDiaries) {
				          boolean isCurrentSDOContaintInServerItems = false;
				          for(int i=0; i<allDiaries.length(); i++){ 
								JSONObject curr_diary = allDiaries.getJSONObject(i);
								Integer curr_id = curr_diary.getInt("id");
								if(currentSDO.id.equals(curr_id)) {
									isCurrentSDOContaintInServerItems = true;
									break;
									}
				          }
				          if( !isCurrentSDOContaintInServerItems ) {
				        	  database.updateDiaryTimestamp(currentSDO.id.toString(), "");
				          }
				          
					}
				   
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			pref.edit().putBoolean("afterUpdate", true).commit();
		}
		database.close();
		return null;
	
}

	/**
	 * Builds the list from columns 0 (id) and 1 (timestamp) of each row returned by
	 * database.getAllSyncedDiaries; an empty cursor gives an empty list.
	 */
	public ArrayList<SmallDiaryObject> getAllSyncedDiaries(){
		
		ArrayList<SmallDiaryObject> resultArray = new ArrayList<SmallDiaryObject>();
		Cursor new_diaries = database.getAllSyncedDiaries();
		if (new_diaries.moveToFirst()) {
			do {
				Integer id = new_diaries.getInt(0);
				String timestamp = new_diaries.getString(1);
				SmallDiaryObject tmpSDO = new SmallDiaryObject(id, timestamp);
				resultArray.add(tmpSDO);
			} while (new_diaries.moveToNext());
		}
		new_diaries.close();
		return resultArray;
	}	
	
	/**
	 * Holds just the id and timestamp that the two comparison passes need.
	 */
	private class SmallDiaryObject {
		
		public Integer id;
		public String timestamp;
		
		public SmallDiaryObject(Integer id, String timestamp){
			this.id = id;
			this.timestamp = timestamp;
		}
	}
}
