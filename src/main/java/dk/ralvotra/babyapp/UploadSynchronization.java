/*
 * Uploads diary entries, children and locations from the selectNew queries to the server, one
 * request per row, and only while wifi is connected. doInBackground reads the stored credentials,
 * opens three cursors and hands each to a handler that turns every row into a JSON object, adding
 * the row's image as base64 when the file exists. Each upload method wraps the item with the
 * encoded password and mail, posts it through Utilities.getJson, and writes the returned timestamp
 * back to that row. The credential fields are set in doInBackground before any upload method reads
 * them.
 */
package dk.ralvotra.babyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadSynchronization extends AsyncTask <String, Integer, String> {

    /**
     * Filled from preferences at the start of doInBackground and read by all three upload methods;
     * both default to "no" when nothing is stored.
     */
    String userMail, userPassword;
    Context context;
    /**
     * Assigned in doInBackground before the handlers run, since they call it for file checks and
     * base64 conversion.
     */
    Utilities utils;

    public UploadSynchronization(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute(){
        Log.v("GRAVID","TEST");
    }

    @Override
    protected void onPostExecute(String result){
    }

    @Override
    protected String doInBackground(String... params) {
        utils = new Utilities();
        ConnectivityManager mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only upload when connected to wifi
        NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the CONNECTED state leads to work; any other state returns without opening the
        // database.
        NetworkInfo.State wifi = info.getState();
        if (wifi == NetworkInfo.State.CONNECTED){
            SharedPreferences pref = context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
            userMail = pref.getString("mail", "no");
            userPassword = pref.getString("pass", "no");

            // This helper holds only the three cursors; each upload call opens a separate helper
            // of its own to write timestamps.
            DataBaseHelper database = new DataBaseHelper(context);
            database.openDataBase();
            Cursor new_diaries = database.selectNewDiaries();
            Cursor new_children = database.selectNewChildren();
            Cursor new_locations = database.selectNewLocations();

            // Runs in the order diaries, children, locations. Each row's request runs
            // synchronously inside its loop, so total time grows with the number of rows.
            handleDiaries(new_diaries);
            handleChildren(new_children);
            handleLocations(new_locations);

            // The cursors are closed before the database that produced them.
            new_diaries.close();
            new_children.close();
            new_locations.close();
            database.close();
        }
        return null;
    }

    private void handleDiaries(Cursor new_diaries){
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // On an empty cursor, moveToFirst returns false and nothing is sent.
        if  (new_diaries.moveToFirst()) {
            do{
                // Columns are read by position, so the query must return status, timestamp, id,
                // child, date, text in that order.
                Integer status = new_diaries.getInt(0);
                String timestamp = new_diaries.getString(1);
                Integer id = new_diaries.getInt(2);
                Integer child = new_diaries.getInt(3);
                String date = new_diaries.getString(4);
                String text = new_diaries.getString(5);

                String image = "";
                String image_64 = "";
                // The image file is named after the row id; for example, id 7 maps to the sdcard
                // path, then the app folder, then Diaries/7.jpg.
                if(utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + id + ".jpg")){
                    image = sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + id + ".jpg";
                }
                if (image.compareTo("") != 0){
                    image_64 = utils.convertImageToBase64(image, context);
                }
                JSONObject curr_object = new JSONObject();
                try{
                    curr_object.put("text", text);
                    curr_object.put("id", id.toString());
                    curr_object.put("timestamp", timestamp);
                    curr_object.put("status", status.toString());
                    curr_object.put("child", child.toString());
                    // The "image" key is sent either way, with an empty string meaning no image or
                    // a failed conversion.
                    if(image_64.compareTo("") != 0){
                        curr_object.put("image", image_64);
                    }
                    else{
                        curr_object.put("image", "");
                    }
                    curr_object.put("date", date);
                } catch(JSONException e){
                    e.printStackTrace();
                }
                uploadDiaryItem(curr_object);
            } while(new_diaries.moveToNext());
        }
    }

    private void handleChildren(Cursor new_children){
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        // A null cursor means there is nothing to send.
        if (new_children == null) return;
        if(new_children.moveToFirst()) {
            do{
                // Read by position in this order: status, timestamp, id, name, gender, dob,
                // weight, length, then the value stored in colodMarker.
                Integer status = new_children.getInt(0);
                String timestamp = new_children.getString(1);
                Integer id = new_children.getInt(2);
                String name = new_children.getString(3);
                Integer gender = new_children.getInt(4);
                String dob = new_children.getString(5);
                Double weight = new_children.getDouble(6);
                Double length = new_children.getDouble(7);
                Integer colodMarker = new_children.getInt(8);

                String image = "";
                String image_64 = "";
                if(utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + id + ".jpg")){
                    image = sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + id + ".jpg";
                }
                if (image.compareTo("") != 0){
                    image_64 = utils.convertImageToBase64(image, context);
                }
                JSONObject curr_object = new JSONObject();
                try {
                    // Numbers are sent in their string forms; for example, weight 3.5 becomes
                    // "3.5" and gender 1 becomes "1".
                    curr_object.put("colod", colodMarker.toString());
                    curr_object.put("id", id.toString());
                    curr_object.put("dob", dob);
                    curr_object.put("name", name);
                    curr_object.put("length", length.toString());
                    curr_object.put("gender", gender.toString());
                    curr_object.put("timestamp", timestamp);
                    curr_object.put("status", status.toString());
                    curr_object.put("weight", weight.toString());
                    if(image_64.compareTo("") != 0){
                        curr_object.put("image", image_64);
                    }
                    else{
                        curr_object.put("image", "");
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                uploadChildrenItem(curr_object);
            } while (new_children.moveToNext());
        }
    }

    private void handleLocations(Cursor new_locations){
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        if (new_locations == null) return;
        if (new_locations.moveToFirst()) {
            do{
                // Read by position: status, categoryId, timestamp, id, name, lng, lat,
                // description. Unlike diaries and children, id is read as a string here.
                Integer status = new_locations.getInt(0);
                Integer categoryId = new_locations.getInt(1);
                String timestamp = new_locations.getString(2);
                String id = new_locations.getString(3);
                String name = new_locations.getString(4);
                Double lng = new_locations.getDouble(5);
                Double lat = new_locations.getDouble(6);
                String description = new_locations.getString(7);


                String image = "";
                String image_64 = "";
                if(utils.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Locations/" + id + ".jpg")){
                    image = sdcard + "/" + Utilities.GetAppFolder() + "/Locations/" + id + ".jpg";
                }
                if (image.compareTo("") != 0){
                    image_64 = utils.convertImageToBase64(image, context);
                }
                JSONObject curr_object = new JSONObject();
                try{
                    curr_object.put("description", description);
                    curr_object.put("categoryId", categoryId.toString());
                    curr_object.put("id", id);
                    curr_object.put("name", name);
                    // Longitude is sent under "longit"; latitude is added after the image under
                    // "lat".
                    curr_object.put("longit", lng.toString());
                    curr_object.put("timestamp", timestamp);
                    curr_object.put("status", status.toString());
                    if(image_64.compareTo("") != 0){
                        curr_object.put("image", image_64);
                    }
                    else{
                        curr_object.put("image", "");
                    }
                    curr_object.put("lat", lat.toString());
                } catch(JSONException e){
                    e.printStackTrace();
                }
                uploadLocationItem(curr_object);
            } while(new_locations.moveToNext());
        }
    }

    private void uploadDiaryItem(JSONObject diaryItem){
        Utilities utilities = new Utilities();
        // The password is sent only as the result of encodeToMD5, alongside the plain stored mail.
        String pass_md5 = utilities.encodeToMD5(userPassword);
        String serverUrl = Utilities.getServerUrl();
        // The endpoint is the server base URL followed by a path taken from string resources.
        String methodUrl = context.getString(R.string.uploadDiaryMethodPath);
        JSONObject json = new JSONObject();
        try{
            json.put("password", pass_md5);
            json.put("email", userMail);
            // The item travels as a nested JSON object under "json", next to the credentials.
            json.put("json", diaryItem);
        } catch (JSONException je){
            je.printStackTrace();
        }

        // A null response skips the write-back, leaving the local row's timestamp unchanged.
        JSONObject response = utilities.getJson(serverUrl+methodUrl, json);

        if(response != null){
            String diaryTimestamp = null;
            String diaryId = null;
            try {
                // Expects the timestamp under UploadDiaryResult. If that key is missing, the error
                // is logged, the timestamp stays null and no update happens.
                diaryTimestamp = response.getJSONObject("UploadDiaryResult").getString("timestamp");
                diaryId = diaryItem.getString("id");
            } catch (JSONException je){
                je.printStackTrace();
            }
            // The id comes from the item that was sent, so the row updated is exactly the one
            // uploaded.
            if(diaryTimestamp != null && diaryId != null){
                DataBaseHelper dbHelper = new DataBaseHelper(context);
                dbHelper.openDataBase();
                dbHelper.updateDiaryTimestamp(diaryId, diaryTimestamp);
                dbHelper.close();
            }
        }
    }

    private void uploadChildrenItem(JSONObject childrenItem){
        Utilities utilities = new Utilities();
        String pass_md5 = utilities.encodeToMD5(userPassword);
        String serverUrl = Utilities.getServerUrl();
        // Children are posted to the pregnancy upload path, and their reply is read under
        // "UploadPregnancyResult".
        String methodUrl = context.getString(R.string.uploadPregnancyMethodPath);
        JSONObject json = new JSONObject();
        try{
            json.put("password", pass_md5);
            json.put("email", userMail);
            json.put("json", childrenItem);
        } catch (JSONException je){
            je.printStackTrace();
        }

        JSONObject response = utilities.getJson(serverUrl+methodUrl, json);

        if(response != null){
            String childTimestamp = null;
            String childId = null;
            try {
                childTimestamp = response.getJSONObject("UploadPregnancyResult").getString("timestamp");
                childId = childrenItem.getString("id");
            } catch (JSONException je){
                je.printStackTrace();
            }
            // Updates the child row only when both the returned timestamp and the sent id were
            // read.
            if(childTimestamp != null && childId != null){
                DataBaseHelper dbHelper = new DataBaseHelper(context);
                dbHelper.openDataBase();
                dbHelper.updateChildrenTimestamp(childId, childTimestamp);
                dbHelper.close();
            }
        }
    }

    private void uploadLocationItem(JSONObject locationItem){
        Utilities utilities = new Utilities();
        String pass_md5 = utilities.encodeToMD5(userPassword);
        String serverUrl = Utilities.getServerUrl();
        // Locations go to their own path, and their reply is read under "UploadLocationResult".
        String methodUrl = context.getString(R.string.uploadLocationMethodPath);
        JSONObject json = new JSONObject();
        try{
            json.put("password", pass_md5);
            json.put("email", userMail);
            json.put("json", locationItem);
        } catch (JSONException je){
            je.printStackTrace();
        }

        JSONObject response = utilities.getJson(serverUrl+methodUrl, json);

        if(response != null){
            String locTimestamp = null;
            String locId = null;
            try {
                locTimestamp = response.getJSONObject("UploadLocationResult").getString("timestamp");
                locId = locationItem.getString("id");
            } catch (JSONException je){
                je.printStackTrace();
            }
            // The location id is already a string, so it is passed to updateLocationTimestamp as
            // read from the item.
            if(locTimestamp != null && locId != null){
                DataBaseHelper dbHelper = new DataBaseHelper(context);
                dbHelper.openDataBase();
                dbHelper.updateLocationTimestamp(locId, locTimestamp);
                dbHelper.close();
            }
        }
    }



}
