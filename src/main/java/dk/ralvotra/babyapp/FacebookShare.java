/*
 * Posts text, optionally with a photo, to Facebook through the easy-facebook library as soon as
 * the activity opens. onCreate logs in, reusing a saved session if one exists. The login result
 * comes back through onActivityResult, which hands it to the manager. On success, loginSuccess
 * posts using the caller's extras, saves the user's first name under "facebook_user" and finishes.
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

public class FacebookShare extends Activity implements LoginListener {

	private FBLoginManager fbManager;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shareFacebook();

	}

	// method for sharing a message on Facebook
	public void shareFacebook(){
		/*
		 * Setup facebook manager
		 */
		String[] permissions = {"publish_stream"};
		// Kept in a field because onActivityResult and the toast callbacks use this same manager
		// after login returns.
		fbManager = new FBLoginManager(this, R.layout.black, getString(R.string.facebookAppId),permissions);

		/*
		 * Login to Facebook
		 */
		if (fbManager.existsSavedFacebook()) {
			fbManager.loadFacebook();
		} else {
			fbManager.login();
		}
		
		
	}
	
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			/*
			 * Allow the Facebook Manager to handle login results.
			 */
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

			/*
			 * Obtain the API Instance
			 */
			GraphApi graphApi = new GraphApi(facebook);
			User user = new User();
			// The caller supplies "for_share", "image_url" and "image_bytes"; an empty image_url
			// posts a plain status, and any other value uploads image_bytes under that name.
			Bundle extras = getIntent().getExtras();
			String for_share = extras.getString("for_share");
			String image_url = extras.getString("image_url");
			if(image_url.length()<1) image_url = "";
			byte[] image_bytes = extras.getByteArray("image_bytes");
			try {
				user = graphApi.getMyAccountInfo();
				if(image_url.compareTo("")==0) graphApi.setStatus(for_share);
				else graphApi.uploadSDCARDPhoto(for_share, image_bytes, image_url); 
				
			} catch (EasyFacebookError e) {
				e.toString();
			} catch (Exception ee) {
				Log.v("EXCEPTION",ee.toString());
				ee.printStackTrace();
				}
			// save the current user
			SharedPreferences pref = getSharedPreferences("customPreferences",
					Context.MODE_PRIVATE);
			// Runs even when the post failed, and the activity finishes either way.
			Editor ed = pref.edit();
			ed.putString("facebook_user", user.getFirst_name()).commit();
			finish();
		}

}
