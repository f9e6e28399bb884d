/*
 * Shows the rate-this-app prompt without a title bar, and each of its three click handlers closes
 * it. The yes and no handlers first commit "1" under "stopBackgroundService", which
 * BackgroundService reads to stop prompting.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class CustomDialogBox extends Activity {
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // requestFeature has to come before setContentView, or the platform throws.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.custom_dialog_layout);
	  }
	
	public void rateThisAppYesClick(View view){
		String url = "https://play.google.com/store/apps/details?id=dk.ralvotra.babyapp"; 
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url)); 
		startActivity(i);
		getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("stopBackgroundService", "1").commit();
		finish();
	}
	
	public void rateThisAppNoClick(View view){
		getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("stopBackgroundService", "1").commit();
		finish();
	}
	
	/**
	 * Leaves the preference untouched, so a later timer tick can show the prompt again.
	 */
	public void rateThisAppRemindMeLaterClick(View view){
		finish();
	}

}
