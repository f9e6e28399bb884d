/*
 * Drives the app's form screens from one activity: onCreate reads the "layout" extra and inflates
 * a diary, child, location, print or settings form, and later handlers swap layouts in place with
 * setContentView. Form values go into DataBaseHelper inserts and updates, pictures are scaled or
 * copied into per-type folders under the app folder on external storage, and most saves then start
 * an UploadSynchronization task and either return to MainActivity with a "tab" extra or rebuild
 * the settings screen. The active child id is shared through the "customPreferences" key
 * "active_child". Picture, weight, date and time input goes through dialogs built in
 * onCreateDialog.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layouts are switched without restarting the activity, so per-screen state lives in fields. The
 * single DataBaseHelper is opened in onCreate and closed in onDestroy; sendTip and
 * signOutWithoutSync also close or kill it.
 */
public class FormsActivity extends Activity {
	
	Utilities utilities = new Utilities();
	/**
	 * Built with this activity as its context when the instance is created, before onCreate runs;
	 * it is opened in onCreate.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	/**
	 * Set when the camera option is chosen in the picture dialog, to the file the camera app is
	 * asked to write. onActivityResult reads its path for a camera result, and for PICK_FROM_FILE
	 * overwrites it with the Uri of the chosen content.
	 */
	private Uri mImageCaptureUri;
	/**
	 * True only on the new and edit diary screens; then onActivityResult also inserts a camera
	 * shot into the system media store.
	 */
	private boolean isDiaryShouldSaveImageToCameraRoll = false;
	/**
	 * External storage root path, set in onCreate and again in signOutWithoutSync. Picture and PDF
	 * paths are built from it, the app folder, a subfolder such as Diaries, Children or Locations,
	 * and a file name.
	 */
	String sdcard = "";
	/**
	 * Id of the child loaded into the edit form. populateEditChild and populateEditChildWithId set
	 * it; editChild and deleteChild act on it. It is 0 until one of the populate methods has run.
	 */
	Integer child_id_for_edit = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Any result code other
	 * than PICK_FROM_FILE is handled as a camera result.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 2;
	/**
	 * Shared by the click handlers that show a spinner while a worker thread runs. Each handler
	 * overwrites it, so only the latest dialog can be dismissed through this field.
	 */
	ProgressDialog progressDialog;
	
	/******************* Dialogs data **********************/
	// For date and time picker
    private int currYear;
    /**
     * Date fed to the date picker when it is built. The month is zero-based as in Calendar, so
     * openEditDatePicker subtracts one from the displayed month.
     */
    private int currMonth;
    private int currDay;
    /**
     * Hour (0-23) and minute fed to the 24-hour time picker.
     */
    private int currHour;
    private int currMinute;
    //
	static final int DATE_DIALOG_ID = 0;
    /**
     * Ids for showDialog and onCreateDialog. Only the weight dialog is removed after use, so only
     * it is rebuilt on each opening.
     */
    static final int TIME_DIALOG_ID = 1;
    static final int WEIGHT_DIALOG_ID = 2;
    static final int PIC_DIALOG_ID = 3;
    /**
     * txtWeightDialog and the two dialog buttons are bound each time onCreateDialog builds
     * WEIGHT_DIALOG_ID. btnWeight is looked up again in the OK listener, because the form layout
     * may have changed in the meantime.
     */
    Button btnWeight;
    EditText txtWeightDialog;
    Button btnWeightDialogOK;
    Button btnWeightDialogCancel;
    /*******************************************************/
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getExtras is used without a null check, so the launching intent must carry a "layout"
		// extra. Its value picks exactly one of the branches below, and each branch inflates its
		// layout and primes its controls.
		super.onCreate(savedInstanceState);
		
		sdcard = Environment.getExternalStorageDirectory().getPath();
		
		database.openDataBase();
		
		Bundle extras = getIntent().getExtras();
		String layout = extras.getString("layout");
		
		if(layout.compareTo("new_diary") == 0){
			setContentView(R.layout.new_diary);
			//Populating spinner and btnDate
			Button btnDate = (Button)findViewById(R.id.btnDate);
			btnDate.setText(utilities.getCurrentDate());
			Spinner spinnerChildren = (Spinner)findViewById(R.id.lstChildren);
			Cursor children = database.selectFromChildren();
			utilities.populateSpinnerChildren(spinnerChildren, children, this);
			children.close();
			
			// The active child id is stored as a string and defaults to "0". Column 3 of the child
			// row is the name, and the spinner is positioned by matching that name, not by index.
			SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			String active_child = pref.getString("active_child", "0");
			Integer child_id = Integer.parseInt(active_child);
			
			Cursor child = database.selectChildById(child_id);
			String child_name = utilities.getLastStringRecordFromCursor(child, 3);
			
			utilities.setSpinnerSelectionByName(spinnerChildren, child_name);
			
			child.close();
			isDiaryShouldSaveImageToCameraRoll = true;
		}
		if(layout.compareTo("edit_diary") == 0){
			setContentView(R.layout.edit_diary);
			//Populating spinner
			Spinner spinnerChildren = (Spinner)findViewById(R.id.lstChildren);
			Cursor children = database.selectFromChildren();
			utilities.populateSpinnerChildren(spinnerChildren, children, this);
			children.close();
			
			SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			String active_child = pref.getString("active_child", "0");
			Integer child_id = Integer.parseInt(active_child);
			
			Cursor child = database.selectChildById(child_id);
			String child_name = utilities.getLastStringRecordFromCursor(child, 3);
			
			utilities.setSpinnerSelectionByName(spinnerChildren, child_name);
			child.close();
			
			// The diary id is written into lblDiaryId. populateDiaryEditControls, updateDiary,
			// deleteDiary and backToSingleDiary all read it back from that label, so it must be
			// set before populateDiaryEditControls runs.
			Integer diary_id = extras.getInt("diary_id");
			TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
			lblDiaryId.setText(diary_id.toString());
			
			populateDiaryEditControls();
			isDiaryShouldSaveImageToCameraRoll = true;
		}
		if(layout.compareTo("new_child") == 0){
			setContentView(R.layout.add_child);
			//Populating spinners, btnDate and btnTime
			Button btnDate = (Button)findViewById(R.id.btnDate);
			btnDate.setText(utilities.getCurrentDate());
			
			Button btnTime = (Button)findViewById(R.id.btnTime);
			btnTime.setText(utilities.getCurrentTime());
			
			Spinner spinnerColor = (Spinner)findViewById(R.id.lstColorDialog);
			utilities.populateSpinnerColor(spinnerColor, this);
			
			Spinner spinnerLength = (Spinner)findViewById(R.id.lstLength);
			utilities.populateSpinnerLegth(spinnerLength, this);
		}
		// This layout edits the active child from preferences. The child buttons built in
		// updateSettings edit a tapped child by its id instead.
		if(layout.compareTo("child") == 0){
			setContentView(R.layout.edit_child);
			
			populateEditChild();
		}
		
		if(layout.compareTo("add_location") == 0){
			setContentView(R.layout.add_location);
			Spinner spinnerCategory = (Spinner)findViewById(R.id.lstCategory);
			utilities.populateSpinnerCategory(spinnerCategory, this);
		}
		
		if(layout.compareTo("print") == 0){
			setContentView(R.layout.print);
		}
		
		if(layout.compareTo("settings") == 0){
			setContentView(R.layout.settings);
			updateSettings();
		}
		
