// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): login, loadFacebook and
// loginSuccess(Intent) report the local account to the activity's LoginListener on the main looper.
package com.easy.facebook.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.easy.facebook.android.data.User;

public class FBLoginManager {

	/** First name of the local account; a test may change it before logging in. */
	public static String firstName = "Forælder";
	private static Facebook saved;

	private Activity activity;

	public FBLoginManager(Activity activity, int layout, String appId, String[] permissions) {
		this.activity = activity;
	}

	public boolean existsSavedFacebook() {
		return saved != null;
	}

	public void loadFacebook() {
		report(saved);
	}

	public void login() {
		report(new Facebook(new User(firstName)));
	}

	public void loginSuccess(Intent data) {
		report(saved != null ? saved : new Facebook(new User(firstName)));
	}

	public void displayToast(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	private void report(final Facebook facebook) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				saved = facebook;
				((LoginListener) activity).loginSuccess(facebook);
			}
		});
	}
}
