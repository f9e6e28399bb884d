/*
 * Drives the app's entry flow. On launch it reads the shared 'customPreferences' store to choose
 * the welcome, start or born layout, or to hand off to MainActivity, and after that it swaps
 * layouts in place as button handlers run. Sign-in and sign-up check the form fields, send the
 * email and an MD5 of the password as JSON to the server and, when the reply's status is true, run
 * a Synchronization task. The born and pregnant forms insert a child row and a diary row through
 * DataBaseHelper, store the new id as 'active_child' and move on to MainActivity. Managed dialogs
 * (date, time, weight, picture) share the curr* fields and the weight-view fields with
 * onCreateDialog, and picture picks return through onActivityResult into the txtPath and
 * imgPicHolder views that saveChild later reads.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen lives in this one activity through setContentView, so each handler looks up views
 * in whichever layout was set last and must only be wired to buttons of a layout that has the
 * views it reads.
 */
public class BabyAppActivity extends Activity {

	/**
	 * Shared helper for field checks, date and time text, spinners, image scaling, file copies and
	 * server requests on all the forms below.
	 */
	Utilities utilities = new Utilities();
	/**
	 * Keys passed to showDialog and switched on in onCreateDialog; they must stay distinct because
	 * the activity caches one managed dialog per id.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	static final int WEIGHT_DIALOG_ID = 2;
	static final int PIC_DIALOG_ID = 3;
	/**
	 * Re-bound each time onCreateDialog builds the weight dialog, so the OK listener reads the
	 * field of the most recently created weight dialog.
	 */
	Button btnWeightDialogOK;
	Button btnWeightDialogCancel;
	EditText txtWeightDialog;
	Button btnWeight;
	/**
	 * Reused by each progress-backed action; the worker thread dismisses whichever dialog the
	 * field holds when it finishes, so a newer call replaces the reference.
	 */
	ProgressDialog progressDialog;
	/**
	 * Constructed with the activity while fields are initialized; it is opened in onCreate and
	 * closed in onDestroy.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	/**
	 * Root path of external storage, filled in onCreate and used in saveChild to build the
	 * destination of the child's picture.
	 */
	String sdcard = "";
	
	
	/**
	 * Opens the database before any layout is chosen, because the born form and the save handlers
	 * write through it later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
  
	    //Setting my sdcard
	    this.sdcard = Environment.getExternalStorageDirectory().getPath();
	         
	    //Opening database
	    database.openDataBase();
	    
	    //Getting default state
	    SharedPreferences pref = this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
	    // Both values fall back when missing: 'no' sends a first launch to the start layout and
	    // '0' means no child is selected yet.
	    String isRemembered = pref.getString("remembered", "no");	    
	    String active_child = pref.getString("active_child", "0");	
	    
	    // A 'mode' extra of 'signup' leads to the welcome layout; with no extras, or no such key,
	    // mode stays empty and the stored preferences decide.
	    Bundle extras = getIntent().getExtras();
	    String mode = "";		
		if(extras != null){
			if(extras.containsKey("mode"))
				mode = extras.getString("mode");	
			if(!extras.containsKey("mode"))
				mode = "";
		}
	    
	    
	    //Keep the screen on
	    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	    
	    
	    // Routing: 'remembered' equal to 'yes' with active_child '0' shows the born form, 'yes'
	    // with any other id hands off to MainActivity, and 'no' shows the start layout; any other
	    // stored value sets no layout here.
	    if(mode.compareTo("signup")==0)
	    	setContentView(R.layout.welcome);    
	    else{
	    	
	    	//If remembered in preferences, then skip login and registration
	    	if(isRemembered.compareTo("yes")==0){
	    		
	    		//If there is not active child in preferences go to born layout
	    		if(active_child.compareTo("0")==0){
		    		setContentView(R.layout.born);
		    		this.populateBornLayout();
	    		}
	    		
	    		//If there is active child in preferences go to main
	    		else{		    		
		    		// Finishing takes this activity off the back stack, so Back from MainActivity
		    		// does not return here; the preference check below still runs before onCreate
		    		// returns.
		    		Intent intent = new Intent();
					intent.setClass(this, MainActivity.class);
					startActivity(intent);
					this.finish();	  		    			    			    		
	    		}	    		    		    		
	    	}

	    	//If not remembered in preferences, then go start.xml
	    	if(isRemembered.compareTo("no")==0){
	    		// loadDefaultBabyImg looks up imgBaby, so it has to follow setContentView for the
	    		// start layout.
	    		setContentView(R.layout.start);
	    		this.loadDefaultBabyImg();
	    	}	
	    }
	    
	    // The 'unzipNotFailed' flag is checked on every route: '1' shows nothing, '0' (also the
	    // default when missing) shows failedToUnzip, '2' sdCardMemoryFull, '3' sdCardRequired, and
	    // any other value gives an alert with an empty message.
	    String result = this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("unzipNotFailed", "0");

		if(!result.equalsIgnoreCase("1")){
			String errorMessage = "";
			if(this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("unzipNotFailed", "0").equalsIgnoreCase("0")){
				errorMessage = this.getString(R.string.failedToUnzip);
			}
			if(this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("unzipNotFailed", "0").equalsIgnoreCase("2")){
				errorMessage = this.getString(R.string.sdCardMemoryFull);
			}
			
			if(this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("unzipNotFailed", "0").equalsIgnoreCase("3")){
				errorMessage = this.getString(R.string.sdCardRequired);
			}				
			// The alert cannot be cancelled, so the user has to press its button, which only
			// closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorMessage)
				       .setCancelable(false)
				       .setPositiveButton(this.getString(R.string.Okay), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			AlertDialog alert = builder.create();
			alert.show();	
		}	
	}	
	
	/**
	 * Reads the same two preferences as onCreate and passes them, the imgBaby view of the current
	 * layout and a new dialog builder to Utilities.addDefaultBabyPic.
	 */
	public void loadDefaultBabyImg(){
		
		SharedPreferences pref = this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
	    String isRemembered = pref.getString("remembered", "no");	    
	    String active_child = pref.getString("active_child", "0");	    
    	ImageView imgBaby = (ImageView) this.findViewById(R.id.imgBaby);	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);     	
		this.utilities.addDefaultBabyPic(isRemembered, imgBaby, builder, active_child);			
	}	
	
	/*--Start.xml layout methods--*/
	
	//Opens login layout on button click
	public void openLoginLayout(View v){
		
		//Checks if it's connected to internet		
	    ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Only the Wi-Fi state is checked, so a device that is online through mobile data alone
	    // still gets the no_sign_in message.
	    State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	 
	    //Open the layout if it's connected to wifi
	    if (wifi == NetworkInfo.State.CONNECTED) {
	    	
	    	// The login notice is an HTML string resource rendered in a WebView, not plain text in
	    	// a TextView.
	    	setContentView(R.layout.login);	
	    	
	    	WebView WV = (WebView) findViewById(R.id.txtWebViewHtml);
		    String html = this.getResources().getString(R.string.webviewhtml);
		    WV.loadData(html, "text/html", "utf-8");
	    } 
	    
	    //If not connected to wifi show message
	    else {
	        // Without Wi-Fi the current layout stays; the alert's button has no listener and only
	        // dismisses it.
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.no_sign_in))
				
				.setNegativeButton(this.getString(R.string.btnOK), null)
				.show();
	    }		   
	}
	
	//Opens register layout on button click
	public void openRegisterLayout(View v){
		
		//Changing the layout
		setContentView(R.layout.register);
		
		//Adding webview text notice to textview
	    WebView mWebView = (WebView) findViewById(R.id.txtSignUpNotice);				
		// Like the login screen, the sign-up notice is an HTML string resource loaded into a
		// WebView.
		String html = this.getResources().getString(R.string.webviewhtmlSignUp);
		mWebView.loadData(html, "text/html", "utf-8");	
	}
	
	/**
	 * The keyboard is closed using the window token of imgBack, a view of the layout being left,
	 * before the start layout replaces it and its default picture is loaded again.
	 */
	public void backToStart(View v){	
		ImageView imgBack = (ImageView) this.findViewById(R.id.imgBack);	
    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(imgBack.getApplicationWindowToken(), 0);  
		setContentView(R.layout.start);
		this.loadDefaultBabyImg();	    
	}
		
	/**
	 * Same keyboard handling as backToStart, but returns to the welcome layout and loads no
	 * picture.
	 */
	public void backToWelcome(View v){
		ImageView imgBack = (ImageView) this.findViewById(R.id.imgBack);	
    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(imgBack.getApplicationWindowToken(), 0);  
    	setContentView(R.layout.welcome);		    
	}	
	
	/*--Login.xml layout methods--*/
	
	public void clickSignIn(View v){
	
		// Wi-Fi is checked again at click time because the connection may have dropped since the
		// login layout opened.
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		 
		if (wifi == NetworkInfo.State.CONNECTED) {
			
			//Scrolling the screen to bottom
	    	ScrollView view = (ScrollView) findViewById(R.id.scrMain);    	    
		    // Scrolls the form to its bottom before the progress dialog appears, which setGravity
		    // pins to the top of the window.
		    view.fullScroll(ScrollView.FOCUS_DOWN);	     	           		   	      	
			
			//Show progress
	        progressDialog = ProgressDialog.show(BabyAppActivity.this, "", this.getString(R.string.loadingPleaseWait), true);
    		progressDialog.getWindow().setGravity(Gravity.TOP);			        
	        // The worker waits 2000 ms, runs signIn off the UI thread, which is why signIn posts
	        // each dialog through runOnUiThread, and then dismisses the progress dialog.
	        Thread thread = new Thread()
	        {
	            @Override
	            public void run() {
	                try {
	                    sleep(2000);                
	                } catch (Exception e) {

	                }
	                signIn();
	                
	                progressDialog.dismiss();
	            }
	        };
	        thread.start(); 	
	                
		}
		//If not connected to wifi show message
	    else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.no_sign_in))
				.setNegativeButton(this.getString(R.string.btnOK), null)
				.show();
	    }
	}
		
	/**
	 * Checks the login form and then makes a blocking HTTP request, so it is meant to run on a
	 * worker thread as clickSignIn does; UI work is posted back through runOnUiThread.
	 */
	public void signIn(){
		
		//Prepare layout fields, get values from them and initialize message dialog
			EditText txtMail = (EditText) findViewById(R.id.txtEmail);
		    EditText txtPass = (EditText) findViewById(R.id.txtPassword);		    
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		    
		    String mail = txtMail.getText().toString();
		    String pass = txtPass.getText().toString();   
	    
	    //Validation of all fields
	    if(!this.utilities.isFieldEmpty(txtMail) && !this.utilities.isFieldEmpty(txtPass)){
	    	
	    	//Validation of email format
	    	if(this.utilities.isEmailValid(mail)){   		
	    		
	    		// Only the MD5 digest of the password is sent; the plain password is kept for the
	    		// Synchronization task started on success.
	    		String pass_md5 = this.utilities.encodeToMD5(pass);
	    		
	    		String serverUrl = Utilities.getServerUrl() + this.getString(R.string.loginMethodPath);
			   	try {
						
			   		// The request body is a JSON object with 'email' and the hashed 'password'.
			   		// sendJson returns a response whose entity is read fully into a string.
			   		JSONObject object_log = new JSONObject();
			   		object_log.put("email", mail);
			   		object_log.put("password", pass_md5);
			   		
			   		String result = EntityUtils.toString(this.utilities.sendJson(serverUrl, object_log).getEntity());
			   		JSONObject json = new JSONObject(result);
			   		// The reply must hold a 'LoginUserResult' object with a boolean 'status'. A
			   		// missing key or a non-JSON body raises JSONException and ends in the same
			   		// unable-to-connect warning as a network error.
			   		JSONObject object_result_status = json.getJSONObject("LoginUserResult");			   						   						
			   		Boolean status = object_result_status.getBoolean("status");
			   		
			   		if(!status){
			   			builder.setTitle(this.getString(R.string.warning));
						builder.setMessage(this.getString(R.string.loginFailedBody));						
						builder.setPositiveButton(this.getString(R.string.btnOK), null);
						// A false status shows the login-failed body under a warning title and
						// changes nothing else.
						runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	    						   						   			
			   		}
			   		else{
			   			
			   			// Built with the plain password, the email, an empty timestamp and the
			   			// 'signin' mode; execute is posted to the UI thread like the dialogs.
			   			final Synchronization sync = new Synchronization(pass, mail, "", "signin", this);
			   			runOnUiThread(new Runnable(){ public void run(){ sync.execute(); } });
						
			   			//Closing keyboard
			   	    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			   	    	// Closes the keyboard with the email field's window token once the sync
			   	    	// has been queued.
			   	    	imm.hideSoftInputFromWindow(txtMail.getApplicationWindowToken(), 0);  		   					   						  	    		
			   		}
			   		    	    						    		
			    } catch (ClientProtocolException e) {
			    	// Protocol, I/O and JSON failures all end the same way: a warning with
			    	// unableConectToSever, shown on the UI thread.
			    	builder.setTitle(this.getString(R.string.warning));
					builder.setMessage(this.getString(R.string.unableConectToSever));					
					builder.setPositiveButton(this.getString(R.string.btnOK), null);
					runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	 	    							
			} catch (IOException e) {
				builder.setTitle(this.getString(R.string.warning));
				builder.setMessage(this.getString(R.string.unableConectToSever));				
				builder.setPositiveButton(this.getString(R.string.btnOK), null);
				runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });				 			
			} catch (JSONException e) {
		    	builder.setTitle(this.getString(R.string.warning));
				builder.setMessage(this.getString(R.string.unableConectToSever));				
				builder.setPositiveButton(this.getString(R.string.btnOK), null);
				runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	 		
			}				    		
	    	}
			
    	else{
    		builder.setTitle(this.getString(R.string.loginFailedTitle));
			builder.setMessage(this.getString(R.string.loginFailedBody));			
			builder.setPositiveButton(this.getString(R.string.btnOK), null);
			runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });				    			    		
    	}
    }
	//if not all fields are populated, show a message
	else{		
		// An empty field gives an allFieldsRequired warning, and no request is made.
		builder.setTitle(this.getString(R.string.warning));
		builder.setMessage(this.getString(R.string.allFieldsRequired));	
		builder.setPositiveButton(this.getString(R.string.btnOK), null);
		runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
	}			
	}
	
	/*--Sign in end--*/	
	
	/*--Sign up method--*/
	
	//Method fired, when the signup button is clicked, that scrolls the layout down, and displays 
	//the progress dialog
	public void clickSignUp(View v){		
    	// Same delayed-worker pattern as clickSignIn, but with no Wi-Fi check, so a missing
    	// connection shows up later as a signUp warning.
    	ScrollView view = (ScrollView) findViewById(R.id.scrMainRegister);    	    
	    view.fullScroll(ScrollView.FOCUS_DOWN);	     	           		   	      	
		
		//Show progress
        progressDialog = ProgressDialog.show(BabyAppActivity.this, "", this.getString(R.string.loadingPleaseWait), true);
		progressDialog.getWindow().setGravity(Gravity.TOP);			        
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(2000);                
                } catch (Exception e) {

                }
                signUp();
                
                progressDialog.dismiss();
            }
        };
        
        // The sign-up button is disabled before the worker starts so a second tap cannot begin a
        // parallel registration; signUp enables it again at its end.
        Button btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setEnabled(false);
        
        thread.start();	                
    }
	
	//Main registration method
	public void signUp(){
		
		//Prepare layout fields, get values from them and initialize message dialog
		 	EditText txtMail = (EditText) findViewById(R.id.txtEmail);
		    EditText txtPass = (EditText) findViewById(R.id.txtPassword);
		    EditText txtRePass = (EditText) findViewById(R.id.txtRePassword);
		    
		    String mail = txtMail.getText().toString();
		    String pass = txtPass.getText().toString(); 
		    String repass = txtRePass.getText().toString();	    		    		    		        
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);      
		    
		    //Check if all fields are populated and if not - show error
		    if(!this.utilities.isFieldEmpty(txtMail) && !this.utilities.isFieldEmpty(txtPass) && !this.utilities.isFieldEmpty(txtRePass)){
		    	
		    	//Validation of email format
		    	if(this.utilities.isEmailValid(mail)){
		    		
		    		//Checks if pass and re-pass are the same
		    		if(pass.compareTo(repass)==0){
		    			
		    			// As in signIn, only the MD5 digest goes to the register endpoint, whose
		    			// URL is the shared server URL plus registerMethodPath.
		    			String pass_md5 = this.utilities.encodeToMD5(pass);
		    			String serverUrl = Utilities.getServerUrl() + this.getString(R.string.registerMethodPath);
		    			
		    			   try {
										   		
				    	  		   	JSONObject object_reg = new JSONObject();
				    	  		   	object_reg.put("email", mail);
				    	  		   	object_reg.put("password", pass_md5);
						    	  				    	  	    	  		   					    	  		    					    	  		
						    	   String result = EntityUtils.toString(this.utilities.sendJson(serverUrl, object_reg).getEntity());
						    	   JSONObject json = new JSONObject(result);
						    	   // The reply's 'RegisterUserResult' object carries 'status' and,
						    	   // on failure, a 'message' that is shown to the user as the
						    	   // server sent it.
						    	   JSONObject object_result_status = json.getJSONObject("RegisterUserResult");
						    	   Boolean status = object_result_status.getBoolean("status");
			    		    	   
			    		    	   if(!status){
			    		    		   String serverMessage = object_result_status.getString("message");			    		    		   
			    		    		   builder.setTitle(this.getString(R.string.warning));
						    		   builder.setMessage(serverMessage);						    		   
						    		   builder.setPositiveButton(this.getString(R.string.btnOK), null);
						    		   runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
			    		    	   }
      
			    		    	   else{			    		    		                  

			    		    		// Unlike sign-in, the task gets
			    		    		// Utilities.getInitialTimestamp() as its timestamp and the
			    		    		// 'signup' mode.
			    		    		final Synchronization sync = new Synchronization(pass, mail, Utilities.getInitialTimestamp(), "signup",this);
									runOnUiThread(new Runnable(){ public void run(){ sync.execute(); } });
									
						   			//Closing keyboard
						   	    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
						   	    	imm.hideSoftInputFromWindow(txtMail.getApplicationWindowToken(), 0);   	    	    						   	    								   	    	
					    		   }
		    	   } catch (ClientProtocolException e) {
					    	builder.setTitle(this.getString(R.string.warning));
							builder.setMessage(this.getString(R.string.unableConectToSever));							
							builder.setPositiveButton(this.getString(R.string.btnOK), null);
							runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	    								    		
							e.printStackTrace();
					} catch (IOException e) {
						builder.setTitle(this.getString(R.string.warning));
						builder.setMessage(this.getString(R.string.unableConectToSever));						
						builder.setPositiveButton(this.getString(R.string.btnOK), null);
						runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
						e.printStackTrace();
					} catch (JSONException e) {
						builder.setTitle(this.getString(R.string.warning));
						builder.setMessage(this.getString(R.string.unableConectToSever));						
						builder.setPositiveButton(this.getString(R.string.btnOK), null);
						runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	
					}		    		    			    		    	
					
		    			
		    	}
		    	else{
		    		builder.setTitle(this.getString(R.string.warning));
		    		builder.setMessage(this.getString(R.string.passRePassDiff));		    		
		    		builder.setPositiveButton(this.getString(R.string.btnOK), null);
		    		runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
		    	}
		    			    		    		    	
		    	}
		    	else{
		    		builder.setTitle(this.getString(R.string.warning));
		    		builder.setMessage(this.getString(R.string.emailNotValid));		    		
		    		builder.setPositiveButton(this.getString(R.string.btnOK), null);
		    		runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
		    	}
		    	
		    }
		    else{
		    	builder.setTitle(this.getString(R.string.warning));
				builder.setMessage(this.getString(R.string.allFieldsRequired));				
				builder.setPositiveButton(this.getString(R.string.btnOK), null);
				runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });			    	
		    }
		    // Runs after whichever branch above was taken, posting to the UI thread because this
		    // method runs on the worker started by clickSignUp.
		    final Button btnSignUp = (Button) findViewById(R.id.btnSignUp); 
		    runOnUiThread(new Runnable(){ public void run(){ btnSignUp.setEnabled(true); } });
	}

	//Opens the born layout on button click
	public void openBornLayout(View v){
		// populateBornLayout fills the new layout's controls, so it has to follow setContentView.
		setContentView(R.layout.born);
        this.populateBornLayout(); 													
	}
	
	/**
	 * Fills the born form with the current date and time and the color and length spinners, then
	 * warns if no sync timestamp is stored.
	 */
	public void populateBornLayout(){
        
        Button btnDate = (Button) findViewById(R.id.btnDate);
        btnDate.setText(this.utilities.getCurrentDate());
                
        Button btnTime = (Button) findViewById(R.id.btnTime);
        btnTime.setText(this.utilities.getCurrentTime());
        
        final Spinner spinnerColor = (Spinner) findViewById(R.id.lstColorDialog);
    	this.utilities.populateSpinnerColor(spinnerColor, this);
        
        final Spinner spinnerLength = (Spinner) findViewById(R.id.lstLength);
    	this.utilities.populateSpinnerLegth(spinnerLength, this);	
    	// Preselects position 50 of whatever list populateSpinnerLegth built, so that list needs
    	// more than 50 entries.
    	spinnerLength.setSelection(50);
    	
    	
    	SharedPreferences preferences = this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		// A missing key falls back to '0', and '0' is turned into an empty string, so missing, '0'
		// and '' all bring up the alert below.
		String last_timestamp = preferences.getString("timestamp", "0");
		if(last_timestamp.compareTo("0")==0){
			last_timestamp = "";
		}
			  			    	    	    
		if (last_timestamp.compareTo("")==0){ 

			// The alert reports syncFailedNotAllFilesAreDownloaded and cannot be cancelled;
			// closing it leaves the born form usable.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.syncFailedNotAllFilesAreDownloaded))
				       .setCancelable(false)
				       .setPositiveButton(this.getString(R.string.Okay), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });			
			AlertDialog alert = builder.create();
			alert.show();			    	    	    
		}   	
	}

	
	/*--Sign up end--*/
	
	//Opening pregnant layout from born layout on click
	public void openPregnantLayout(View v){    	
    	// Shows the pregnant form with the date button set to today, in the text format that
    	// openHomeLayoutAndAddExpectedBirthToDB later slices by position.
    	setContentView(R.layout.pregnant);     
    	Button btnDate = (Button) findViewById(R.id.btnDate);
        btnDate.setText(this.utilities.getCurrentDate());		        		    	 
	}
	
	//Click on done button in the pregnant layout
	public void clickPregnantLayoutDone(View v){		
	 	// After a 2000 ms pause on a worker thread, the database insert and activity switch are
	 	// posted to the UI thread because they touch views; the worker then dismisses the progress
	 	// dialog.
	 	progressDialog = ProgressDialog.show(BabyAppActivity.this, "", this.getString(R.string.loadingPleaseWait), true);
		          
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(2000);                
                } catch (Exception e) {

                }
                runOnUiThread(new Runnable() {
                    public void run() {
                    	openHomeLayoutAndAddExpectedBirthToDB();
                    }
                                	   
                });
                
                progressDialog.dismiss();
            }
        };
        
        thread.start();
    }
	    
	//Adds the expected birth information to the db and opens the main activity
	public void openHomeLayoutAndAddExpectedBirthToDB(){
		Spinner lstGender = (Spinner) findViewById(R.id.lstGender);
	 	Button btnDate = (Button) findViewById(R.id.btnDate);
	 	
	 	// One timestamp serves as the record stamp of the child row and the diary row, and as the
	 	// diary entry's date.
	 	String timestamp = this.utilities.getCurrentTimestamp();        	
    	Integer gender = lstGender.getSelectedItemPosition();
 	
    	// The date button text is sliced by position: characters 0–1 are the day, 3–4 the month
    	// and 6–9 the year, so a dd/mm/yyyy text becomes yyyy/mm/dd. A text shorter than ten
    	// characters throws StringIndexOutOfBoundsException.
    	String tmpDob = btnDate.getText().toString();   	
    	String dayOfDob = tmpDob.substring(0, 2);
    	String mounthOfDob = tmpDob.substring(3, 5);
    	String yearOfDob = tmpDob.substring(6, 10);    	
    	String dob = yearOfDob+"/"+mounthOfDob+"/"+dayOfDob;
    	    		    		    	    	    		    	    	    		    	
    	// The expected child is stored under the fixed name 'Unborn' with zero weight and length
    	// and color 1, in the same argument order that saveChild uses.
    	database.insertIntoChildren(1, timestamp, "Unborn", gender, dob, 0.0, 0.0, 1);

    	// The new id is found by looking the name up again. With several children named 'Unborn'
    	// the cursor holds several rows, and getLastIntegerRecordFromCursor picks one from column
    	// 0.
    	Cursor childAdded = database.selectChildIdByName("Unborn");
		Integer id = utilities.getLastIntegerRecordFromCursor(childAdded, 0);
		childAdded.close();
		
		database.insertIntoDiary(1, timestamp, id, timestamp, "Unborn child");
		
		// commit writes synchronously, so the stored active_child is the new id before
		// MainActivity starts; on a later launch with 'remembered' set to 'yes', onCreate goes
		// straight to MainActivity.
		this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("active_child", id.toString()).commit();
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		this.finish();	  		    				    	
	}
	
	//On click save child, shows progress and saves the child on the UI thread after a short delay
	public void clickSaveChild(View v){		
	 	// Same delayed pattern as clickPregnantLayoutDone. An IOException from saveChild is only
	 	// printed; other failures are handled inside saveChild.
	 	progressDialog = ProgressDialog.show(BabyAppActivity.this, "", this.getString(R.string.loadingPleaseWait), true);
		          
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(2000);                
                } catch (Exception e) {

                }
                runOnUiThread(new Runnable() {
                    public void run() {
                    	try {
							saveChild();
						} catch (IOException e) {
							e.printStackTrace();
						}
                    }
                                	   
                });
                
                progressDialog.dismiss();
            }
        };
        
        thread.start();
    }
	
 	//Save child and add diary entry
	public void saveChild() throws IOException{
		
		// Any exception below, including a failure to parse the weight or length, shows a generic
		// error alert; an OutOfMemoryError is only printed.
		try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	
	    	TextView txtPathPic = (TextView) findViewById(R.id.txtPath);
	    	EditText txtName = (EditText) findViewById(R.id.txtName);
	    	Spinner lstGender = (Spinner) findViewById(R.id.lstGender);
	    	Button btnDate = (Button) findViewById(R.id.btnDate);
	    	Button btnTime = (Button) findViewById(R.id.btnTime);			    	
	    	Button btnWeight = (Button) findViewById(R.id.btnWeight);	 
	    	Spinner lstLength = (Spinner) findViewById(R.id.lstLength);
			Spinner lstColor = (Spinner) findViewById(R.id.lstColorDialog);			    	
	    	
	    	String timestamp = this.utilities.getCurrentTimestamp();
	    	String name = txtName.getText().toString();
	    	Integer gender = lstGender.getSelectedItemPosition();
	    	String dob = btnDate.getText().toString();
	    	String time = btnTime.getText().toString();
	    	// The weight text loses its last character, so a button reading '3500g', as set by the
	    	// weight dialog, parses to 3500.0.
	    	Double weight = new Double(btnWeight.getText().toString().substring(0, btnWeight.getText().toString().length() -1));
	    	// The selected length item loses its last two characters before parsing, so an item
	    	// ending in a two-character unit gives just its number.
	    	Double length = new Double(lstLength.getSelectedItem().toString().substring(0, lstLength.getSelectedItem().toString().length() -2));
	    	// Color is stored one-based: the first spinner entry becomes 1.
	    	Integer color = lstColor.getSelectedItemPosition() + 1;
	    	String path_pic = txtPathPic.getText().toString();			    	
			String newPath = "";
			try{
			// The picked image is decoded from the path in txtPath. An empty or undecodable path
			// makes the calls below fail inside this inner try, which leaves newPath empty.
			Bitmap wrench = new BitmapDrawable(getResources(), txtPathPic.getText().toString()).getBitmap();

			Bitmap newPic;
			// Images with height less than width go through scaledImageLandscape; square and
			// portrait ones go through scaledImagePortrait.
			if(wrench.getHeight()<wrench.getWidth()){				
				newPic = this.utilities.scaledImageLandscape(wrench, wrench.getWidth(), wrench.getHeight());
			}
			else
				
				newPic = this.utilities.scaledImagePortrait(wrench, wrench.getWidth(), wrench.getHeight());
			
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();		
		    // Recompressed as JPEG at quality 40 and written to a fixed newpic.jpg at the root of
		    // external storage, which each save overwrites.
		    newPic.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
		    
		    File f = new File(Environment.getExternalStorageDirectory()
		    		+ File.separator + "newpic.jpg");
		    f.createNewFile();
		    
		    FileOutputStream fo = new FileOutputStream(f);		
		    
		    fo.write(bytes.toByteArray());
		    fo.close();
		    newPath = Environment.getExternalStorageDirectory()
		    		+ File.separator + "newpic.jpg";
			}catch(Exception ex){
				ex.printStackTrace();
				newPath = "";
			}
			    			    	
	    	// Same positional slicing as the pregnant form: dd/mm/yyyy becomes yyyy/mm/dd.
	    	String day = dob.substring(0, 2);
	    	String month = dob.substring(3, 5);
	    	String year = dob.substring(6, 10);    	
	    	String new_dob = year+"/"+month+"/"+day;
	    	
	    	//Validating if name is not empty
	    	if(this.utilities.isFieldEmpty(txtName)){
	    		
	    		builder.setTitle(this.getString(R.string.warning));
	    		builder.setMessage(this.getString(R.string.childNameRequired));
	    		builder.setPositiveButton(this.getString(R.string.btnOK), null);
	    		builder.show();    			    		
	    	}
	    	else{    		    			    		    	
		    	
		    	// The stored birth value joins the reordered date and the time button text with a
		    	// space.
		    	database.insertIntoChildren(1, timestamp, name, gender, new_dob + " " + time, weight, length,color);	
	    
		    	// The id is looked up by name, as in the pregnant form, so children with the same
		    	// name share one lookup.
		    	Cursor childAdded = database.selectChildIdByName(name);
				Integer id = utilities.getLastIntegerRecordFromCursor(childAdded, 0);
				childAdded.close();
									    
				String he_she;
				String boy_girl;
				// Gender position 1 picks the male words, 2 the female ones, and any other
				// position, including 0, both joined with a hyphen.
				if(gender == 1){
					he_she = this.getString(R.string.He);
					boy_girl = this.getString(R.string.boy);
				}
				else {
					if(gender == 2){
						he_she = this.getString(R.string.She);						
						boy_girl = this.getString(R.string.girl);
					}
					else{
						he_she = this.getString(R.string.He) + "-" + this.getString(R.string.She);
						boy_girl = this.getString(R.string.boy) + "-" + this.getString(R.string.girl);
					}					
				}
							
				// The diary text is built from string resources around the child's name and the
				// date as formatted by Utilities.parseDate.
				String text = name + " "+
				this.getString(R.string.wasborn) +" "+
				this.utilities.parseDate(new_dob, this) +" "+				
				this.getString(R.string.time)+".".replace(",", "") + " "+
				
				he_she +" "+
				this.getString(R.string.isahealthy)+" "+
				boy_girl + " "+
				this.getString(R.string.andeverybodyishappy)+".".replace(",", "");
								
				// The diary row gets the record timestamp plus the reordered birth date as the
				// entry's date.
				database.insertIntoDiary(1, timestamp, id, new_dob, text);	
				
				// Making the new child active means a later launch with 'remembered' set goes
				// straight to MainActivity.
				this.getSharedPreferences("customPreferences", Context.MODE_PRIVATE).edit().putString("active_child", id.toString()).commit();
				
				// The recompressed picture is copied to Children/<id>.jpg under the app folder
				// only when an image was chosen; after that any temporary camera file at the
				// original path is removed.
				if(path_pic.compareTo("")!=0)
					this.utilities.copyFile(newPath , this.sdcard +"/"+Utilities.GetAppFolder()+"/Children/"+ id.toString() +".jpg");
				this.utilities.deleteTemporaryCameraImageIfExists(path_pic);
				
				//Ask the user if he want to close this activity or no
			    final CharSequence[] items = {this.getString(R.string.saveAndClose), this.getString(R.string.saveAndAddAnother)};
			    AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			    confirm.setTitle(this.getString(R.string.btnSave));
			    confirm.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	
			        	if(item==0){			        							        						            
			            	Intent intent = new Intent();
							intent.setClass(BabyAppActivity.this, MainActivity.class);
							startActivity(intent);
							BabyAppActivity.this.finish();
			            }
			        	else{
			        		// This reset repeats populateBornLayout's control setup without its
			        		// length preselection or timestamp alert, and also recolors the top
			        		// bar through colorizeApplication.
			        		setContentView(R.layout.born);
				        	Button btnDate = (Button) findViewById(R.id.btnDate);
				            btnDate.setText(utilities.getCurrentDate());
				                    
				            Button btnTime = (Button) findViewById(R.id.btnTime);
				            btnTime.setText(utilities.getCurrentTime());
				            
				            final Spinner spinnerColor = (Spinner) findViewById(R.id.lstColorDialog);
				        	utilities.populateSpinnerColor(spinnerColor, BabyAppActivity.this);
				            
				            final Spinner spinnerLength = (Spinner) findViewById(R.id.lstLength);
				        	utilities.populateSpinnerLegth(spinnerLength, BabyAppActivity.this);	
				        	
				        	RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
					    	utilities.colorizeApplication(BabyAppActivity.this, top_bar, null);
			        	}      
			        	
			        	UploadSynchronization uploadSync = new UploadSynchronization(BabyAppActivity.this);
			        	uploadSync.execute("");
			        }

			    });
			    AlertDialog alert = confirm.create();
			    alert.show();					
	    	}	    				    						    					    		    
		} 
			catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(this).setTitle(this.getString(R.string.warning)).setMessage(this.getString(R.string.error)).setPositiveButton(this.getString(R.string.btnOK), null).show();
			}
		
		
			
		}
	
	/*--Born end--*/
	
	//Defining what will happen on destroy of this activity
	@Override
	protected void onDestroy() {
		// Closes the database helper opened in onCreate so its connection does not outlive the
		// activity.
		super.onDestroy();
		if ( database != null )
		{
			database.close();					
		}
	}	
	
	/*Dialog methods section*/
	
    //Dialog open methods - opens dialogues
	public void openPicDialog(View v){    	
    	// showDialog builds the picture dialog on first use and reuses the cached one after that.
    	showDialog(PIC_DIALOG_ID); 
	}
	
	public void openWeightDialog(View v){    	
    	// Because the weight dialog's buttons call removeDialog, each open builds a new dialog in
    	// onCreateDialog.
    	showDialog(WEIGHT_DIALOG_ID); 
	}
	
	public void openDatePicker(View v){    	
    	
		// Today's date goes into the curr fields before showDialog, but onCreateDialog reads them
		// only when the date dialog is first created; after that the cached dialog keeps its own
		// state.
		final Calendar c = Calendar.getInstance();
        currYear = c.get(Calendar.YEAR);
        currMonth = c.get(Calendar.MONTH);
        currDay = c.get(Calendar.DAY_OF_MONTH);        
        
        showDialog(DATE_DIALOG_ID); 
        
        //Closing the virtual keyboard if it was opened
        Button btnDate = (Button) findViewById(R.id.btnDate);
    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnDate.getApplicationWindowToken(), 0);   	    	    	    	
	}
	
    /**
     * Same as openDatePicker for hour and minute: the values reach the time dialog only when it is
     * first created.
     */
    public void openTimePicker(View v){    	
    	
    	final Calendar c = Calendar.getInstance();    	
    	currHour = c.get(Calendar.HOUR_OF_DAY);
    	currMinute = c.get(Calendar.MINUTE);
    	showDialog(TIME_DIALOG_ID);
    	  	
    	//Closing the virtual keyboard if it was opened
        Button btnTime = (Button) findViewById(R.id.btnTime);
    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnTime.getApplicationWindowToken(), 0);   	
    }
	
	//Initializing the dialog boxes
    private int currYear, currMonth, currDay, currHour,currMinute;
    
    /**
     * Stores the chosen date and lets Utilities write it into btnDate of the current layout, where
     * the save methods later slice it.
     */
    private DatePickerDialog.OnDateSetListener currDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				currYear = year;
                currMonth = monthOfYear;
                currDay = dayOfMonth;               

            	Button btnDate = (Button) findViewById(R.id.btnDate);
            	utilities.updateTxtDateDisplay(btnDate, currDay, currMonth, currYear);  				
			}
        };
        
   /**
    * Stores the chosen time and writes it into btnTime through Utilities; saveChild appends that
    * text to the birth date.
    */
   private TimePickerDialog.OnTimeSetListener currTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                	                	
                	currHour = hour;
                	currMinute = minute;				   
                                       
                	Button btnTime = (Button) findViewById(R.id.btnTime);
                	utilities.updateTxtTimeDisplay(btnTime, currHour, currMinute);  				
                }
            };
            
    /**
     * Empty input shows enterSomeValue. Otherwise the integer must lie in 1–6000 inclusive, so 0
     * or 6001 is rejected, while 3500 closes the dialog and sets the button to '3500g'.
     */
    private OnClickListener btnWeightDialogOKOnClickListener = new OnClickListener(){
		    	    	
    	public void onClick (View v){
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(BabyAppActivity.this);
    		if(utilities.isFieldEmpty(txtWeightDialog)){
    			
    			builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.enterSomeValue));
				builder.setPositiveButton("OK", null);
				builder.show();  				    	
    		}
    		else{
    			
    			Integer weight = new Integer(txtWeightDialog.getText().toString());
    			
	    		if (weight < 1 || weight > 6000){
	    			builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.valueMustBeInRange));
					builder.setPositiveButton("OK", null);
					builder.show();  
	    		}
	    		else{
    				
	    			// removeDialog rather than dismiss throws the dialog away, so the next open
	    			// rebuilds it and binds txtWeightDialog again.
	    			removeDialog(WEIGHT_DIALOG_ID);
	    		    btnWeight = (Button) findViewById(R.id.btnWeight);      	
	    	       	btnWeight.setText(txtWeightDialog.getText().toString()+"g");    				
    			}  
    		}    		    		    		    		    			    		    		      		    		      		    											
    	}
    };
    
    /**
     * Cancel also removes the dialog and leaves the weight button unchanged.
     */
    private OnClickListener btnWeightDialogCancelOnClickListener = new OnClickListener(){
    	public void onClick (View v){
    		removeDialog(WEIGHT_DIALOG_ID);    		    	
    	}  	
    };   
    
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	/**
	 * Holds the camera output file's Uri from launching the camera until onActivityResult, or the
	 * picked content Uri for a file pick.
	 */
	private Uri mImageCaptureUri;
    
   /**
    * Called by showDialog for an id that has no cached dialog. Date and time return at once,
    * weight and picture fall through to the shared return, and an unknown id gives null.
    */
   protected Dialog onCreateDialog(int id){
    
    	Dialog dialog;

    	switch (id){
    	case DATE_DIALOG_ID:
    		dialog = new DatePickerDialog(this,
                    currDateSetListener,
                    currYear, currMonth, currDay);    		
    	    return dialog;
    	    
    	case TIME_DIALOG_ID:
    		// true selects 24-hour mode, matching hour values 0–23.
    		dialog = new TimePickerDialog(this,
                    currTimeSetListener, currHour, currMinute, true);    	  
    		return dialog;
    		  	  
    		//Initializing weight dialog
    		case WEIGHT_DIALOG_ID:
        	
    		dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   		 		        			       		          
    	    dialog.setContentView(R.layout.weight_dialog);
    	    txtWeightDialog = (EditText) dialog.findViewById(R.id.txtWeight);
			
    	    //Focus the field and simulate a touch on it so the keyboard opens
    	    txtWeightDialog.post(new Runnable () {
    	        @Override
    	        public void run () {                       
    	            // Posted so it runs once the dialog view is attached and measured; focusing
    	            // the field and sending a touch down and up at its width and height makes the
    	            // soft keyboard appear.
    	            txtWeightDialog.requestFocusFromTouch();
    	            txtWeightDialog.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, txtWeightDialog.getWidth(), txtWeightDialog.getHeight(), 0));
    	            txtWeightDialog.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, txtWeightDialog.getWidth(), txtWeightDialog.getHeight(), 0));
    	        }
    	    });
    	    
			// Looked up again from the same dialog; the two buttons get the listeners defined
			// above.
			txtWeightDialog = (EditText) dialog.findViewById(R.id.txtWeight);
			btnWeightDialogOK = (Button) dialog.findViewById(R.id.btnOK);
			btnWeightDialogCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnWeightDialogOK.setOnClickListener(btnWeightDialogOKOnClickListener);
			btnWeightDialogCancel.setOnClickListener(btnWeightDialogCancelOnClickListener); 			    	    
		
			break;    		  		     	   
    	    	   
        case PIC_DIALOG_ID:
				final String [] items			= new String [] {getString(R.string.fromCamera), getString(R.string.fromSdCard)};				
				ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this, android.R.layout.select_dialog_item, items);				
				AlertDialog.Builder builder		= new AlertDialog.Builder(this);
				
				builder.setTitle(getString(R.string.selectImage));
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) { 
						// Item 0 launches the camera to write into a new tmp_avatar file named
						// with the current milliseconds at the storage root; item 1 opens a
						// chooser for any image content.
						if (item == 0) {
							Intent intent 	 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							File file		= new File(Environment.getExternalStorageDirectory(),
									   "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
							// Kept in the field because the camera result is read from this Uri,
							// not from the returned Intent.
							mImageCaptureUri = Uri.fromFile(file);							

							try {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
								intent.putExtra("return-data", true);
								
								startActivityForResult(intent, PICK_FROM_CAMERA);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							dialog.cancel();
						} else {
							Intent intent = new Intent();
							
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);							
							
							startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
						}
					}
				} );
				
				// Built once and cached by the activity, so later picture opens reuse the same
				// item list and listener.
				dialog = builder.create();
				
				break;  
    		  	  		
    	    default:
    	    	dialog = null;  
    	    	break;
    	}
    	
    	return dialog;
    }
    
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // A cancelled or failed pick leaves the form unchanged.
       if (resultCode != RESULT_OK) return;
       
       TextView txtPathPic = (TextView) findViewById(R.id.txtPath);
       ImageView imgPicHolder = (ImageView) findViewById(R.id.imgPicHolder);
       
       String path = "";
       // A file pick's content Uri is resolved to a filesystem path through MediaStore, falling
       // back to the Uri's own path; a camera result uses the file Uri saved when the camera was
       // launched.
       if (requestCode == PICK_FROM_FILE){
   		mImageCaptureUri = data.getData();
   		path = getRealPathFromURI(mImageCaptureUri);
   		if (path == null)
   		path = mImageCaptureUri.getPath();
   	  }
      else
    	  path = mImageCaptureUri.getPath();
       
       // saveChild later reads the image path from txtPath.
       txtPathPic.setText(path);
       
       // The preview is decoded by Utilities.decodeFile with an argument of 60 and shown in
       // imgPicHolder.
       Bitmap bitmap = this.utilities.decodeFile(path, 60);
       imgPicHolder.setImageBitmap(bitmap);
   }
   
    /**
     * Returns null when the resolver gives no cursor; otherwise returns the MediaStore DATA column
     * of the first row and closes the cursor after reading it.
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String real_path = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        real_path = cursor.getString(column_index);
	        cursor.close();
        }
        
		return real_path;
    }

	
}