		// Runs after whichever branch matched, so every layout reached here needs a layTopBar view
		// for the coloring.
		RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		utilities.colorizeApplication(this, top_bar, null);
	}
	
	/**
	 * Builds the settings screen's child list by hand. For each row from selectFromChildren it
	 * adds a name button with an arrow and then a divider row, and at the end it adds an "add
	 * another child" row. It must run right after setContentView(R.layout.settings), because it
	 * looks up tblControls, the children spinner, btnMail and btnFbLogin in that layout.
	 */
	public void updateSettings(){
		TableLayout tblControls = (TableLayout)findViewById(R.id.tblControls);
		// Asks for the soft keyboard to stay hidden while this layout is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/************************** Kids *************************************/
		
				Cursor childrenList = database.selectFromChildren();
				if (childrenList != null) if(childrenList.moveToFirst()){		
				do
				{
					Button btn1 = new Button(this);
					btn1.setText(childrenList.getString(3));
					// Column 2 is the child id and column 3 the name. The id is stored in the
					// button's tag so that the click handler reads that row's id from the view.
					Integer intChildId = childrenList.getInt(2);
					final String childName = childrenList.getString(3);
					String current_child_name = childrenList.getString(3);
					btn1.setTextSize(17);
					btn1.setTypeface(null, Typeface.BOLD);
					btn1.setBackgroundColor(Color.TRANSPARENT);
					btn1.setGravity(Gravity.LEFT);
			// Sizes are given in dp and converted with the display density; for example, 50dp
			// becomes 100px at density 2.0 and 245dp becomes 490px.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 245, getResources().getDisplayMetrics());
					btn1.setHeight(height);
					btn1.setWidth(width);
					
					btn1.setTag(intChildId);
					
			int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
			int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
					btn1.setPadding(paddingLeft, paddingTop, 0, 0);
					
			// A tap replaces the whole settings layout with the edit form and fills it for the
			// tagged id. childName is final so the anonymous listener can capture that row's name
			// for the title.
			btn1.setOnClickListener(new OnClickListener(){
						
						@Override
						public void onClick(View v) {
							setContentView(R.layout.edit_child);
							TextView lblAddChild = (TextView)findViewById(R.id.lblAddAChild);
							lblAddChild.setText(childName);
							Integer clickedChildId = (Integer)v.getTag();
							
							populateEditChildWithId(clickedChildId);
						}
					});
			
					ImageView imgArrow = new ImageView(this);
					imgArrow.setImageResource(R.drawable.form_arrow);
					
			int imgPaddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			int imgPaddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
					
					imgArrow.setPadding(0, imgPaddingTop, imgPaddingRight, 0);
					
					TableRow tr1 = new TableRow(this);
					tr1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					tr1.addView(btn1);
					tr1.addView(imgArrow);
					tblControls.addView(tr1,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					
					TableRow tr2 = new TableRow(this);
					
					// The divider row is requested at one pixel high with a grey background. Its
					// text is shrunk to a tiny size so the text does not force the row taller.
					tr2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 1));
					tr2.setBackgroundColor(Color.rgb(204, 204, 204));
					TextView txt = new TextView(this);
					txt.setTextSize((float) 0.1);
					
					txt.setText("---dsfsdfsfsdfsdfsdfsdfds");
					tr2.addView(txt);
					tblControls.addView(tr2);
				}
				while (childrenList.moveToNext());}
				
				childrenList.close();
		/************************** Add Another Kid *************************************/
		
		Button btn1 = new Button(this);
		btn1.setText(R.string.btnAddAnotherChild);
		btn1.setTextSize(17);
		btn1.setTypeface(null, Typeface.BOLD);
		btn1.setBackgroundColor(Color.TRANSPARENT);
		btn1.setGravity(Gravity.LEFT);
		
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 245, getResources().getDisplayMetrics());
			
			btn1.setHeight(height);
			btn1.setWidth(width);
			
			int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			
			btn1.setPadding(paddingLeft, paddingTop, 0, 0);
			
	btn1.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View v) {
								clickGoToAddChild(v);
							}
						});
			
			ImageView imgArrow = new ImageView(this);
			imgArrow.setImageResource(R.drawable.form_arrow);
			
			TableRow tr1 = new TableRow(this);
			tr1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			tr1.addView(btn1);
			
			int imgPaddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			int imgPaddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			
			imgArrow.setPadding(0, imgPaddingTop, imgPaddingRight, 0);
			
			tr1.addView(imgArrow);
			
			tblControls.addView(tr1,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		
		/************************** Top Bar *************************************/
		final RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		final RadioGroup tab_bar = (RadioGroup)findViewById(R.id.layTabBar);
		
		/***************************** Children here *****************************/
		Spinner spinnerChildren = (Spinner)findViewById(R.id.lstChildren);
		// The same child spinner as on the diary forms. Selecting an entry here is how the
		// settings screen changes the active child.
		Cursor children = database.selectFromChildren();
		utilities.populateSpinnerChildren(spinnerChildren, children, this);
		children.close();
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		Integer child_id = Integer.parseInt(pref.getString("active_child", "0"));
		Cursor child = database.selectChildById(child_id);
		String child_name = utilities.getLastStringRecordFromCursor(child, 3);
		utilities.setSpinnerSelectionByName(spinnerChildren, child_name);
		child.close();
		
		/***************************** Mail here *****************************/
		String mail = pref.getString("mail", "0");
		Button btnMail = (Button)findViewById(R.id.btnMail);
		btnMail.setText(mail);
		
		/***************************** Facebook here *****************************/
		Button btnFbLogin = (Button)findViewById(R.id.btnFbLogin);
		String facebook_user = pref.getString("facebook_user", "0");
		// Any stored facebook_user value other than "0" marks the button as connected.
		if(facebook_user.compareTo("0") != 0){
			
			btnFbLogin.setText(getString(R.string.connected));
		}
		
		// On each selection the name is looked up to an id, that id is committed as active_child,
		// and the top and tab bars are recolored for the new child.
		spinnerChildren.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
		            int pos, long id) {
		        Object item = parent.getItemAtPosition(pos);
		        String c_name = item.toString();
		        Cursor c_ids = database.selectChildIdByName(c_name);
				Integer c_id = utilities.getLastIntegerRecordFromCursor(c_ids, 0);
				SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("active_child", c_id.toString());
				edit.commit();
				utilities.colorizeApplication(FormsActivity.this, top_bar, tab_bar);
				c_ids.close();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
	}
	
	/*********************************** Diary *****************************/
	
	public void backToDiary(View v){
		// Shows the pressed back image and deletes the temporary camera picture if the form still
		// points at one. It then opens MainActivity's diary tab and finishes this activity.
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setImageResource(R.drawable.back_active);
		Utilities util = new Utilities();
		TextView txtPath = (TextView)findViewById(R.id.txtPath);
		String tmpImagePath = txtPath.getText().toString();
		util.deleteTemporaryCameraImageIfExists(tmpImagePath);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("tab", "diary");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Saving runs inside ProgressTask, which shows a spinner while saveDiary works and itself
	 * reports an empty-text failure.
	 */
	public void clickSaveDiary(View v) {

			try {
				new ProgressTask(this).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
		
	}
	
	/**
	 * Returns false without writing anything when the text area is empty. Otherwise it inserts the
	 * diary row, writes its picture, makes the chosen child active, opens the diary tab, starts an
	 * upload and returns true. It is called from ProgressTask.doInBackground.
	 */
	public boolean saveDiary() throws IOException{
		Boolean result;
		Button btnDate = (Button)findViewById(R.id.btnDate);
		Spinner lstChildren = (Spinner)findViewById(R.id.lstChildren);
		EditText txtArea = (EditText)findViewById(R.id.txtArea);
		TextView txtPathPic = (TextView)findViewById(R.id.txtPath);

		String timestamp = utilities.getCurrentTimestamp();
		String date = btnDate.getText().toString();
		String child_name = lstChildren.getSelectedItem().toString();
		String text = txtArea.getText().toString();
		String path_pic = txtPathPic.getText().toString();
		
		// The date button shows dd/MM/yyyy. Characters 0-1, 3-4 and 6-9 are cut out and rejoined
		// as yyyy/MM/dd, the form stored in the diary table and parsed back by
		// populateDiaryEditControls.
		String day = date.substring(0, 2);
		String month = date.substring(3, 5);
		String year = date.substring(6, 10);
		String new_date = year + "/" + month + "/" + day;
		
		if(utilities.isFieldEmpty(txtArea)){
			result = false;
		}
		else	
		{
			Cursor child_ids = database.selectChildIdByName(child_name);
			Integer child_id = utilities.getLastIntegerRecordFromCursor(child_ids, 0);
			child_ids.close();
			
			// The insert does not return the new id, so a follow-up query reads it back. That id
			// names the picture file Diaries/<id>.jpg.
			database.insertIntoDiary(1, timestamp, child_id, new_date, text);
			Cursor diaryAdded = database.selectDiaryIdByTimestamp("");
			Integer id = utilities.getLastIntegerRecordFromCursor(diaryAdded, 0);
			diaryAdded.close();
			
			String s, sd;
			
			try {
				ByteArrayOutputStream bytes;
				FileOutputStream fo;
				File f;
				BitmapDrawable wrench ;
				// The picture is decoded from the path in txtPath. Landscape images (height below
				// width) and all others go to different scaling helpers, and a failure while
				// scaling is only printed.
				wrench = new BitmapDrawable(getResources(), txtPathPic.getText().toString());
				Bitmap newPic = null, scaledWrench = wrench.getBitmap();
				
				try{
					if(scaledWrench.getHeight() < scaledWrench.getWidth()){
						newPic = utilities.scaledImageLandscape(scaledWrench, scaledWrench.getWidth(), scaledWrench.getHeight());
					}
					else{
						newPic = utilities.scaledImagePortrait(scaledWrench, scaledWrench.getWidth(), scaledWrench.getHeight());
					}
					
				}
				catch(Exception e){
					e.printStackTrace();
				}
		
				// The temporary camera file is deleted once its bitmap is in memory, before the
				// scaled copy is written.
				utilities.deleteTemporaryCameraImageIfExists(txtPathPic.getText().toString());
				
				bytes = new ByteArrayOutputStream();
				// The scaled bitmap is stored as JPEG at quality 40 under the diary's id, so later
				// screens find it by id alone. Any error here, including running out of memory,
				// lands in the catch blocks that log it, and the diary row inserted above is kept.
				newPic.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
				f = new File(Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Diaries/" + id.toString() + ".jpg");
				f.createNewFile();
				fo = new FileOutputStream(f);
				fo.write(bytes.toByteArray());
				fo.close();
	    
				s = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Diaries/" + id.toString() + ".jpg";
				sd = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Diaries/" + id.toString() + ".jpg";
	
				}
				catch(OutOfMemoryError e) {
					Log.v( "EXCEPTION", "Line 523 FormsActivity" + e.toString());
					s = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Articles/default_baby_img.png";
					sd = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Articles/default_baby_img.png";
				} catch (Exception e) {
					s = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Articles/default_baby_img.png";
					sd = Environment.getExternalStorageDirectory() + "/" + Utilities.GetAppFolder() + "/Articles/default_baby_img.png";
					e.printStackTrace();
					Log.v( "EXCEPTION", "Line 530 FormsActivity" + e.toString());
				}
			
			// The saved entry's child is committed as active_child before MainActivity is started.
			SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("active_child", child_id.toString());
			edit.commit();
			
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("tab", "diary");
			startActivity(intent);
			// The upload task is created with this activity as its context and started after the
			// navigation intent, just before finish.
			UploadSynchronization uploadSync = new UploadSynchronization(this);
			uploadSync.execute();
			finish();
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Builds and mails the PDF on a plain worker thread. The progress dialog is dismissed through
	 * runOnUiThread once sendDiary returns, whichever path it took.
	 */
	public void clickSendDiary(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				sendDiary();
				runOnUiThread(new Runnable(){
					public void run(){
						
						progressDialog.dismiss();
						
					}
				});
			}
		}.start();
	}
	
	/**
	 * Checks the address in txtMail, then writes the diary rows that selectFromDiary returns for
	 * the active child into an A4 PDF, four entries per page, and hands the result to
	 * utilities.sendEmail. Warnings go through runOnUiThread because this runs on the worker
	 * thread started by clickSendDiary.
	 */
	public void sendDiary(){
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		EditText txtMail = (EditText)findViewById(R.id.txtMail);
		String child_name = "";
		if(!utilities.isFieldEmpty(txtMail)){
			if(utilities.isEmailValid(txtMail.getText().toString())){
				
				Document document = new Document(PageSize.A4);
				Cursor diaries = null;
				try {
					// Any earlier diary_temp.pdf is deleted first, so the new document starts from
					// an empty file.
					if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/diary_temp.pdf"))
						new File(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/diary_temp.pdf").delete();
					
					
					String pdf = sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/diary_temp.pdf";

					// Fonts are loaded from the asset path with Identity-H encoding and embedded,
					// because the third argument is true.
					BaseFont bfFont1 = BaseFont.createFont("assets/MyriadPro-Cond.otf", BaseFont.IDENTITY_H, true);
					BaseFont bfFont2 = BaseFont.createFont("assets/MyriadPro-Bold.otf", BaseFont.IDENTITY_H, true);
					BaseFont bfFont3 = BaseFont.createFont("assets/MyriadPro-Regular.otf", BaseFont.IDENTITY_H, true);
					
					// Titles, page numbers, item numbers and entry headings share one green; body
					// text is black.
					Font fontTopTitle = new Font(bfFont1, 30, Font.NORMAL, new BaseColor(109,157,94));
					Font fontPageNumber = new Font(bfFont1, 14, Font.NORMAL, new BaseColor(109,157,94));
					Font fontItemNumber = new Font(bfFont1, 34, Font.NORMAL, new BaseColor(109,157,94));
					
					Font fontTitleInfo = new Font(bfFont2, 12, Font.NORMAL, new BaseColor(109,157,94));
					Font fontText = new Font(bfFont3, 10, Font.NORMAL, BaseColor.BLACK);
					
					PdfWriter.getInstance(document, new FileOutputStream(pdf));
					document.open();
					
					SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
					Integer child_id = Integer.parseInt(pref.getString("active_child", "0"));
					Cursor child = database.selectChildById(child_id);
					// Column 5 of the child row is the birth date and column 3 the name. Both feed
					// the page header and the age text printed with each entry.
					String dob = utilities.getLastStringRecordFromCursor(child, 5);
					child_name = utilities.getLastStringRecordFromCursor(child, 3);
					child.close();
					
					diaries = database.selectFromDiary(child_id);
					// The page count is integer division by four plus one. For example, 5 entries
					// give 2 pages and 8 give 3, which matches the loop below: it starts a new
					// page with a header after every fourth entry.
					Integer pages = diaries.getCount() / 4 + 1; 
					// Header
					utilities.addPfdHeader(document, child_name, 1, pages, fontTopTitle, fontPageNumber);
					
					// item_number counts across the whole document; item_number_on_page resets
					// after four entries and triggers the page break.
					Integer item_number = 0, item_number_on_page = 0, curr_page = 1;
					
					if(diaries != null) if(diaries.moveToFirst())
					{
					do
					{
						item_number++;item_number_on_page++;
						// Diary columns: 2 is the id used for the picture name, 4 is the stored
						// yyyy/MM/dd date, and 5 is the text.
						Integer diary_id = diaries.getInt(2);
						String date = diaries.getString(4);
						String text = diaries.getString(5);
						String age = utilities.childAge(dob, date, this);
						
						//Item table
						PdfPTable top_table = new PdfPTable(2);
						top_table.setWidths(new float[]{1.8f, 1.2f});
						top_table.setWidthPercentage(70);
						top_table.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
						// Item cell
						PdfPCell text_cell = new PdfPCell();
						PdfPCell image_cell = new PdfPCell();
						
						text_cell.setBorderWidthTop(2f);
						text_cell.setBorderWidthBottom(0f);
						text_cell.setBorderWidthLeft(0f);
						text_cell.setBorderWidthRight(0f);
						text_cell.setBorderColorTop(new BaseColor(109,157,94));
						text_cell.setPaddingTop(15f);
						text_cell.setPaddingBottom(15f);
						
						image_cell.setBorderWidthTop(2f);
						image_cell.setBorderWidthBottom(0f);
						image_cell.setBorderWidthLeft(0f);
						image_cell.setBorderWidthRight(0f);
						image_cell.setBorderColorTop(new BaseColor(109,157,94));
						image_cell.setPaddingTop(15f);
						image_cell.setPaddingBottom(15f);
						image_cell.rectangle(50, 50);
						
						// Item info table
						PdfPTable item_info_table = new PdfPTable(4);
						item_info_table.setWidthPercentage(100);
						
						// Cell for item info table
						PdfPCell item_cell = new PdfPCell();
						PdfPCell info_cell = new PdfPCell();
						
						item_cell.setBorderWidth(0f);
						item_cell.setPaddingBottom(15f);
						item_cell.setVerticalAlignment(Element.ALIGN_TOP);
						item_cell.setUseAscender(true);
						
						info_cell.setBorderWidth(0f);
						info_cell.setPaddingBottom(15f);
						info_cell.setVerticalAlignment(Element.ALIGN_TOP);
						info_cell.setUseAscender(true);
						info_cell.setColspan(3);
						// Item number
						Paragraph p1 = new Paragraph();
						// Numbers from 1 to 9 get a leading zero, so entry 7 prints as #07 and
						// entry 12 as #12.
						if(item_number >= 1 && item_number <= 9)
							p1.add(new Paragraph("#0" + item_number.toString(), fontItemNumber));
						else
							p1.add(new Paragraph("#" + item_number.toString(), fontItemNumber));
						item_cell.addElement(p1);
						// Date and title
						Paragraph p2 = new Paragraph();
						// The heading is the formatted date, a newline, then the child's name and
						// the age at that date as computed by childAge.
						p2.add(new Paragraph(utilities.parseDate(date, this) + "\n" + child_name + " was " +age + " old", fontTitleInfo));
						info_cell.addElement(p2);
						// Adding to items info table
						item_info_table.addCell(item_cell);
						item_info_table.addCell(info_cell);
						
						// Paragraph with text
						Paragraph p3 = new Paragraph();
						p3.add(new Paragraph(text, fontText));
						
						// Adding item info and paragraph(text) to the corresponding cell
						text_cell.addElement(item_info_table);
						text_cell.addElement(p3);
						
						// Populate image in the table
						Image image;
						// The picture falls back in this order: the entry's own Diaries/<id>.jpg,
						// the child's Children/<id>.jpg, and finally the bundled default image.
						// The default is first written to the Children folder so Image.getInstance
						// can read it from a path.
						if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" +diary_id + ".jpg"))
							image = Image.getInstance(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" +diary_id + ".jpg");
						else{
							if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg"))
								image = Image.getInstance(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg");
							else
							{
								Bitmap bitmap;
								try {
									bitmap = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.default_baby_img));
									String imgTitleName = "default_baby_img";
						            FileOutputStream fos = new FileOutputStream(sdcard+"/"+Utilities.GetAppFolder()+"/Children/"+imgTitleName+".jpg");
						            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						            fos.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								image = Image.getInstance(sdcard + "/" + Utilities.GetAppFolder() + "/Children/default_baby_img.jpg");
							}
						}
						// Each picture is scaled to fit a 160 by 110 point box, keeping its aspect
						// ratio, and centered in its cell.
						image.scaleToFit(160, 110);
						image.setAlignment(Image.ALIGN_CENTER);
						image_cell.addElement(image);
						
						// Adding cells to the corresponding table
						top_table.addCell(text_cell);
						top_table.addCell(image_cell);
						
						document.add(top_table);
						
						// After the fourth entry on a page, a new page begins with its own header
						// showing the next page number.
						if(item_number_on_page == 4){
							
							curr_page += 1;
							document.newPage();
							item_number_on_page = 0;
							utilities.addPfdHeader(document, child_name, curr_page, pages, fontTopTitle, fontPageNumber);
							
						}
					}
					while (diaries.moveToNext());
					}
					
					diaries.close();
					
				}catch (FileNotFoundException e){
					e.printStackTrace();
				}catch (DocumentException e){
					e.printStackTrace();
				}catch (IOException e){
					e.printStackTrace();			
				} finally {
					// The finally block runs on success and after any caught PDF or IO error. It
					// closes the document, runs addBackgroundToPdf, opens the diary tab, and mails
					// with Diaries/diary.pdf attached rather than the diary_temp.pdf written
					// above.
					if(diaries != null) diaries.close();
					document.close();
					utilities.addBackgroundToPdf(this);
					Uri attachment = Uri.parse("file://" + sdcard + "/"+Utilities.GetAppFolder()+"/Diaries/diary.pdf");
					Intent intent = new Intent();
					intent.setClass(this, MainActivity.class);
					intent.putExtra("tab", "diary");
					startActivity(intent);
					// If the failure came before the child row was read, child_name is still empty
					// here, and the subject then holds only the sDiary text.
					utilities.sendEmail(this, txtMail.getText().toString(), child_name + getString(R.string.sDiary), child_name + getString(R.string.sDiary), attachment);
					finish();
				}
				
			} else {
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.emailNotValid));
				builder.setPositiveButton(getString(R.string.btnOK), null);
				runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
			}
						
		} else {
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.mustEnterEmail));
			builder.setPositiveButton(getString(R.string.btnOK), null);
			runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
		}
		
	}
	
	/*********************************** Edit Diary *****************************/
	
	public void populateDiaryEditControls() {
		// Fills the edit-diary form from the row whose id is in lblDiaryId, so onCreate must set
		// that label before calling this.
		TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
		ImageView imgPicHolder = (ImageView)findViewById(R.id.imgPicHolder);
		TextView txtPathPic = (TextView)findViewById(R.id.txtPath);
		Button btnDate = (Button)findViewById(R.id.btnDate);
		EditText txtArea = (EditText)findViewById(R.id.txtArea);
		
		String date = "", text = "";
		Integer child_id = 0;
		Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
		
		Cursor diaryTbl = database.selectDiaryById(diary_id);
		// The loop keeps the values of the last row returned. The stored date is cut to its first
		// ten characters, which is the yyyy/MM/dd part.
		if(diaryTbl != null) if (diaryTbl.moveToFirst()) do {
			String tmpDate = diaryTbl.getString(4);
			date = tmpDate.substring(0, 10);
			text = diaryTbl.getString(5);
			child_id = diaryTbl.getInt(3);
		} while (diaryTbl.moveToNext());
		
		diaryTbl.close();
		
		
 		// txtPath is set only when an existing file is shown. That lets updateDiary tell the
 		// diary's own picture from a new one; the camera placeholder leaves txtPath unchanged.
 		if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + diary_id + ".jpg"))
		{
 			Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + diary_id + ".jpg", 300);
 			imgPicHolder.setImageBitmap(bitmap);
 			txtPathPic.setText(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + diary_id + ".jpg");
		}else{ 
			if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg")){
 				Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg", 300);
 				imgPicHolder.setImageBitmap(bitmap);
 				txtPathPic.setText(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg");
			}
			else
 				imgPicHolder.setImageResource(R.drawable.camera_large);
		}
			
		Date dateObj = null;
		try {
			// If no row was found, the date stays empty and today's date is used instead, parsed
			// in the dd/MM/yyyy form the date buttons use.
			if(date != null && date.length() > 0){
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
				dateObj = curFormater.parse(date);	
			}else{
				SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
				dateObj = curFormater.parse(utilities.getCurrentDate());
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The parsed date seeds currYear, currMonth and currDay, so a date picker built from this
		// form starts on the entry's date. The button is then redrawn in display form.
		Calendar c = Calendar.getInstance();
		c.setTime(dateObj);             
		currYear = c.get(Calendar.YEAR);
		currMonth = c.get(Calendar.MONTH);
		currDay = c.get(Calendar.DAY_OF_MONTH);
		
		utilities.updateTxtDateDisplay(btnDate, currDay, currMonth, currYear);
		txtArea.setText(text);
		
	}
	
	/**
	 * Deletes a temporary camera picture still referenced by the form, then reopens the
	 * single-diary tab for the id in lblDiaryId.
	 */
	public void backToSingleDiary(View v){
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setImageResource(R.drawable.back_active);
		Utilities util = new Utilities();
		TextView txtPath = (TextView)findViewById(R.id.txtPath);
		String tmpImagePath = txtPath.getText().toString();
		util.deleteTemporaryCameraImageIfExists(tmpImagePath);
		
		TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
		Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("tab", "single_diary");
		intent.putExtra("diary_id", diary_id);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Waits two seconds on a worker thread with the spinner showing, then runs updateDiary on the
	 * UI thread, because it reads views and may show a dialog.
	 */
	public void clickUpdateDiary(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable(){
					public void run(){
						try {
							updateDiary();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				
				progressDialog.dismiss();
				
			}
		}.start();
	}
	
	/**
	 * Shows a warning and changes nothing when the text is empty. Otherwise it rewrites the diary
	 * row, copies a newly chosen picture over Diaries/<id>.jpg, makes the child active, starts an
	 * upload and returns to the diary tab.
	 */
	public void updateDiary() throws IOException{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Button btnDate = (Button)findViewById(R.id.btnDate);
		Spinner lstChildren = (Spinner)findViewById(R.id.lstChildren);
		EditText txtArea = (EditText)findViewById(R.id.txtArea);
		TextView txtPathPic = (TextView)findViewById(R.id.txtPath);
		
		String timestamp = utilities.getCurrentTimestamp();
		String date = btnDate.getText().toString();
		String child_name = lstChildren.getSelectedItem().toString();
		String text = txtArea.getText().toString();
		String path_pic = txtPathPic.getText().toString();
		
		String day = date.substring(0, 2);
		String month = date.substring(3, 5);
		String year = date.substring(6, 10);
		String new_date = year + "/" + month + "/" + day;
		
		if(utilities.isFieldEmpty(txtArea)){
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.mustEnterSomeText));
			builder.setPositiveButton(getString(R.string.btnOK), null);
			builder.show();
		}
		else	
		{
			Cursor child_ids = database.selectChildIdByName(child_name);
			Integer child_id = utilities.getLastIntegerRecordFromCursor(child_ids, 0);
			child_ids.close();
			
			TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
			Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
			database.updateDiary(diary_id, 1, timestamp, child_id, new_date, text);
			Cursor diaryAdded = database.selectDiaryIdByTimestamp(timestamp);
			Integer id = utilities.getLastIntegerRecordFromCursor(diaryAdded, 0);
			diaryAdded.close();
			
			// A copy happens only for a non-empty path that differs from the diary's own file. A
			// fresh camera shot, or the child picture shown as a fallback, is copied; the diary's
			// existing file is left alone.
			if(path_pic.compareTo("") != 0)
				if(path_pic.compareTo(sdcard+"/"+Utilities.GetAppFolder()+"/Diaries/"+diary_id.toString()+".jpg") != 0)
					utilities.copyFile(path_pic,sdcard+"/"+Utilities.GetAppFolder()+"/Diaries/"+diary_id.toString()+".jpg");
			
			// Runs after the copy, so a temporary camera file has been read before it is deleted.
			utilities.deleteTemporaryCameraImageIfExists(path_pic);
				
			SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("active_child", child_id.toString());
			edit.commit();
			UploadSynchronization uploadSync = new UploadSynchronization(this);
			uploadSync.execute();
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("tab", "diary");
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * Deletes the row whose id is in lblDiaryId, without confirmation, and returns to the diary
	 * tab.
	 */
	public void deleteDiary(View v){
		TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
		Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
		database.deleteDiary(diary_id);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("tab", "diary");
		startActivity(intent);
		finish();
	}
	
	/*********************************** Add Location *****************************/
	
	public void backToLocations(View v){
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setImageResource(R.drawable.back_active);
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("tab", "locations");
		startActivity(intent);
		finish();
	}
	
	/**
	 * After a two-second wait, getCoordinates runs on the UI thread. It decides between the
	 * location service and geocoding the typed address.
	 */
	public void clickSendTip(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable(){
					public void run(){
						getCoordinates();
					}
				});
				progressDialog.dismiss();
				
			}
		}.start();
		
	}
	
	/**
	 * With the current-location toggle on, MapsActivity.startService is asked to fill the two
	 * coordinate labels, and an error dialog appears if it returns false. With the toggle off, the
	 * street text is geocoded and, if a match is found, the tip is saved at once.
	 */
	public void getCoordinates(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView lblLatitude = (TextView)findViewById(R.id.latitude);
		TextView lblLongitude = (TextView)findViewById(R.id.longitude);
		ToggleButton btnCurrLoc = (ToggleButton)findViewById(R.id.btnOnOff);
		
		String on = btnCurrLoc.getText().toString();
		if(btnCurrLoc.isChecked()){
			MapsActivity maps = new MapsActivity();
			if(!maps.startService("just_coordinates", lblLatitude, lblLongitude, this)){
				builder.setTitle(getString(R.string.error));
				builder.setMessage(getString(R.string.serviceCannotStarted));
				builder.setPositiveButton(getString(R.string.btnOK), null);
				builder.show();
			}
		}
			
		else
		{
			EditText txtStreetName = (EditText)findViewById(R.id.txtStreetName);
			// Index 0 goes into the latitude label and index 1 into the longitude label; an empty
			// array shows streetNotFound instead.
			String[] coordinates = utilities.getCoordinatesByAddress(this, txtStreetName.getText().toString());
			
			if(coordinates.length > 0){
				lblLatitude.setText(coordinates[0]);
				lblLongitude.setText(coordinates[1]);
				
				sendTipByAddress();
			}
			else
			{
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.streetNotFound));
				builder.setPositiveButton(getString(R.string.btnOK), null);
				builder.show();
			}
		}
		
	}
	
	/**
	 * Checks the name and description, then inserts a location with status 1, the selected
	 * category's id, a random UUID as location_id and the coordinates read back from the labels.
	 * It copies the picture if one was chosen, starts an upload and returns to the locations tab.
	 */
	public void sendTipByAddress(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		EditText txtName = (EditText)findViewById(R.id.txtName);
		Spinner lstCategory = (Spinner)findViewById(R.id.lstCategory);
		EditText txtArea = (EditText)findViewById(R.id.txtArea);
		TextView txtPathPic = (TextView)findViewById(R.id.txtPath);
		
		TextView lblLatitude = (TextView)findViewById(R.id.latitude);
		TextView lblLongitude = (TextView)findViewById(R.id.longitude);
		
		if(utilities.isFieldEmpty(txtName)){
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.mustEnterLocName));
			builder.setPositiveButton(getString(R.string.btnOK), null);
			builder.show();
		} 
			else 
				if(utilities.isFieldEmpty(txtArea)){
					builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.mustAddDesc));
					builder.setPositiveButton(getString(R.string.btnOK), null);
					builder.show();
				} else {
					String category = lstCategory.getSelectedItem().toString();
					Cursor category_ids = database.selectLocationCategoryIdByName(category);
					UUID uuid = UUID.randomUUID();
					Integer status = 1;
					Integer categoryId = utilities.getLastIntegerRecordFromCursor(category_ids, 0);
					String timestamp = utilities.getCurrentTimestamp();
					String location_id = uuid.toString();
					String name = txtName.getText().toString();
					// Coordinates are parsed from the label text, so the labels must hold numeric
					// strings written by getCoordinates or the map service before this runs.
					Double lng = new Double(lblLongitude.getText().toString());
					Double lat = new Double(lblLatitude.getText().toString());
					String description = txtArea.getText().toString();
					category_ids.close();
					
					String path_pic = txtPathPic.getText().toString();
					
					database.insertIntoLocations(status, categoryId, timestamp, location_id, name, lng, lat, description);
					// The local id is read back by name, and the picture is saved as
					// Locations/<id>.jpg under that id.
					Cursor locationAdded = database.selectLocationIdByName(name);
					String id = utilities.getLastStringRecordFromCursor(locationAdded, 0);
					locationAdded.close();
					
					if(path_pic.compareTo("") != 0) try {
						utilities.copyFile(path_pic,sdcard+"/"+Utilities.GetAppFolder()+"/Locations/"+id.toString()+".jpg");
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					UploadSynchronization uploadSync = new UploadSynchronization(this);
					uploadSync.execute("");
					
					Intent intent = new Intent();
					intent.setClass(this, MainActivity.class);
					intent.putExtra("tab", "locations");
					startActivity(intent);
					finish();
				}
	}
	
	/**
	 * Same save steps as sendTipByAddress, but on whatever activity is passed as context. The
	 * picture is first scaled with scaledImageLocation to 270 by 361 and written as <id>newpic.jpg
	 * at the storage root before being copied into Locations. It closes this activity's database
	 * at the end on every path.
	 */
	public void sendTip(Context context) throws IOException{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		EditText txtName = (EditText)((Activity)context).findViewById(R.id.txtName);
		Spinner lstCategory = (Spinner)((Activity)context).findViewById(R.id.lstCategory);
		EditText txtArea = (EditText)((Activity)context).findViewById(R.id.txtArea);
		TextView txtPathPic = (TextView)((Activity)context).findViewById(R.id.txtPath);
		
		TextView lblLatitude = (TextView)((Activity)context).findViewById(R.id.latitude);
		TextView lblLongitude = (TextView)((Activity)context).findViewById(R.id.longitude);
		
		if(utilities.isFieldEmpty(txtName)){
			builder.setTitle(context.getString(R.string.warning));
			builder.setMessage(context.getString(R.string.mustEnterLocName));
			builder.setPositiveButton(context.getString(R.string.btnOK), null);
			builder.show();
		} 
			else 
				if(utilities.isFieldEmpty(txtArea)){
					builder.setTitle(context.getString(R.string.warning));
					builder.setMessage(context.getString(R.string.mustAddDesc));
					builder.setPositiveButton(context.getString(R.string.btnOK), null);
					builder.show();
				} else {
					String category = lstCategory.getSelectedItem().toString();
					Cursor category_ids = database.selectLocationCategoryIdByName(category);
					UUID uuid = UUID.randomUUID();
					Integer status = 1;
					Integer categoryId = utilities.getLastIntegerRecordFromCursor(category_ids, 0);
					String timestamp = utilities.getCurrentTimestamp();
					String location_id = uuid.toString();
					String name = txtName.getText().toString();
					Double lng = new Double(lblLongitude.getText().toString());
					Double lat = new Double(lblLatitude.getText().toString());
					String description = txtArea.getText().toString();
					category_ids.close();
					
					String path_pic = txtPathPic.getText().toString();
					
					database.insertIntoLocations(status, categoryId, timestamp, location_id, name, lng, lat, description);
					Cursor locationAdded = database.selectLocationIdByName(name);
					String id = utilities.getLastStringRecordFromCursor(locationAdded, 0);
					locationAdded.close();
					
				
					String s;
					
					try {
						ByteArrayOutputStream bytes;
						FileOutputStream fo;
						File f;
						BitmapDrawable wrench ;
						// If decoding or scaling fails, including running out of memory, s falls
						// back to the original picture path, so the unscaled file is copied
						// instead.
						wrench = new BitmapDrawable(txtPathPic.getText().toString());
						Bitmap scaledWrench = wrench.getBitmap();
						Bitmap newPic = utilities.scaledImageLocation(scaledWrench, 270, 361);
				
						bytes = new ByteArrayOutputStream();
						newPic.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
				
						f = new File(Environment.getExternalStorageDirectory()
									   + File.separator + id.toString()+ "newpic.jpg");
				
						f.createNewFile();
                        // write the bytes in file   
						fo = new FileOutputStream(f); 
						fo.write(bytes.toByteArray());
						fo.close();
						s = f.getPath();
					}
					catch(OutOfMemoryError e) {
						s = path_pic;
						Log.v( "EXCEPTION", "NEW EEXCEPTION " + e.toString());
						e.printStackTrace();
					}
						
					catch (Exception e) {
						s = path_pic;
						Log.v( "EXCEPTION", "NEW EEXCEPTION " + e.toString());
						e.printStackTrace();
					}
							
					// The copy runs only when a picture was chosen; s is then either the scaled
					// file or the original.
					if(path_pic.compareTo("") != 0){
					utilities.copyFile(s,sdcard + "/"+Utilities.GetAppFolder()+"/Locations/"+id.toString()+".jpg");
					}
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					intent.putExtra("tab", "locations");
					context.startActivity(intent);
					((Activity)context).finish();
				}
		database.close();
	}
	
	/**
	 * Hides or restores the address input. With current location on, the street field and its
	 * label shrink to 1 by 1 dp, the row loses its padding and the separator turns transparent.
	 * With it off, they return to 100dp and 165dp widths, 15dp vertical padding and a grey
	 * separator.
	 */
	public void toggleOnOff(View v)
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		
		ToggleButton btnCurrLoc = (ToggleButton)findViewById(R.id.btnOnOff);
		EditText txtStreetName = (EditText)findViewById(R.id.txtStreetName);
		TextView lblAddress = (TextView)findViewById(R.id.lblAddress);
		TableRow row3 = (TableRow)findViewById(R.id.TableRow3);
		TableRow separator2 = (TableRow)findViewById(R.id.separator2);
		String on = btnCurrLoc.getText().toString();
		if(btnCurrLoc.isChecked()){
			txtStreetName.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(1, display), utilities.convertDpToPx(1, display)));
			lblAddress.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(1, display), utilities.convertDpToPx(1, display)));
			
			row3.setPadding(0, 0, 0, 0);
			separator2.setBackgroundColor(Color.TRANSPARENT);
		}
			
		else
		{
			txtStreetName.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(100, display), TableRow.LayoutParams.WRAP_CONTENT));
			lblAddress.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(165, display), TableRow.LayoutParams.WRAP_CONTENT));
			row3.setPadding(0, utilities.convertDpToPx(15, display), 0, utilities.convertDpToPx(15, display));
			separator2.setBackgroundColor(Color.rgb(204, 204, 204));
		}
		
	}	
	
	/*********************************** Settings ***************************/
	
	public void backToMore(View v){
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setImageResource(R.drawable.back_active);
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("tab", "more");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Leaves the profile form. Each field gets its own try block, so a failure hiding the keyboard
	 * for one field does not skip the others; then the settings screen is rebuilt in place.
	 */
	public void backToSettings(View v){
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setImageResource(R.drawable.back_active);
		
		EditText txtMail = (EditText)findViewById(R.id.txtMail);
		EditText txtPass = (EditText)findViewById(R.id.txtPassword);
		EditText txtRePass = (EditText)findViewById(R.id.txtRepeatPassword);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		try{
			imm.hideSoftInputFromWindow(txtMail.getWindowToken(), 0);
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			imm.hideSoftInputFromWindow(txtRePass.getWindowToken(), 0);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		setContentView(R.layout.settings);
		updateSettings();
		// Set again after the new layout is attached, in addition to the call inside
		// updateSettings.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Swaps to the profile form in place and prefills mail and password from preferences. The
	 * password goes into both password fields, so submitting an unchanged form passes the match
	 * check.
	 */
	public void clickGoToProfile(View v){
		setContentView(R.layout.edit_profile);
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String mail = pref.getString("mail", "0");
		String pass = pref.getString("pass", "0");
		
		EditText txtMail = (EditText)findViewById(R.id.txtMail);
		EditText txtPass = (EditText)findViewById(R.id.txtPassword);
		EditText txtRePass = (EditText)findViewById(R.id.txtRepeatPassword);
		
		txtMail.setText(mail);
		txtPass.setText(pass);
		txtRePass.setText(pass);
		
		final RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		utilities.colorizeApplication(this, top_bar, null);
		
	}
	
	/**
	 * updateAcc runs on the worker thread itself because it makes blocking network calls; its UI
	 * work goes through runOnUiThread.
	 */
	public void clickUpdateAcc(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.updatingPleaseWait), true);
		new Thread(){
			public void run(){
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				updateAcc();
				progressDialog.dismiss();
				
			}
		}.start();
	}
	
	/**
	 * Changes the password and the mail on the server in two JSON requests, then copies into
	 * preferences whatever the server accepted.
	 */
	public void updateAcc(){
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String old_mail = pref.getString("mail", "0");
		String old_pass = pref.getString("pass", "0");
		
		EditText txtMail = (EditText)findViewById(R.id.txtMail);
		EditText txtPass = (EditText)findViewById(R.id.txtPassword);
		EditText txtRePass = (EditText)findViewById(R.id.txtRepeatPassword);
		
		String mail = txtMail.getText().toString();
		String pass = txtPass.getText().toString();
		String repass = txtRePass.getText().toString();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(!utilities.isFieldEmpty(txtMail) && !utilities.isFieldEmpty(txtPass) && !utilities.isFieldEmpty(txtRePass)){
			if(utilities.isEmailValid(mail)){
				if(pass.compareTo(repass) == 0){
					
					// Both the new and the old password are sent as digests from encodeToMD5.
					// Preferences keep the plain password, which clickGoToProfile shows back in
					// the form.
					String pass_md5 = utilities.encodeToMD5(pass);
					String old_pass_md5 = utilities.encodeToMD5(old_pass);
					
					String serverUrlPass =  Utilities.getServerUrl() + getString(R.string.changePassMethodPath);
					String serverUrlMail =  Utilities.getServerUrl() + getString(R.string.changeMailMethodPath);
					
				
				try{					
					JSONObject object_reg_pass = new JSONObject();				
					object_reg_pass.put("email", old_mail);
					object_reg_pass.put("newPassword", pass_md5);
					object_reg_pass.put("oldPassword", old_pass_md5);
						
					JSONObject object_reg_mail = new JSONObject();
					object_reg_mail.put("oldEmail", old_mail);
					object_reg_mail.put("newEmail", mail);
					// Both requests name the account by old_mail, and the password request is sent
					// first.
					String result_pass = EntityUtils.toString(utilities.sendJson(serverUrlPass, object_reg_pass).getEntity());
					String result_mail = EntityUtils.toString(utilities.sendJson(serverUrlMail, object_reg_mail).getEntity());
					
					JSONObject object_result_pass = new JSONObject(result_pass);
					JSONObject object_result_status_pass = object_result_pass.getJSONObject("ChangePasswordResult");
					Boolean status_pass = object_result_status_pass.getBoolean("status");
					String message_pass = object_result_status_pass.getString("message");
					JSONObject object_result_status_mail = new JSONObject(result_mail).getJSONObject("ChangeMailResult");
					Boolean status_mail = object_result_status_mail.getBoolean("status");
					
					// Partial results are handled case by case. If the password change succeeds
					// and the mail change fails, only pass is saved and the mail result's message
					// is shown. If the password change fails, its message is shown, and mail is
					// saved only if that request succeeded.
					if(!status_pass || !status_mail){
						// keep the change the server did take
						if(status_pass)
							pref.edit().putString("pass", pass).commit();
						if(status_mail)
							pref.edit().putString("mail", mail).commit();
						builder.setTitle(getString(R.string.warning));
						builder.setMessage(status_pass ? object_result_status_mail.getString("message") : message_pass);
						builder.setPositiveButton(getString(R.string.btnOK), null);
						runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
						
					} else {
						
						// Full success also sets remembered to "yes" and rebuilds the settings
						// screen on the UI thread.
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("mail", mail);
						edit.putString("pass", pass);
						edit.putString("remembered", "yes");
						edit.commit();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtMail.getApplicationWindowToken(), 0);
						runOnUiThread(new Runnable(){ public void run(){
							setContentView(R.layout.settings);
							updateSettings();
						} });
					}
				}catch (ClientProtocolException e){
					builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.unableConectToSever));
					builder.setPositiveButton(getString(R.string.btnOK), null);
					runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
					e.printStackTrace();
				}catch (IOException e){
					builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.unableConectToSever));
					builder.setPositiveButton(getString(R.string.btnOK), null);
					runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });	
					e.printStackTrace();
				}
				 catch(JSONException e){
					builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.unableConectToSever));
					builder.setPositiveButton(getString(R.string.btnOK), null);
					runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
				}
				}else {
					
					builder.setTitle(getString(R.string.warning));
					builder.setMessage(getString(R.string.passRePassDiff));
					builder.setPositiveButton(getString(R.string.btnOK), null);
					runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
				}
			} else {
				
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.emailNotValid));
				builder.setPositiveButton(getString(R.string.btnOK), null);
				runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
			}
		} else {
			
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.allFieldsRequired));
			builder.setPositiveButton(getString(R.string.btnOK), null);
			runOnUiThread(new Runnable(){ public void run(){ builder.show(); } });
		}
	}
	
	/**
	 * Shows a spinner, runs signOutWithoutSync on a worker thread, and dismisses the spinner on
	 * the UI thread afterwards.
	 */
	public void SignOut(){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				signOutWithoutSync();
				runOnUiThread(new Runnable(){
					public void run(){
						progressDialog.dismiss();
					}
				});
			}
		}.start();
	}
	
	/**
	 * On Wi-Fi, the signOut task runs with this activity. Otherwise selectLastTimeStamp, read
	 * through a separate DataBaseHelper, decides: false asks for confirmation before SignOut, and
	 * true signs out at once.
	 */
	public void clickSignOut(View v) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		  NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  if ( wifi.getState() == NetworkInfo.State.CONNECTED ) {
			  signOut signout = new signOut(this);
			  signout.execute();
		  } else{
			  Boolean isLastTimeSynced;
			  DataBaseHelper database = new DataBaseHelper(this);
			  isLastTimeSynced = database.selectLastTimeStamp();
			  database.close();
			  if(!isLastTimeSynced) {
				  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	   
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
				      switch (which) {
				      case DialogInterface.BUTTON_POSITIVE:
				    	  SignOut();
				          break;
	
				      case DialogInterface.BUTTON_NEGATIVE:
			
				          break;
				      }
				  }};
	              AlertDialog.Builder builder = new AlertDialog.Builder(this);
				  builder.setMessage(getString(R.string.no_wifi_signout)).setPositiveButton(getString(R.string.continue_signout), dialogClickListener)
	   	          .setNegativeButton(getString(R.string.cancel_signout), dialogClickListener).show();
				  
			  } else {
	    		SignOut();
			  }
		  }
	}
		
	/**
	 * Wipes local state. It kills the database connection, deletes the whole app folder on
	 * external storage, unpacks the bundled articles, more-articles and locations archives again,
	 * clears preferences and starts the splash screen. Unpack errors are printed and do not stop
	 * the sign-out; a delete error skips the unpacking.
	 */
	public void signOutWithoutSync(){
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		sdcard = Environment.getExternalStorageDirectory().getPath();
		database.killDatabaseConnection();
		File dir = new File(sdcard+"/"+Utilities.GetAppFolder()+"/");
		try {
			utilities.delete(dir);
			try{
				utilities.unpackZipArticles(this);
				utilities.unpackZipMoreArticles(this);
				utilities.unpackZipLocations(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			Log.v( "EXCEPTION", "Line 78 SignOut");
			e.printStackTrace();
		}
		// Preferences are cleared even when deleting the files failed.
		edit.clear();
		edit.commit();
		Intent intent = new Intent();
		intent.setClass(this, SplashScreen.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Swaps to the add-child form in place with the current date and time, and selects length
	 * position 50 as the starting value.
	 */
	public void clickGoToAddChild(View v){
		setContentView(R.layout.add_child);
		Button btnDate = (Button)findViewById(R.id.btnDate);
		btnDate.setText(utilities.getCurrentDate());
		Button btnTime = (Button)findViewById(R.id.btnTime);
		btnTime.setText(utilities.getCurrentTime());
		Spinner spinnerColor = (Spinner)findViewById(R.id.lstColorDialog);
		utilities.populateSpinnerColor(spinnerColor, this);
		Spinner spinnerLength = (Spinner)findViewById(R.id.lstLength);
		utilities.populateSpinnerLegth(spinnerLength, this);
		spinnerLength.setSelection(50);
		final RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		utilities.colorizeApplication(this, top_bar, null);
	}
	
	/**
	 * After a two-second wait, saveChild runs on the UI thread, because it reads views, may show a
	 * dialog and switches the layout.
	 */
	public void clickSaveChild(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable(){
					public void run(){
						try {
							saveChild();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				progressDialog.dismiss();
				
			}
		}.start();
	}
	
	/**
	 * Reads the add-child form and writes a scaled copy of the picture. When a name is present, it
	 * inserts the child, adds a birth entry to the diary, makes the child active, stores the
	 * picture and returns to settings. Errors, including running out of memory, are only logged.
	 */
	public void saveChild() throws IOException {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView txtPathPic = (TextView)findViewById(R.id.txtPath);
			EditText txtName = (EditText)findViewById(R.id.txtName);
			Spinner lstGender = (Spinner)findViewById(R.id.lstGender);
			Button btnDate = (Button)findViewById(R.id.btnDate);
			Button btnTime = (Button)findViewById(R.id.btnTime);
			Button btnWeight = (Button)findViewById(R.id.btnWeight);
			Spinner lstLength  = (Spinner)findViewById(R.id.lstLength);
			Spinner lstColor = (Spinner)findViewById(R.id.lstColorDialog);
			
			String timestamp = utilities.getCurrentTimestamp();
			String name = txtName.getText().toString();
			// The spinner position itself is stored as the gender. Positions 1 and 2 pick the
			// he/she wording below; any other position combines both.
			Integer gender = lstGender.getSelectedItemPosition(); //Saved as an integer Male = 1, Female = 2
			String dob = btnDate.getText().toString();
			String time = btnTime.getText().toString();
			// The weight button reads like 3500g, so dropping its last character gives 3500.0. The
			// length item has its last two characters dropped before parsing.
			Double weight = new Double(btnWeight.getText().toString().substring(0, btnWeight.getText().toString().length()-1));
			Double length = new Double(lstLength.getSelectedItem().toString().substring(0, lstLength.getSelectedItem().toString().length()-2));
			// Colors are stored one-based: position 0 saves 1, and the edit screens select color
			// minus one.
			Integer color = lstColor.getSelectedItemPosition()+1;
			String path_pic = txtPathPic.getText().toString();
			String new_path_pic;
			
				try {
					ByteArrayOutputStream bytes;
					FileOutputStream fo;
					File f;
					BitmapDrawable wrench ;
					Bitmap newPic, scaledWrench;
					// The picture is scaled by orientation and saved as newpic.jpg at the storage
					// root. If any step fails, new_path_pic is set to the empty string.
					wrench = new BitmapDrawable(getResources(), txtPathPic.getText().toString());
					scaledWrench = wrench.getBitmap();
					
					if(scaledWrench.getHeight() < scaledWrench.getWidth()){
						newPic = utilities.scaledImageLandscape(scaledWrench, scaledWrench.getWidth(), scaledWrench.getHeight());
					}
					else{
						newPic = utilities.scaledImagePortrait(scaledWrench, scaledWrench.getWidth(), scaledWrench.getHeight());
					}
					
					bytes = new ByteArrayOutputStream();
					newPic.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

					f = new File(Environment.getExternalStorageDirectory()
							   + File.separator + "newpic.jpg");

				    f.createNewFile();
                    // write the bytes in file   
				    fo = new FileOutputStream(f); 
				    fo.write(bytes.toByteArray());
				    fo.close();
				    new_path_pic = Environment.getExternalStorageDirectory()+ File.separator + "newpic.jpg";
				}
				catch (Exception e) {
					e.printStackTrace();
					new_path_pic = "";
				}
			
			// The birth date is rejoined as yyyy/MM/dd and stored with the time as "yyyy/MM/dd
			// HH:mm". The edit methods split that 16-character form at characters 0-10 and 11-16.
			String day = dob.substring(0, 2);
			String month = dob.substring(3, 5);
			String year = dob.substring(6, 10);
			String new_dob = year + "/" + month + "/" + day;
		 
			
			if(utilities.isFieldEmpty(txtName)){
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.mustEnterChildName));
				builder.setPositiveButton(getString(R.string.btnOK), null);
				
				builder.show();
			} else {
				//Saving form data to database
				database.insertIntoChildren(1, timestamp, name, gender, new_dob + " " + time, weight, length, color);
				//Adding a new record to diary
				Cursor childAdded = database.selectChildIdByName(name);
				Integer id = utilities.getLastIntegerRecordFromCursor(childAdded, 0);
				childAdded.close();
				//Build string for diary text
				String he_she = "";
				String boy_girl = "";
				if(gender == 1)
				{
					he_she = getString(R.string.He);
					boy_girl = getString(R.string.boy);
				}
				else if(gender == 2)
				{
					he_she = getString(R.string.She);
					boy_girl = getString(R.string.girl);
					
				}
				else
				{
					he_she = getString(R.string.He) + "-" + getString(R.string.She);
					boy_girl = getString(R.string.boy) + "-" + getString(R.string.girl);
				}
				
				// The birth entry is assembled from localized pieces with the name and the
				// formatted birth date, and the entry is dated with the birth date.
				String text = name + " " + getString(R.string.wasborn) + " " + utilities.parseDate(new_dob, this) + " " + getString(R.string.time) + ". " + he_she + " " + getString(R.string.isahealthy) + " " + boy_girl + " " + getString(R.string.andeverybodyishappy) +".";
				
				database.insertIntoDiary(1, timestamp, id, new_dob, text);
				
				//Setting this child to be the active child
				SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("active_child", id.toString());
				edit.commit();
				
				//Saving main child pic
				if(path_pic.compareTo("") != 0)
					utilities.copyFile(new_path_pic,sdcard+"/"+Utilities.GetAppFolder()+"/Children/"+id.toString()+".jpg");
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtName.getApplicationWindowToken(), 0);
				setContentView(R.layout.settings);
				updateSettings();
			}
			
			
			// The upload starts after both branches, including when the name was missing.
			UploadSynchronization uploadSync = new UploadSynchronization(this);
			uploadSync.execute("");
			
		}catch(OutOfMemoryError e) {
			
			Log.v( "EXCEPTION", "Line 1560 FormsActivity " + e.toString());
			e.printStackTrace();
		}
					
		catch (Exception e) {
			
			Log.v( "EXCEPTION", "Line 1565 FormsActivity " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the edit form for the child tapped in the settings list; the layout must already be
	 * edit_child. The id is recorded in child_id_for_edit for editChild and deleteChild.
	 */
	public void populateEditChildWithId(int childId) {
		
		child_id_for_edit = childId;
		Button btnDate = (Button)findViewById(R.id.btnDate);
		btnDate.setText(utilities.getCurrentDate());
		Button btnTime = (Button)findViewById(R.id.btnTime);
		btnTime.setText(utilities.getCurrentTime());
		Spinner spinnerColor = (Spinner)findViewById(R.id.lstColorDialog);
		utilities.populateSpinnerColor(spinnerColor, this);
		Spinner spinnerLength = (Spinner)findViewById(R.id.lstLength);
		utilities.populateSpinnerLegth(spinnerLength, this);
		ImageView imgPicHolder = (ImageView)findViewById(R.id.imgPicHolder);
		EditText txtName = (EditText)findViewById(R.id.txtName);
		Spinner spinnerGender = (Spinner)findViewById(R.id.lstGender);
		Button btnWeight = (Button)findViewById(R.id.btnWeight);
		
		String name = "";
		Integer gender = 2;
		Double weight = (double) 0;
		Double length = (double) 0;
		Integer weight_i = 0, length_i = 0;
		Integer colod = 0;
		NumberFormat nf;
		
		Cursor child = database.selectChildById(childId);
		if (child != null) if (child.moveToFirst()) do
		{
			name = child.getString(3);
			gender = child.getInt(4);
			String dob = child.getString(5);
			weight = child.getDouble(6);
			length = child.getDouble(7);
			colod = child.getInt(8);
			
			// The stored dob is yyyy/MM/dd, optionally followed by a space and HH:mm. Without the
			// time part, midnight is shown.
			String date = dob.substring(0, 10);
			String time;
			if(dob.length() > 10){
				time = dob.substring(11, 16);
			} else {
				time = "00:00";
			}
			
			weight_i = weight.intValue();
			length_i = length.intValue();
			
			txtName.setText(name);
			// Gender is used as the spinner position. The length, truncated to an int, is the
			// length position (52.7 selects 52), and the one-based color is shifted back by one.
			spinnerGender.setSelection(gender);
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
			Date dateObj = null;
			try
			{
			    dateObj = curFormater.parse(date);                                          
			}
			catch(ParseException e)
			{
			    e.printStackTrace();
			}

			SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy");

			String newDateStr = postFormater.format(dateObj);
			
			btnDate.setText(newDateStr);
			btnTime.setText(time);
			
			nf = NumberFormat.getInstance();
			nf.setParseIntegerOnly(true);
			// Weight is shown in whole grams with the g suffix that editChild strips, so 3500.0
			// shows as 3500g.
			btnWeight.setText(weight_i.toString() + "g");
			spinnerLength.setSelection(length_i);
			spinnerColor.setSelection(colod-1);
		} while (child.moveToNext());
		
		child.close();
		
		if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + childId + ".jpg"))
		{
 			Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + childId + ".jpg", 300);
 			imgPicHolder.setImageBitmap(bitmap);	
		}
 		else
 			imgPicHolder.setImageResource(R.drawable.camera);
		
		final RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		utilities.colorizeApplication(this, top_bar, null);
	}
	
	/**
	 * Fills the form the same way as populateEditChildWithId, but for the active child from
	 * preferences, with the title taken from the intent's child_name extra. Used by onCreate's
	 * "child" layout and by clickGoToEditChild.
	 */
	public void populateEditChild() {
		Bundle extras = getIntent().getExtras();
		String child_name = extras.getString("child_name");
		TextView lblAddChild = (TextView)findViewById(R.id.lblAddAChild);
		lblAddChild.setText(child_name);
		
		Button btnDate = (Button)findViewById(R.id.btnDate);
		btnDate.setText(utilities.getCurrentDate());
		Button btnTime = (Button)findViewById(R.id.btnTime);
		btnTime.setText(utilities.getCurrentTime());
		Spinner spinnerColor = (Spinner)findViewById(R.id.lstColorDialog);
		utilities.populateSpinnerColor(spinnerColor, this);
		Spinner spinnerLength = (Spinner)findViewById(R.id.lstLength);
		utilities.populateSpinnerLegth(spinnerLength, this);
		ImageView imgPicHolder = (ImageView)findViewById(R.id.imgPicHolder);
		EditText txtName = (EditText)findViewById(R.id.txtName);
		Spinner spinnerGender = (Spinner)findViewById(R.id.lstGender);
		Button btnWeight = (Button)findViewById(R.id.btnWeight);
		
		String name = "";
		Integer gender = 2;
		Double weight = (double) 0;
		Double length = (double) 0;
		Integer length_i = 0;
		Integer colod = 0;
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child = pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		child_id_for_edit = child_id;
		
		Cursor child = database.selectChildById(child_id);
		if (child != null) if (child.moveToFirst()) do
		{
			name = child.getString(3);
			gender = child.getInt(4);
			String dob = child.getString(5);
			weight = child.getDouble(6);
			length = child.getDouble(7);
			colod = child.getInt(8);
			
			String date = dob.substring(0, 10);
			// Birth dates stored without a time part default to midnight
			String time;
			if(dob.length() > 10){
				time = dob.substring(11, 16);
			} else {
				time = "00:00";
			}
			
			length_i = length.intValue();
			
			txtName.setText(name);
			spinnerGender.setSelection(gender);
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy/MM/dd");
			Date dateObj = null;
			try
			{
			    dateObj = curFormater.parse(date);                                          
			}
			catch(ParseException e)
			{
			    e.printStackTrace();
			}

			SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy");

			String newDateStr = postFormater.format(dateObj);
			
			btnDate.setText(newDateStr);
			btnTime.setText(time);
			
			// Here the weight is shown as the double's own text, such as 3500.0, with no suffix.
			// editChild drops the final character, leaving 3500., which still parses to 3500.0.
			btnWeight.setText(weight.toString());
			spinnerLength.setSelection(length_i);
			spinnerColor.setSelection(colod-1);
		} while (child.moveToNext());

		child.close();
		
		if(utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg"))
		{
 			Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + child_id + ".jpg", 300);
 			imgPicHolder.setImageBitmap(bitmap);	
		}
 		else
 			imgPicHolder.setImageResource(R.drawable.camera);
		
		final RelativeLayout top_bar = (RelativeLayout)findViewById(R.id.layTopBar);
		utilities.colorizeApplication(this, top_bar, null);
	}
	 
	public void clickGoToEditChild(View v){
		this.setContentView(R.layout.edit_child);
		populateEditChild();
	}
	
	/**
	 * After a two-second wait, editChild runs on the UI thread with the spinner showing.
	 */
	public void clickEditChild(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable(){
					public void run(){
						editChild();
					}
				});
				progressDialog.dismiss();
				
			}
		}.start();
	}
	
	/**
	 * Writes the edit form back to the child row child_id_for_edit, copies a newly chosen picture
	 * over Children/<id>.jpg, starts an upload and rebuilds settings. An empty name shows a
	 * warning instead.
	 */
	public void editChild(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView txtPathPic = (TextView)findViewById(R.id.txtPath);
		EditText txtName = (EditText)findViewById(R.id.txtName);
		Spinner lstGender = (Spinner)findViewById(R.id.lstGender);
		Button btnDate = (Button)findViewById(R.id.btnDate);
		Button btnTime = (Button)findViewById(R.id.btnTime);
		Button btnWeight = (Button)findViewById(R.id.btnWeight);
		Spinner lstLength  = (Spinner)findViewById(R.id.lstLength);
		Spinner lstColor = (Spinner)findViewById(R.id.lstColorDialog);
		
		String timestamp = utilities.getCurrentTimestamp();
		String name = txtName.getText().toString();
		Integer gender = lstGender.getSelectedItemPosition(); //Saved as an integer Male = 1, Female = 2
		String dob = btnDate.getText().toString();
		String time = btnTime.getText().toString();
		Double weight = new Double(btnWeight.getText().toString().substring(0, btnWeight.getText().toString().length()-1));
		Double length = new Double(lstLength.getSelectedItem().toString().substring(0, lstLength.getSelectedItem().toString().length()-2));
		Integer color = lstColor.getSelectedItemPosition()+1;
		String path_pic = txtPathPic.getText().toString();
		
		String day = dob.substring(0, 2);
		String month = dob.substring(3, 5);
		String year = dob.substring(6, 10);
		String new_dob = year + "/" + month + "/" + day;
	 
		
		if(utilities.isFieldEmpty(txtName)){
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.mustEnterChildName));
			builder.setPositiveButton(getString(R.string.btnOK), null);
			
			builder.show();
		} else {
			//Saving form data to database
			database.updateChild(child_id_for_edit, 1, timestamp, name, gender, new_dob + " " + time, weight, length, color);
			
			//Saving main child pic
			if(path_pic.compareTo("") != 0){
				try {
					utilities.copyFile(path_pic,sdcard+"/"+Utilities.GetAppFolder()+"/Children/"+child_id_for_edit.toString()+".jpg");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtName.getApplicationWindowToken(), 0);
			UploadSynchronization uploadSync = new UploadSynchronization(this);
			uploadSync.execute("");
			setContentView(R.layout.settings);
			updateSettings();
		}
		
	}
	
	public void clickDeleteChild(View v){
		progressDialog = ProgressDialog.show(FormsActivity.this, "",getString(R.string.loadingPleaseWait), true);
		new Thread(){
			public void run(){
				try {
					sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable(){
					public void run(){
						deleteChild();
					}
				});
				progressDialog.dismiss();
				
			}
		}.start();
	}
	
	/**
	 * Deletes child_id_for_edit, then makes the last child in the remaining list active (column 2
	 * holds the id) before rebuilding the settings screen.
	 */
	public void deleteChild(){
				
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		database.deleteChild(child_id_for_edit);
		Cursor childs = database.selectFromChildren();
		Integer last_child_id = utilities.getLastIntegerRecordFromCursor(childs, 2);
		childs.close();
		
		UploadSynchronization uploadSync = new UploadSynchronization(this);
		uploadSync.execute("");
		
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("active_child", last_child_id.toString());
		edit.commit();
		
		setContentView(R.layout.settings);
		updateSettings();
	}
	
	/*********************************** Facebook login ***************************/
	public void clickFbLogin(View v) {
		try {
			Intent intent = new Intent(this, FacebookConnect.class);
			ConnectivityManager cMgr = (ConnectivityManager)v.getContext().getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
			if(netInfo.getState().toString().equals("CONNECTED")){
				startActivity(intent);
			} else {
					Toast.makeText(getApplicationContext(),
				      getString(R.string.noConnAvailable), Toast.LENGTH_SHORT).show();
			}
			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
				      getString(R.string.connRefused), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (database != null){
			database.close();
			}
		System.gc();
	}
	
	/**
	 * Runs saveDiary in doInBackground, with a progress dialog shown before and dismissed after. A
	 * false result, which saveDiary returns for empty text or reports after an IOException, shows
	 * the must-enter-text warning.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {
		 
	    private ProgressDialog dialog;
	 
	    public ProgressTask(Context context) {
	        try{
	    	  dialog = new ProgressDialog(context);
	        } catch (Exception e) {
				e.printStackTrace();
			}	
	    }
	 
	    protected void onPreExecute() {
	        try{
	        dialog.setMessage(getString(R.string.loadingPleaseWait));
	        dialog.show();
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }
	 
	    protected void onPostExecute(final Boolean success) {
	        try{
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        } catch (Exception e) {
				e.printStackTrace();
			}
	        if(!success){
	        	try{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(FormsActivity.this);
		        	builder.setTitle(getString(R.string.warning));
		        	builder.setMessage(getString(R.string.mustEnterSomeText));
		        	builder.setPositiveButton(getString(R.string.btnOK), null);
		        	builder.show();
		        	} catch (Exception e) {
		    			e.printStackTrace();
				    	}
	        }
	    }
	 
	    @Override
	    protected Boolean doInBackground(final String... args) {
	    	Boolean b;	
	    	try {
				if(saveDiary())
					b= true;
				else
					b= false;
				return b;
			} catch (IOException e) {
				e.printStackTrace();
				b= false;
				return b;
			}
	    }
	}
	
	/*********************************** Picture picker ***************************/
	
	public void openPicDialog(View v) {
		showDialog(PIC_DIALOG_ID);
	}
	
	/*******************************************Weight Picker**********************************************************/
		
	    public void openWeightDialog(View v){
	    	showDialog(WEIGHT_DIALOG_ID);
	    }
	
	
	/**
	 * Accepts 1 to 6000 inclusive: 3500 becomes the button text 3500g and closes the dialog. Empty
	 * input or a value outside that range shows a warning and keeps the dialog open. removeDialog
	 * discards the dialog, so the next opening builds a fresh, empty one.
	 */
	private OnClickListener btnWeightDialogOKOnClickListener 
    = new OnClickListener(){

 @Override
 public void onClick(View v) {
	 AlertDialog.Builder builder = new AlertDialog.Builder(FormsActivity.this);
	 if(utilities.isFieldEmpty(txtWeightDialog)){
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.enterSomeValue));
	     	builder.setPositiveButton("OK", null);
	     	builder.show();
		}
	 else{
		 Integer weight = new Integer(txtWeightDialog.getText().toString());
		 
		 if(weight >= 1 && weight <= 6000) {
			 removeDialog(WEIGHT_DIALOG_ID);
			 btnWeight = (Button) findViewById(R.id.btnWeight);
			 btnWeight.setText(txtWeightDialog.getText().toString()+"g");
		 }
		 else{
			 builder.setTitle(getString(R.string.warning));
			 builder.setMessage(getString(R.string.valueMustBeInRange));
			 
			 builder.setPositiveButton("OK", null);
			 builder.show();
		 }
	 }
}};

	
	/**
	 * Removing the dialog rather than dismissing it drops the typed value and makes the next
	 * opening rebuild it.
	 */
	private OnClickListener btnWeightDialogCancelOnClickListener 
	     = new OnClickListener() {

	@Override
	public void onClick(View v) {
		removeDialog(WEIGHT_DIALOG_ID);
}};
	
