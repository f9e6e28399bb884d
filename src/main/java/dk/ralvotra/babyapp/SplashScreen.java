/*
 * On launch, opens the bundled database and copies asset images into the app's external folders.
 * It then branches on whether a mail is stored in "customPreferences". With a mail, it starts a
 * Synchronization task. Without one, a background thread waits out the rest of a three-second
 * splash, wipes and rebuilds the app folder, unpacks the bundled zips, records the outcome in
 * "unzipNotFailed" and opens BabyAppActivity. The executiontime field carries the remaining wait
 * from doThingsBeforeLoad to that thread.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashScreen extends Activity {
    private Thread mSplashThread;
    /**
     * Outer-instance reference, used inside the anonymous Thread as the Intent's source context.
     */
    final SplashScreen sPlashScreen = this;
    Utilities utilities = new Utilities();
    Context context = this;

    long starttime = 0;
    long endtime = 0;
    /**
     * Holds the copy duration first, then the remaining splash wait computed from it.
     */
    long executiontime = 0l;

    String sdcard = "";

    DataBaseHelper database;

    private TextView lblLoading = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        database = new DataBaseHelper(this);
        initializeDB();

        lblLoading = (TextView)findViewById(R.id.lblLoading);
        // Hidden by default; startSync shows it only for a stored mail while wifi is connected.
        lblLoading.setVisibility(View.INVISIBLE);

        // Must be set before doThingsBeforeLoad, which builds every copy target path from it.
        sdcard = Environment.getExternalStorageDirectory().getPath();

        checkIfUpdatedVersion();
        doThingsBeforeLoad();
    }

    public void checkIfUpdatedVersion(){
        SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
        boolean afterUpdate = pref.getBoolean("afterUpdate", false);
        // Runs only when a mail is stored (the default "no" means none) and the afterUpdate flag
        // is absent or false; nothing here sets that flag.
        if(afterUpdate == false && pref.getString("mail", "no").compareTo("no") != 0){
            DiaryTimestampRestarter diaryTR = new DiaryTimestampRestarter(this);
            diaryTR.execute("");
        }
    }

    public void doThingsBeforeLoad(){
        // Times the directory setup and asset copies so the splash can be padded to about three
        // seconds.
        starttime = SystemClock.uptimeMillis();		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // create necessary directories			
        utilities.createNeededDirs();
        // load 'pdf_bg.jpg'  (Background image to diary when exporting to PDF)
        try{
            InputStream in_pdf_bg = this.getAssets().open("pdf_bg.jpg");
            OutputStream out_pdf_bg = new FileOutputStream(sdcard + "/BabyApp/Diaries/pdf_bg.jpg");
            utilities.copyFileStreams(in_pdf_bg, out_pdf_bg);

            InputStream in_video_play = this.getAssets().open("video_play.png");
            OutputStream out_video_play = new FileOutputStream(sdcard + "/BabyApp/Articles/video_play.png");
            utilities.copyFileStreams(in_video_play, out_video_play);

            InputStream in_video_play_more = this.getAssets().open("video_play.png");
            OutputStream out_video_play_more = new FileOutputStream(sdcard + "/BabyApp/MoreArticles/video_play.png");
            utilities.copyFileStreams(in_video_play_more, out_video_play_more);
        }
        catch(IOException ioe){
            builder.setTitle("Warning");
            builder.setMessage("Problem opening local database");
            builder.setPositiveButton("OK", null);
        }

        endtime = SystemClock.uptimeMillis();
        executiontime = endtime - starttime;

        // Example: copies taking 400 ms leave 3000 - 400 = 2600 ms to wait. At 3000 ms or more the
        // wait is 1 ms rather than 0, because Object.wait(0) waits with no timeout.
        if(executiontime < 3000){
            executiontime = 3000 - executiontime;
        } else {
            executiontime = 1;
        }
        startSync();
    }

    ////////SYNC////////////////////////////

    public void startSync(){
        SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
        String mail = pref.getString("mail", "no");
        String pass = pref.getString("pass", "no");
        String timestamp = pref.getString("timestamp", "");

        // "no" is the default returned when no mail was stored.
        if(mail.compareTo("no") != 0){
            try{
                utilities.createNoMediaFile();
                ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // getNetworkInfo can return null, so the state is taken only from a non-null
                // result.
                NetworkInfo.State wifi = info != null ? info.getState() : null;
                if (wifi == NetworkInfo.State.CONNECTED) {
                    lblLoading.setVisibility(View.VISIBLE);
                }
                // This branch starts no activity and no splash thread; Synchronization receives
                // this Activity as its context along with the "start" argument.
                Synchronization sync = new Synchronization(pass, mail, timestamp, "start", this);
                sync.execute();
                Log.w("in if", "ok");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else{
            Log.w("in else", "ok");
            // The thread to wait for splash screen events
            mSplashThread =  new Thread(){
                @Override
                public void run(){
                    try {
                        // Object.wait needs the monitor of the object it is called on, here the
                        // thread itself; it returns after executiontime ms unless notified or
                        // interrupted.
                        synchronized(this){
                            // Wait given period of time
                            wait(executiontime);
                        }
                    }
                    catch(InterruptedException ex){
                        ex.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // Every path through this block stores one code in "unzipNotFailed" (1, 2, 3
                    // or 0), and BabyAppActivity opens in every case.
                    try{
                        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                        try{
                            // Removes the whole app folder, including the images copied in
                            // doThingsBeforeLoad, so the steps below rebuild it from scratch.
                            File dir = new File(sdcard + "/" + Utilities.GetAppFolder() + "/");
                            utilities.delete(dir);
                            Log.v("BabyApp", "Deleted BabyApp folder");
                        } catch(Exception ex) {
                            Log.v("BabyApp", "Exception Delete BabyApp folder");
                            ex.printStackTrace();
                        }

                        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        // Both factors are cast to long before multiplying so the product cannot
                        // overflow int. Dividing by 1048576 bytes per MiB gives whole megabytes:
                        // 4096-byte blocks × 20000 = 81920000 bytes, which is 78 MB.
                        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
                        long megAvailable = bytesAvailable / 1048576;		

                        // Recreated right after the delete so the unpacking and copies have target
                        // folders.
                        utilities.createNeededDirs();
                        utilities.createNoMediaFile();

                        if(isSDPresent){
                            // With 55 MB or less, nothing is unpacked and flag "2" is stored, but
                            // the asset images below are still copied.
                            if(megAvailable > 55){
                                if(utilities.articlesNotExist())
                                    utilities.unpackZipArticles(SplashScreen.this);

                                if(utilities.moreArticlesNotExist())
                                    utilities.unpackZipMoreArticles(SplashScreen.this);

                                if(utilities.locationsNotExist())
                                    utilities.unpackZipLocations(SplashScreen.this);

                                // commit writes synchronously, so the flag is stored before
                                // BabyAppActivity starts.
                                getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("unzipNotFailed", "1").commit();
                            }
                            else{
                                //free space cannot be less then 55 MB, tell the flag
                                getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("unzipNotFailed", "2").commit();
                            }				
                            // the reset above took the files copied in doThingsBeforeLoad; copied after the unpack, which runs only into empty folders
                            utilities.copyFileStreams(getAssets().open("pdf_bg.jpg"), new FileOutputStream(sdcard + "/BabyApp/Diaries/pdf_bg.jpg"));
                            utilities.copyFileStreams(getAssets().open("video_play.png"), new FileOutputStream(sdcard + "/BabyApp/Articles/video_play.png"));
                            utilities.copyFileStreams(getAssets().open("video_play.png"), new FileOutputStream(sdcard + "/BabyApp/MoreArticles/video_play.png"));
                        }
                        else{
                            //SD Card not present
                            getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("unzipNotFailed", "3").commit();
                        }
                    } catch(Exception ex){
                        //unzip exception occured
                        getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("unzipNotFailed", "0").commit();
                        ex.printStackTrace();
                    }		    	
                    //Unzipping done

                    Intent intent = new Intent();
                    // sPlashScreen is used because inside this Thread subclass "this" is the
                    // thread, not the Activity.
                    intent.setClass(sPlashScreen, BabyAppActivity.class);
                    startActivity(intent);
                    // Finishing removes the splash from the back stack, so back navigation from
                    // BabyAppActivity does not return here.
                    finish();
                }
            };
            mSplashThread.start();
        }
    }


    ///////END SYNC//////////////////////

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the helper opened in initializeDB; the null check covers a destroy before
        // onCreate assigned it.
        if(database != null) database.close();
    }

    //DATABASE
    private void initializeDB(){
        //Initialize database
        try {
            // A failed create is only logged, and openDataBase still runs afterwards.
            database.createDataBase();
            Log.d("DATABASE CREATED", "YESSSS");
        } catch (IOException ioe) {
            Log.d("DATABASE NOT CREATED", "NOOO");
            ioe.printStackTrace();
        }
        database.openDataBase();
    }



}
