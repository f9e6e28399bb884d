/*
 * Signs in to Facebook through FBLoginManager and saves the account's first name under
 * "facebook_user" in the "customPreferences" store. onCreate either reloads a saved session or
 * starts a new login. The login screen's result comes back through onActivityResult and is handed
 * to the manager, which reports through the LoginListener methods below. loginSuccess reads the
 * profile, stores the name and closes the activity.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.User;
import com.easy.facebook.android.error.EasyFacebookError;
import com.easy.facebook.android.facebook.FBLoginManager;
import com.easy.facebook.android.facebook.Facebook;
import com.easy.facebook.android.facebook.LoginListener;

/**
 * Logs in to Facebook from the settings, stores the account's first name as "facebook_user",
 * then finishes.
 */
public class FacebookConnect extends Activity implements LoginListener {

	private FBLoginManager fbManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] permissions = {"publish_stream"};
		fbManager = new FBLoginManager(this, R.layout.black, getString(R.string.facebookAppId),permissions);
		if (fbManager.existsSavedFacebook()) {
			fbManager.loadFacebook();
		} else {
			fbManager.login();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the manager, whatever the request or result code.
		fbManager.loginSuccess(data);
	}

	@Override
	public void logoutSuccess() {
		fbManager.displayToast(getString(R.string.logoutSuccess));
	}

	@Override
	public void loginFail() {
		fbManager.displayToast(getString(R.string.logoutFailed));
	}

	@Override
	public void loginSuccess(Facebook facebook) {
		GraphApi graphApi = new GraphApi(facebook);
		User user = new User();
		try {
			// If the profile request fails, the error is only logged, and the fresh User built
			// above is what gets stored.
			user = graphApi.getMyAccountInfo();
		} catch (EasyFacebookError e) {
			Log.v("EXCEPTION", e.toString());
		}
		SharedPreferences pref = getSharedPreferences("customPreferences",
				Context.MODE_PRIVATE);
		Editor ed = pref.edit();
		// commit writes the value synchronously, so it is saved before finish closes the activity.
		ed.putString("facebook_user", user.getFirst_name()).commit();
		finish();
	}
}