/*********************************** Date picker ***************************/
	
    //Update date in textbox
    private DatePickerDialog.OnDateSetListener currDateSetListener = new DatePickerDialog.OnDateSetListener() {  
    
		// Stores the picked date in the curr fields and writes it to the btnDate of whichever
		// layout is current.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            currYear = year;
            currMonth = monthOfYear;
            currDay = dayOfMonth;
            Button btnDate = (Button)findViewById(R.id.btnDate);
            utilities.updateTxtDateDisplay(btnDate, currDay, currMonth, currYear);
		}
    };
    
    //Updating time in the textbox
    private TimePickerDialog.OnTimeSetListener currTimeSetListener = new TimePickerDialog.OnTimeSetListener() {  
    	// Stores the picked time in the curr fields and writes it to the btnTime of the current
    	// layout.
    	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		currHour = hourOfDay;
    		currMinute = minute;
    		Button btnTime = (Button)findViewById(R.id.btnTime);
    		utilities.updateTxtTimeDisplay(btnTime, currHour, currMinute);
    	}
    };
    
    /**
     * Unlike the other date openers, it leaves the curr date fields alone, so the picker starts
     * from what populateDiaryEditControls or an earlier pick stored.
     */
    public void openDatePickerDiary(View v) {
        showDialog(DATE_DIALOG_ID);
        
        Button btnDate = (Button)findViewById(R.id.btnDate);
        
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnDate.getApplicationWindowToken(), 0);
    }
    
    /**
     * Seeds the curr fields with today's date before showing the picker, then hides the keyboard.
     */
    public void openDatePicker(View v) {
        //Initializing date variables with current values
        Calendar c = Calendar.getInstance();
        currYear = c.get(Calendar.YEAR);
        currMonth = c.get(Calendar.MONTH);
        currDay = c.get(Calendar.DAY_OF_MONTH);
        showDialog(DATE_DIALOG_ID);
        
        Button btnDate = (Button)findViewById(R.id.btnDate);
        
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnDate.getApplicationWindowToken(), 0);
    }
    
    public void openNewDatePicker(View v) {
        //Initializing date variables with current values
        Calendar c = Calendar.getInstance();
        currYear = c.get(Calendar.YEAR);
        currMonth = c.get(Calendar.MONTH);
        currDay = c.get(Calendar.DAY_OF_MONTH);
        showDialog(DATE_DIALOG_ID);
        
        Button btnDate = (Button)findViewById(R.id.btnDate);
        
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnDate.getApplicationWindowToken(), 0);
    }
    
    /**
     * Seeds the picker from the button's own dd/MM/yyyy text. The month is reduced by one because
     * Calendar and DatePicker count months from 0, so a shown month of 03 becomes 2.
     */
    public void openEditDatePicker(View v) {
    	//Retrieving current date from the textbox
        Button btnDate = (Button)findViewById(R.id.btnDate);
        String date = btnDate.getText().toString();
        
        //Parsing date into year, month and day
        Integer day = Integer.parseInt(date.substring(0, 2));
        Integer month = Integer.parseInt(date.substring(3, 5));
        Integer year = Integer.parseInt(date.substring(6,10));
        
        currYear = year;
        currMonth = month - 1;
        currDay = day;
        showDialog(DATE_DIALOG_ID);
        
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnDate.getApplicationWindowToken(), 0);
        
    }
    
    /**
     * Seeds the curr fields with the current hour and minute before showing the 24-hour picker.
     */
    public void openTimePicker(View v) {
        //Initializing time variables with current values
        final Calendar c = Calendar.getInstance();
        currHour = c.get(Calendar.HOUR_OF_DAY);
        currMinute = c.get(Calendar.MINUTE);
        showDialog(TIME_DIALOG_ID);
        
        Button btnTime = (Button)findViewById(R.id.btnTime);
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(btnTime.getApplicationWindowToken(), 0);
        
    }
    
    /**
     * showDialog calls this the first time an id is shown, and again only after removeDialog. The
     * date and time pickers therefore use the curr values present when they are first built.
     * Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
    	switch (id) {
    	case DATE_DIALOG_ID:
	    	dialog = new DatePickerDialog(this, currDateSetListener, currYear, currMonth, currDay);
	    	break;
	    case TIME_DIALOG_ID:
	    	dialog = new TimePickerDialog(this, currTimeSetListener, currHour, currMinute, true);
	    	break;
	    case WEIGHT_DIALOG_ID:
			dialog = new Dialog(FormsActivity.this); //creating new dialog for the view in the form
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.weight_dialog);
			
			txtWeightDialog = (EditText)dialog.findViewById(R.id.txtWeight);
			
			// Posted so it runs after the dialog is laid out. It requests focus, then sends a
			// synthetic touch down and up at the field's bottom-right corner, simulating a tap on
			// the weight field.
			txtWeightDialog.post( new Runnable() {
		        public void run() {
		        	txtWeightDialog.requestFocusFromTouch();
		        	txtWeightDialog.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, txtWeightDialog.getWidth(), txtWeightDialog.getHeight(), 0));
		        	txtWeightDialog.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, txtWeightDialog.getWidth(), txtWeightDialog.getHeight(), 0));
		    }});
			
			btnWeightDialogOK = (Button)dialog.findViewById(R.id.btnOK);
			btnWeightDialogCancel = (Button)dialog.findViewById(R.id.btnCancel);
			          
			btnWeightDialogOK.setOnClickListener(btnWeightDialogOKOnClickListener);
			btnWeightDialogCancel.setOnClickListener(btnWeightDialogCancelOnClickListener);
	    	break;
	    case PIC_DIALOG_ID:
	    	
	    	// Item 0 captures with the camera into a new tmp_avatar_<millis>.jpg at the storage
	    	// root, and keeps its Uri in mImageCaptureUri for onActivityResult. Item 1 lets an app
	    	// supply an image through ACTION_GET_CONTENT.
	    	final String [] items			= new String [] {getString(R.string.fromCamera), getString(R.string.fromSdCard)};						
			ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this, android.R.layout.select_dialog_item, items);
			AlertDialog.Builder builder		= new AlertDialog.Builder (this);
			
			builder.setTitle(getString(R.string.selectImage));
			builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int item ) { //pick from camera
					if (item == 0) {
						Intent intent 		   = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						File file       	   = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						mImageCaptureUri 	   = Uri.fromFile(file);
	
						try {
							intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
							intent.putExtra("return-data", true);
							
							startActivityForResult(intent, PICK_FROM_CAMERA);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						dialog.cancel();
					} else { //pick from file
						Intent intent = new Intent();
						            
			            intent.setType("image/*");
			            intent.setAction(Intent.ACTION_GET_CONTENT);
			            
			            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
					}
				}
			} );
	
			dialog = builder.create();
			break;
	    default:
	    	dialog = null;
    	}	
    	
    	return dialog;
    }

    /**
     * Ignores results that are not RESULT_OK. A gallery pick is resolved to a file path through
     * the media store, falling back to the Uri's own path. A camera result uses the file chosen
     * before capture and, on diary screens, is also added to the media store.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
            
    	if (resultCode == RESULT_OK) {
    		String path;
            
    		TextView txtPath = (TextView)findViewById(R.id.txtPath);
    		ImageView imgPicHolder = (ImageView)findViewById(R.id.imgPicHolder);
    		
            if (requestCode == PICK_FROM_FILE) {
            	mImageCaptureUri = data.getData();
                path = getRealPathFromURI(mImageCaptureUri); //from Gallery
                 
                if (path == null)
                    path = mImageCaptureUri.getPath(); //from File Manager
            } else {
            	path = mImageCaptureUri.getPath();
            	
            	if(isDiaryShouldSaveImageToCameraRoll){
            		try {
    					MediaStore.Images.Media.insertImage( getContentResolver(), path, getString(R.string.app_name), getString(R.string.dagbog));
    				} catch (FileNotFoundException e) {
    					e.printStackTrace();
    				}
    			}
            }
    
            // The earlier temporary camera picture is deleted before its path is replaced, so
            // switching pictures does not leave stray files on storage.
            String previousImagePath = txtPath.getText().toString();
            //if the previous image was taken from camera and was a temporary one -> delete it
            utilities.deleteTemporaryCameraImageIfExists(previousImagePath);
            
            txtPath.setText(path);
            
            // The preview is decoded through decodeFile with 300, while txtPath keeps the full
            // path for the save methods.
            Bitmap bitmap = utilities.decodeFile(path, 300);
 			imgPicHolder.setImageBitmap(bitmap);
            
        }
}
    
    /**
     * Queries the media store's DATA column for the Uri and returns the first row's value, or null
     * when the query gives no cursor. The cursor is managed by the activity and is not closed
     * here.
     */
    public String getRealPathFromURI(Uri contentUri) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            String s = null;
            if(cursor != null){ 
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst();
	            s = cursor.getString(column_index);
            }
            return s;
    }
    
}
