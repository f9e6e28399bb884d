/*
 * Runs a repeating timer for as long as the service lives. On each tick it reads the
 * "stopBackgroundService" preference. While that value is still "0", it checks on an AsyncTask
 * whether this app's process is in the foreground, and if so it opens CustomDialogBox as a new
 * task. CustomDialogBox writes "1" to the same preference when the user answers yes or no, which
 * stops later ticks from prompting. onDestroy cancels the timer.
 */
package dk.ralvotra.babyapp;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class BackgroundService extends Service {
	private Timer timer;
	/**
	 * Delay and period in milliseconds for Timer.schedule: 750000 ms is 12.5 minutes, so the first
	 * tick comes 12.5 minutes after onCreate and then every 12.5 minutes after that.
	 */
	private static final long POLL_INTERVAL = 750000;
	public Context context;
	

	@Override
	public void onCreate() {
		context = this;
		Log.v("START", "onCreate()");
		// Cancels any earlier timer before replacing it, so an older schedule does not keep
		// running alongside the new one.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new PostingServiceTimeTask(this), POLL_INTERVAL,
				POLL_INTERVAL);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Context... params) {
	        final Context context = params[0].getApplicationContext();
	        return isAppOnForeground(context);
	}


	/**
	 * Returns true only when a running process named after this package has foreground importance;
	 * a null process list counts as not foreground.
	 */
	private boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}

	}

	// TimerTask
	private class PostingServiceTimeTask extends TimerTask {
		private Service service;

		private PostingServiceTimeTask(Service service) {
			this.service = service;
		}

		public void run() {
			//check if the user doesn't want to rate the app
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String stopBackgroundService = pref.getString("stopBackgroundService", "0");
		// Starts as true, so if the foreground check throws and is caught below, the prompt is
		// still shown.
		boolean foreground = true;
		if (stopBackgroundService.equalsIgnoreCase("0")){
			try {
				// Uses the service's context field set in onCreate; get() blocks this timer thread
				// until the background check returns.
				foreground = new ForegroundCheckTask().execute(context).get();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			}
			if(foreground) {
				Intent i = new Intent(getBaseContext(), CustomDialogBox.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(i);
			}
			
		Log.v("START", "run()");
		}
		}
	}
}
