/*
 * Signs the user out in the background by first pushing locally created diaries, children and
 * locations to the web service, then wiping local data only if nothing is left unsent.
 * doInBackground reads the stored mail and password, and the upload methods rely on them. Each
 * handle method turns cursor rows into JSON items and passes each one to its upload method. Each
 * successful upload writes the server's timestamp back to the database, and the re-query in
 * doInBackground relies on that to decide whether sign-out may proceed. onPostExecute either shows
 * the returned message or moves to the splash screen.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class signOut extends AsyncTask<String, Integer, String> {
	/**
	 * Must be an Activity, because onPostExecute casts it to finish the screen after a successful
	 * sign-out.
	 */
	Context context = null;
	ProgressDialog progDailog = null;
	/**
	 * Read in doInBackground before any upload runs, because every upload request sends these
	 * credentials.
	 */
	String userMail;
	String userPassword;
	Utilities utils;
	String sdcard = "";

	public signOut(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {

		// Built and shown on the UI thread before the background work starts, and it cannot be
		// cancelled, so the user waits for the whole sign-out.
		progDailog = new ProgressDialog(context);
		progDailog.setMessage(context.getString(R.string.signingOut));
		progDailog.setIndeterminate(true);
		progDailog.setCancelable(false);
		progDailog.show();

	}

	@Override
	protected void onPostExecute(String result) {

		// Dismissed on both outcomes, before either the message dialog or the navigation.
		progDailog.dismiss();
		// A non-null result is either the unsent-data message or the generic error string, and in
		// both cases the user stays on the current screen.
		if (result != null) {
			new AlertDialog.Builder(context).setMessage(result).setPositiveButton(R.string.btnOK, null).show();
			return;
		}

		Intent intent = new Intent();
		intent.setClass(context, SplashScreen.class);
		context.startActivity(intent);
		((Activity) context).finish();

	}

	@Override
	protected String doInBackground(String... params) {
		try {

			utils = new Utilities();
			SharedPreferences pref = context.getSharedPreferences(
					"customPreferences", context.MODE_PRIVATE);
			// A missing entry falls back to "no", and that value is then sent as the credential.
			userMail = pref.getString("mail", "no");
			userPassword = pref.getString("pass", "no");

			DataBaseHelper database = new DataBaseHelper(context);
			database.openDataBase();

			Cursor new_diaries = database.selectNewDiaries();
			Cursor new_children = database.selectNewChildren();
			Cursor new_locations = database.selectNewLocations();

			// Every row is attempted even if earlier uploads fail, because failures only leave
			// that row's timestamp unset.
			this.handleDiaries(new_diaries);
			this.handleChildren(new_children);
			this.handleLocations(new_locations);

			new_diaries.close();
			new_children.close();
			new_locations.close();
			// rows the server did not take still have an empty timestamp; keep them and stay signed in
			new_diaries = database.selectNewDiaries();
			new_children = database.selectNewChildren();
			new_locations = database.selectNewLocations();
			// For example, one diary the server rejected and no other leftovers gives 1 + 0 + 0 =
			// 1, so sign-out stops and local data is kept.
			boolean unsent = new_diaries.getCount() + new_children.getCount() + new_locations.getCount() > 0;
			new_diaries.close();
			new_children.close();
			new_locations.close();

			database.close();
			if (unsent) {
				return "Det, du har gemt, kunne ikke sendes til serveren. Du er ikke logget ud.";
			}

			// Delete client content
			sdcard = Environment.getExternalStorageDirectory().getPath();

			File dir = new File(sdcard + "/" + Utilities.GetAppFolder() + "/");
			try {

				// An IOException from delete skips the unpacking, but sign-out still goes on to
				// clear preferences and the database.
				utils.delete(dir);
				try {
					// Restores the bundled article and location content after the folder is wiped,
					// and failures here are only printed.
					utils.unpackZipArticles(context);
					utils.unpackZipMoreArticles(context);
					utils.unpackZipLocations(context);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// commit() writes synchronously, so the stored mail and password are gone before the
			// activity finishes.
			context.getSharedPreferences("customPreferences",
					context.MODE_PRIVATE).edit().clear().commit();

			// This helper is only used to get the database path, and the earlier connection was
			// already closed.
			DataBaseHelper dataBase = new DataBaseHelper(context);

			// Removes the database through the Context and then deletes the file at the same path
			// directly.
			context.deleteDatabase(dataBase.getDataBasePath());

			File file = new File(dataBase.getDataBasePath());

			file.delete();

			dataBase.close();

		} catch (Exception e) {
			Log.v("EXCEPTION", e.toString());
			e.printStackTrace();
			// Any unexpected exception in the steps above ends up here, and the user sees the
			// generic error instead of being signed out.
			return context.getString(R.string.error);
		}
		return null;
	}

	/*
	 * Upload diaries
	 */
	@SuppressWarnings("deprecation")
	private void handleDiaries(Cursor new_diaries) {
		// This local variable shadows the field and only builds the image path.
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		// An empty cursor uploads nothing. Unlike the other two handlers, there is no null check
		// here.
		if (new_diaries.moveToFirst())
			do {

				// status, timestamp, id, child, date, text
				Integer status = new_diaries.getInt(0);
				// Columns are read by position and must match the select order: status, timestamp,
				// id, child, date, text.
				String timestamp = new_diaries.getString(1);
				Integer id = new_diaries.getInt(2);
				Integer child = new_diaries.getInt(3);
				String date = new_diaries.getString(4);
				String text = new_diaries.getString(5);

				// A diary image is expected at <storage>/<app folder>/Diaries/<id>.jpg. If that
				// file is absent, the item is sent with an empty image.
				String image = "";
				String image_64 = "";
				if (utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder()
						+ "/Diaries/" + id + ".jpg")) {
					image = sdcard + "/" + Utilities.GetAppFolder()
							+ "/Diaries/" + id + ".jpg";
				}
				if (image.compareTo("") != 0)
					image_64 = utils.convertImageToBase64(image, context);

				// Put to Json item
				JSONObject curr_object = new JSONObject();
				// A JSONException is only printed, so a partly filled item is still uploaded.
				try {
					curr_object.put("text", text);
					curr_object.put("id", id.toString());
					curr_object.put("timestamp", timestamp);
					curr_object.put("status", status.toString());
					curr_object.put("child", child.toString());

					if (image_64.compareTo("") != 0) {
						curr_object.put("image", image_64);
					} else {
						curr_object.put("image", "");
					}
					curr_object.put("date", date);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.uploadDiaryItem(curr_object);

			} while (new_diaries.moveToNext());
	}

	/*
	 * Upload children
	 */
	@SuppressWarnings("deprecation")
	private void handleChildren(Cursor new_children) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		// A null or empty cursor uploads nothing.
		if (new_children != null && new_children.moveToFirst())
			do {

				// status, timestamp, id, name, gender, dob, weight, length, colod

				String birthplace = "";
				String domenstruation = "";
				String dodelivery = "";
				Integer status = new_children.getInt(0);
				String timestamp = new_children.getString(1);
				Integer id = new_children.getInt(2);
				String name = new_children.getString(3);
				Integer gender = new_children.getInt(4);
				String dob = new_children.getString(5);
				// The stored date gets a midnight time appended, for example "2014-03-02" becomes
				// "2014-03-02 00:00:00".
				dob += " 00:00:00";
				Double weight = new_children.getDouble(6);
				Double length = new_children.getDouble(7);
				Integer colod = new_children.getInt(8);

				// If dob contains no "/", it is replaced by dodelivery when that contains "/".
				// Otherwise it is replaced by domenstruation, and a midnight time is appended when
				// the replacement is shorter than 12 characters.
				if (!dob.contains("/")) {
					if (dodelivery.contains("/")) {
						if (dodelivery.length() < 12) {
							dob = dodelivery + " 00:00:00";
						} else {
							dob = dodelivery;
						}
					} else {
						if (domenstruation.length() < 12) {
							dob = domenstruation + " 00:00:00";
						} else {
							dob = domenstruation;
						}
					}

				}

				String image = "";
				String image_64 = "";
				if (utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder()
						+ "/Children/" + id + ".jpg")) {
					image = sdcard + "/" + Utilities.GetAppFolder()
							+ "/Children/" + id + ".jpg";
				}
				if (image.compareTo("") != 0)
					image_64 = utils.convertImageToBase64(image, context);

				// Put to Json item
				JSONObject curr_object = new JSONObject();
				try {
					// Numeric values are sent as strings, for example a weight of 3.5 becomes
					// "3.5".
					curr_object.put("colod", colod.toString());
					curr_object.put("id", id.toString());
					curr_object.put("dob", dob);
					curr_object.put("name", name);
					curr_object.put("length", length.toString());
					curr_object.put("gender", gender.toString());
					curr_object.put("timestamp", timestamp);
					curr_object.put("status", status.toString());
					curr_object.put("weight", weight.toString());
					curr_object.put("birthplace", birthplace.toString());
					curr_object.put("domenstruation", domenstruation.toString());
					curr_object.put("dodelivery", dodelivery.toString());

					if (image_64.compareTo("") != 0) {
						curr_object.put("image", image_64);
					} else {
						curr_object.put("image", "");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.uploadChildrenItem(curr_object);

			} while (new_children.moveToNext());
	}

	/*
	 * Upload locations
	 */
	@SuppressWarnings("deprecation")
	private void handleLocations(Cursor new_locations) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		if (new_locations != null && new_locations.moveToFirst())
			do {

				// status, categoryId, timestamp, id, name, lng, lat,
				// description FROM Locations

				Integer status = new_locations.getInt(0);
				Integer categoryId = new_locations.getInt(1);
				String timestamp = new_locations.getString(2);
				// Unlike diaries and children, the location id is read as a string and used as-is
				// in the image path and the JSON.
				String id = new_locations.getString(3);
				String name = new_locations.getString(4);
				Double lng = new_locations.getDouble(5);
				Double lat = new_locations.getDouble(6);
				String description = new_locations.getString(7);

				String image = "";
				String image_64 = "";
				if (utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder()
						+ "/Locations/" + id + ".jpg")) {
					image = sdcard + "/" + Utilities.GetAppFolder()
							+ "/Locations/" + id + ".jpg";
				}
				if (image.compareTo("") != 0)
					image_64 = utils.convertImageToBase64(image, context);

				// Put to Json item
				JSONObject curr_object = new JSONObject();
				try {
					curr_object.put("description", description);
					curr_object.put("categoryId", categoryId.toString());
					curr_object.put("id", id);
					curr_object.put("name", name);
					// Longitude is sent under the key "longit", and latitude is sent later under
					// "lat".
					curr_object.put("longit", lng.toString());
					curr_object.put("timestamp", timestamp);
					curr_object.put("status", status.toString());

					if (image_64.compareTo("") != 0) {
						curr_object.put("image", image_64);
					} else {
						curr_object.put("image", "");
					}
					curr_object.put("lat", lat.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.uploadLocationItem(curr_object);

			} while (new_locations.moveToNext());

	}

	/*
	 * Send diary item to web service
	 */
	private void uploadDiaryItem(JSONObject diaryItem) {

		Utilities utilities = new Utilities();
		// The stored password goes through encodeToMD5 for every request, and that result is sent
		// instead of the plain password.
		String pass_md5 = utilities.encodeToMD5(userPassword);

		String serverUrl = Utilities.getServerUrl();
		String methodUrl = context.getString(R.string.uploadDiaryMethodPath);

		JSONObject json = new JSONObject();

		try {

			json.put("password", pass_md5);
			json.put("email", userMail);
			json.put("json", diaryItem);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A null response leaves the row's timestamp unchanged, so the later re-query counts it as
		// unsent.
		JSONObject response = utilities.getJson(serverUrl + methodUrl, json);

		if (response != null) {
			String diaryTimestamp = null;
			String diaryId = null;
			try {
				// The response is expected to hold {"UploadDiaryResult":{"timestamp":...}}, and a
				// different shape throws JSONException, leaving the timestamp null.
				diaryTimestamp = response.getJSONObject("UploadDiaryResult")
						.getString("timestamp");
				diaryId = diaryItem.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The timestamp is stored only when both values were read, which marks this diary as
			// sent.
			if (diaryTimestamp != null && diaryId != null) {
				// Each update opens and closes its own connection, separate from the one
				// doInBackground holds open while it iterates.
				DataBaseHelper dbHelper = new DataBaseHelper(context);
				dbHelper.openDataBase();
				dbHelper.updateDiaryTimestamp(diaryId, diaryTimestamp);
				dbHelper.close();
			}
		}

	}

	/*
	 * Send children item to web service
	 */
	private void uploadChildrenItem(JSONObject childrenItem) {
		Utilities utilities = new Utilities();
		String pass_md5 = utilities.encodeToMD5(userPassword);

		String serverUrl = Utilities.getServerUrl();
		String methodUrl = context
				.getString(R.string.uploadPregnancyMethodPath);

		JSONObject json = new JSONObject();

		try {

			json.put("password", pass_md5);
			json.put("email", userMail);
			json.put("json", childrenItem);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject response = utilities.getJson(serverUrl + methodUrl, json);

		if (response != null) {

			String childTimestamp = null;
			String childId = null;
			try {
				// Children use the "UploadPregnancyResult" wrapper, posted to the
				// uploadPregnancyMethodPath endpoint.
				childTimestamp = response.getJSONObject("UploadPregnancyResult")
						.getString("timestamp");
				childId = childrenItem.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (childTimestamp != null && childId != null) {
				DataBaseHelper dbHelper = new DataBaseHelper(context);
				dbHelper.openDataBase();
				dbHelper.updateChildrenTimestamp(childId, childTimestamp);
				dbHelper.close();
			}

		}

	}

	/*
	 * Send location item to web service
	 */
	private void uploadLocationItem(JSONObject locationItem) {

		Utilities utilities = new Utilities();
		String pass_md5 = utilities.encodeToMD5(userPassword);

		String serverUrl = Utilities.getServerUrl();
		String methodUrl = context
				.getString(R.string.uploadLocationMethodPath);

		JSONObject json = new JSONObject();

		try {

			json.put("password", pass_md5);
			json.put("email", userMail);
			json.put("json", locationItem);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject response = utilities.getJson(serverUrl + methodUrl, json);
		if (response != null) {

			String locTimestamp = null;
			String locId = null;
			try {
				// Locations use the "UploadLocationResult" wrapper, and a missing key leaves the
				// location counted as unsent.
				locTimestamp = response.getJSONObject("UploadLocationResult")
						.getString("timestamp");
				locId = locationItem.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (locTimestamp != null && locId != null) {
				DataBaseHelper dbHelper = new DataBaseHelper(context);
				dbHelper.openDataBase();
				dbHelper.updateLocationTimestamp(locId, locTimestamp);
				dbHelper.close();
			}

		}

	}

}
