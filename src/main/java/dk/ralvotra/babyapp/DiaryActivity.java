/*
 * Runs the baby diary screen for the child whose id is stored under "active_child" in the
 * "customPreferences" preferences. Depending on the launch intent and the number of children, it
 * shows one of three views: a table of that child's diary entries, a prompt to add a child, or a
 * single entry with back and edit buttons. It also shows a header picture drawn at random from the
 * child's diary pictures and a box with one reminder for the child's age in days. The diary_id
 * field tells the views apart: 0 means the list is shown, any other value is the entry on screen,
 * and onSwipe only pages while it is non-zero. The database is opened in onCreate before any query
 * and closed in onDestroy, and an image chosen for an entry is copied to Diaries/<id>.jpg, the
 * path that the list, the viewer, the share action and the header picture all read.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Swipes reach onSwipe because dispatchTouchEvent hands every touch to the SimpleGestureFilter
 * built in onCreate with this activity as its listener.
 */
public class DiaryActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener{
	
	// Custom class members
	Utilities utilities = new Utilities();
	/**
	 * The helper is built when the field is set, but it is only opened in onCreate, so no query
	 * may run before that.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	private SimpleGestureFilter detector;
	Context mainContext = this;
	/**
	 * 0 while the list or the no-child prompt is shown; otherwise the id of the entry on screen.
	 * It is set by the list rows, the intent, onSwipe and the back button.
	 */
	Integer diary_id = 0;	
	/**
	 * Header picture view, bound in onCreate before generateRandomSlideShowImage first writes a
	 * bitmap to it.
	 */
	public ImageView IV;
	/**
	 * PICK_FROM_CAMERA and PICK_FROM_FILE are request codes that onActivityResult compares
	 * against, and PIC_DIALOG_ID is the id that showDialog passes to onCreateDialog.
	 */
	private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    static final int PIC_DIALOG_ID = 3;  
    /**
     * Holds the camera output file, set before the camera starts, because onActivityResult reads
     * the camera path from this field rather than from the result intent. For file picks it is
     * replaced with the returned Uri.
     */
    private Uri mImageCaptureUri;	
    /**
     * External storage root, filled in onCreate. Every picture path in this class is built as
     * sdcard + "/" + app folder + "/Diaries/" or "/Children/" + id + ".jpg".
     */
    String sdcard = "";
    Integer show_bars = 1;
       
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Set before generateRandomSlideShowImage runs, since that method builds its picture paths
    	// from this value.
    	sdcard = Environment.getExternalStorageDirectory().getPath();
    	
    	// Opened before any of the selects in generateRandomSlideShowImage, configureDiary and
    	// loadReminders below.
    	database.openDataBase(); 
    	
    	setContentView(R.layout.diary);
    	
    	// Set top pic
    	Display display = getWindowManager().getDefaultDisplay();    	
    	FrameLayout laySlideShow = (FrameLayout) findViewById(R.id.laySlideShow);    	
    	// Must be bound before the next call, which sets the bitmap on IV.
    	IV =(ImageView)findViewById(R.id.imgSlideShow);
        
        generateRandomSlideShowImage();
        
        
    	// Both header frames are sized from the current display, the slide show frame here and the
    	// single-entry picture frame below.
    	utilities.resizeTopPicDependsOnScreen(laySlideShow,display);
    	
    	FrameLayout layDiaryImage = (FrameLayout) findViewById(R.id.layDiaryImage);    	
    	utilities.resizeTopPicDependsOnScreen(layDiaryImage, display);
    	
    	// The activity must listen to the onSwipe events
        detector = new SimpleGestureFilter(this,this);        
    	// The view is chosen first, then the reminder box is filled; the two write to separate
    	// layouts.
    	configureDiary();
    	loadReminders();
    }

    /**
     * Resets the screen to list mode (title, scroll views, emptied controls and content), then
     * branches on the intent's diary_id and the child count.
     */
    public void configureDiary(){
    	RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.layTabBar);
		utilities.colorizeApplication(this, top_bar, tab_bar);
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		ScrollView scrMain = (ScrollView) findViewById(R.id.scrMain);
		ScrollView scrDiary = (ScrollView) findViewById(R.id.scrDiary);
		
		// Count children to decide between the diary list and the add-child prompt
		Cursor children = database.selectFromChildren();
		// The count is read and the cursor is closed before any branch, so each branch opens its
		// own queries.
		Integer number_children = children.getCount();
		children.close();
		
		lblTitle.setText(getString(R.string.dagbog));
		
		scrMain.setVisibility(ScrollView.VISIBLE);
		scrDiary.setVisibility(ScrollView.GONE);
		
		// Clearing both containers first keeps views from a previous call from being shown twice.
		layTopControls.removeAllViews();		
		layTabContent.removeAllViews();
		
		
		
		// Diary id passed in the intent
		diary_id = this.getIntent().getExtras().getInt("diary_id");
		
		// Example: with diary_id 0 and two children, the list is built; with 0 and no children,
		// the add-child prompt is shown; with diary_id 7, entry 7 opens directly.
		if(diary_id == 0){

			if(number_children > 0){
				
				populateDiary(layTabContent,layTopControls);
				
			}else{
				
				// Add child button
				showNoChildLayout(layTabContent);					
			}
		}else{
			
			LinearLayout layDiary = (LinearLayout)findViewById(R.id.layDiary);
			Animation push_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			layDiary.startAnimation(push_left_in);
			// showDiary hides scrMain and shows scrDiary, reversing the visibility set just above.
			showDiary(diary_id);
			
		}	
		
    }
    
    /**
     * Fills the reminder box. It works out the active child's age in days from the stored birth
     * date, loads the calendar rows for that day, adds one hidden label per row with view ids
     * 1..n, and then makes one label visible at random, or hides the box when there are none.
     */
    public void loadReminders(){
    	FrameLayout layReminder = (FrameLayout)findViewById(R.id.layReminder);
    	layReminder.setVisibility(FrameLayout.VISIBLE);
    	Display display = getWindowManager().getDefaultDisplay();

    	LinearLayout layTabReminder = (LinearLayout) findViewById(R.id.layTabReminder);
		layTabReminder.removeAllViews();
    	
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);		
		String active_child=pref.getString("active_child","0");
		// The preference holds the id as text, and "0" is used when no child was ever selected.
		// Integer.parseInt throws on anything that is not a number.
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor child = database.selectChildById(child_id);			
		String date = utilities.getCurrentTimestamp();
		// Column 5 of the child row is used as the date of birth that is passed to
		// childDaysFromBirth.
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();		
		
		// Get number of days from birth of the child
		Integer total_days = utilities.childDaysFromBirth(dob,date);
		
		// Select all records from the calendar for the day
		Cursor reminders = database.selectFromCalendars(total_days, total_days);		
		
		Integer count = 0;
		// index and count always grow together; index becomes the view id and count is the range
		// for the random pick.
		Integer index = 0;
		
		if (reminders != null ) {
			if  (reminders.moveToFirst()) {
				do{
					index += 1;
					count += 1;
					// Column 6 is an article reference: "0" means no article, "a:c" gives an
					// article and a subsection, and a bare number gives only an article. It is
					// final so the click listener can capture it.
					final String article_id = reminders.getString(6);
					String title = reminders.getString(3);						
					
					TextView lblReminder = new TextView(this);
					lblReminder.setTextColor(Color.rgb(119, 119, 119));				
					
					lblReminder.setMaxLines(1);				
					lblReminder.setEllipsize(TextUtils.TruncateAt.END);		
					// The ids 1..count are what the random pick below looks up with findViewById
					// inside layTabReminder.
					lblReminder.setId(index);
					// Every label starts hidden so that only the one picked below is shown.
					lblReminder.setVisibility(TextView.GONE);
					
					
					lblReminder.setText(title);
					lblReminder.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View view) {
							
							// A reference of exactly "0" makes the label do nothing on click.
							if(article_id.compareTo("0") != 0){
								// Open the article with this id	
								if(article_id.contains(":")){
									// Article id and category id separated by a colon
									String[] ids = article_id.split(":");
									// Example: "12:3" splits into article 12 and subsection 3. A
									// part that is not a number makes parseInt throw.
									Integer art_id = Integer.parseInt(ids[0]);
									Integer cat_id = Integer.parseInt(ids[1]);
									
									Intent intent = new Intent();
									intent.setClass(DiaryActivity.this, MainActivity.class);
									intent.putExtra("tab", "articles");
									intent.putExtra("article_id", art_id);
									intent.putExtra("subsection_id", cat_id);
									startActivity(intent);
									// This screen is closed once MainActivity is started, so going
									// back does not return to it.
									finish();
									
								}else{

									Integer art_id = Integer.parseInt(article_id);
									Intent intent = new Intent();
									intent.setClass(DiaryActivity.this, MainActivity.class);
									intent.putExtra("tab", "articles");
									intent.putExtra("article_id", art_id);
									// A bare id sends category_id 0, not the subsection_id key
									// that the colon form sends.
									intent.putExtra("category_id", 0);
									startActivity(intent);
									finish();
						    	}
							}
						}
					});	
					
					layTabReminder.addView(lblReminder);
					
				}while(reminders.moveToNext());
			}
		}
		reminders.close();
		
		// Select random reminder from the given ones (ids 1..count)
		if(count != 0){
			// Math.random() is in [0,1), so the cast gives 0..count-1 and the +1 shifts it to the
			// view ids 1..count set in the loop above. With count 3 and a draw of 0.7: 0.7*3 = 2.1, truncated
			// to 2, plus 1 gives id 3.
			Integer random_reminder = (int) (Math.random() * count) + 1;
			// findViewById is called on layTabReminder, so the id is looked up among the reminder
			// labels added above.
			layTabReminder.findViewById(random_reminder).setVisibility(TextView.VISIBLE);
		}else{
			// No reminders for today. Hide the box
			layReminder.setVisibility(FrameLayout.GONE);
		}
	}

	/**
	 * Builds the list-mode top bar: a spinner of children, a print button and an add button. The
	 * diary table is built only from the spinner's selection listener, which also stores the
	 * chosen child as active, so the list follows whatever the spinner reports as selected.
	 */
	public void populateDiary(LinearLayout layTabContent,LinearLayout layTopControls){
    	Display display = getWindowManager().getDefaultDisplay();
    	// The tab bar is looked up through the context that getDialogContext returns for the
    	// parent activity, while the top bar comes from this activity's own layout.
    	Context parent = utilities.getDialogContext(this.getParent());
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
    	
    	// The back button in showDiary calls this method again, so the old controls are removed
    	// first to avoid duplicates.
    	layTopControls.removeAllViews();
		
    	ImageView btnAdd = new ImageView(this);    	
    	ImageView btnPrint = new ImageView(this);
    	Spinner lstSelectChild = new Spinner(this);
    	
		btnAdd.setImageResource(R.drawable.add);
		btnAdd.setPadding(utilities.convertDpToPx(10,display),0,0,0);		
		
		btnPrint.setImageResource(R.drawable.print);
		btnPrint.setPadding(utilities.convertDpToPx(10,display),0,0,0);		

		lstSelectChild.setBackgroundResource(R.drawable.top_btn);					
		lstSelectChild.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,utilities.convertDpToPx(30,display)));		
		lstSelectChild.setMinimumWidth(utilities.convertDpToPx(80, display));		
		lstSelectChild.setPadding(0,0,0,0);
		
		Cursor children = database.selectFromChildren();
		utilities.populateSpinnerChildren(lstSelectChild,children,this);
		children.close();
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);		
		String active_child=pref.getString("active_child","0");
		
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor child = database.selectChildById(child_id);			
		String child_name = utilities.getLastStringRecordFromCursor(child, 3);
		// The spinner is set by the stored child's name, taken from column 3, so it opens on the
		// active child.
		utilities.setSpinnerSelectionByName(lstSelectChild,child_name);
		child.close();
		
		// The order in which views are added sets their order in the bar: spinner, print, add.
		layTopControls.addView(lstSelectChild);
		layTopControls.addView(btnPrint);
		layTopControls.addView(btnAdd);
		
		// Add listeners
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Load the new diary form
				Intent intent = new Intent();
				intent.setClass(DiaryActivity.this, FormsActivity.class);
				intent.putExtra("layout", "new_diary");
				startActivity(intent);			
				// The diary screen finishes and is replaced by the form.
				finish();
			}
		});		
		
		btnPrint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(DiaryActivity.this, FormsActivity.class);
				intent.putExtra("layout", "print");
				startActivity(intent);
				finish();
			}
		});
		
		lstSelectChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				((TextView) view).setTextColor(Color.WHITE);
				Object item = parent.getItemAtPosition(pos);				
				
				String child_name = item.toString();
				Cursor child_ids = database.selectChildIdByName(child_name);
				// The name is mapped back to an id through the database, and that id becomes the
				// new active child.
				Integer child_id = utilities.getLastIntegerRecordFromCursor(child_ids, 0);
				
				SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);		
				// commit writes the key at once. populateDiaryList, loadReminders, onSwipe and
				// generateRandomSlideShowImage all read this key afterwards.
				pref.edit().putString("active_child", child_id.toString()).commit();
				
				// The bars are recoloured after the new active child has been stored.
				utilities.colorizeApplication(DiaryActivity.this, top_bar, tab_bar);
				child_ids.close();
				
				// Empty the content scrollview
				layTabContent.removeAllViews();
				
				// Populate the diary list of this child				
				populateDiaryList(layTabContent);							
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});   	

		
    }
	
	/**
	 * Adds a table with one row per diary entry of the active child, each row followed by a thin
	 * grey separator row. Tapping a row animates and opens that entry. The header picture is then
	 * redrawn so that it comes from the same child.
	 */
	public void populateDiaryList(LinearLayout layTabContent){	
		
		Display display = getWindowManager().getDefaultDisplay();
		

		TableLayout table = new TableLayout(this);
		// Column 1 is the text column. It may shrink and stretch, so the fixed 100 dp picture cell
		// and the arrow keep their size.
		table.setColumnShrinkable(1, true);
		table.setColumnStretchable(1, true);
		table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));		
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);		
		String active_child=pref.getString("active_child","0");
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor diaryTable = database.selectFromDiary(child_id);
		
		if (diaryTable != null ) {
			if  (diaryTable.moveToFirst()) {
				do{
					
					// Columns 2, 4 and 5 give the entry id, its date and its text. The id is final
					// so the row's listener can capture it.
					final Integer id= diaryTable.getInt(2);
					String date = diaryTable.getString(4);
					String text = diaryTable.getString(5);
					
					// Cut the text after 30 symbols
					if(text.length() > 30){
						// Example: 45 characters become the first 30 plus "...", 33 characters in
						// all. Text of 30 characters or fewer is left whole.
						text = text.substring(0, 30) + "...";
					}
					
					TableRow row = new TableRow(this);
				
					LinearLayout layImg = new LinearLayout(this);
					layImg.setOrientation(LinearLayout.VERTICAL);
					layImg.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(100, display),utilities.convertDpToPx(100, display)));	
					
					ImageView img = new ImageView(this);
					img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					img.setPadding(utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display));
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					
					Bitmap bitmap;				
					// The thumbnail is the entry's own picture, else the child's picture under
					// Children/<child_id>.jpg, else the bundled default image.
					if(utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + id +".jpg")){	
						bitmap = utilities.decodeFile(sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + id +".jpg",0);
						img.setImageBitmap(bitmap);
					}else{
						if(utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Children/" + child_id +".jpg")){	
							bitmap = utilities.decodeFile(sdcard + "/" + utilities.GetAppFolder() + "/Children/" + child_id +".jpg",0);
							img.setImageBitmap(bitmap);	
						}else{
							img.setImageResource(R.drawable.default_baby_img);
						}
					}

					LinearLayout layText = new LinearLayout(this);
					layText.setOrientation(LinearLayout.VERTICAL);
					layText.setPadding(0,utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display));
					layText.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));					
					
					TextView lblTitle = new TextView(this);
					lblTitle.setTextColor(Color.BLACK);
					lblTitle.setTextSize(20);
					lblTitle.setTypeface(null,Typeface.BOLD);
					
					lblTitle.setText(utilities.parseDate(date,this));
					
					TextView lblText = new TextView(this);
					lblText.setText(text);					
					lblText.setTextColor(Color.BLACK);
					lblText.setSingleLine(false);
					lblText.setTextSize(17);						
					
					LinearLayout layArrow = new LinearLayout(this);
					layArrow.setOrientation(LinearLayout.VERTICAL);
					layArrow.setPadding(0,utilities.convertDpToPx(10, display),utilities.convertDpToPx(15, display),utilities.convertDpToPx(10, display));					
					
					ImageView imgArrow = new ImageView(this);
					imgArrow.setImageResource(R.drawable.form_arrow);
					imgArrow.setPadding(0,utilities.convertDpToPx(30, display),0,0);	
					
					// The separator is a row whose only child is an empty TextView 2 dp high, so
					// the row's grey background shows as a line.
					TableRow separator = new TableRow(this);
					separator.setBackgroundColor(Color.rgb(221, 221, 221));		
					
					TextView lblDummy = new TextView(this);
					lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,utilities.convertDpToPx(2,display)));
					
					layImg.addView(img);
					
					layText.addView(lblTitle);
					layText.addView(lblText);
					
					layArrow.addView(imgArrow);

					row.addView(layImg);
					row.addView(layText);
					row.addView(layArrow);
					
					separator.addView(lblDummy);

					table.addView(row);
					table.addView(separator);		
					
					row.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							LinearLayout layDiary = (LinearLayout)findViewById(R.id.layDiary);
							Animation push_left_in = AnimationUtils.loadAnimation(DiaryActivity.this, R.anim.push_left_in);
							layDiary.startAnimation(push_left_in);
							
							// The field is updated so that onSwipe pages from this entry;
							// showDiary itself does not set it.
							diary_id = id;
				    		showDiary(id);							
						}
					});
					
					
				} while(diaryTable.moveToNext());
			}
		}
		diaryTable.close();
		
		layTabContent.addView(table);
		
		// Reload random slide show image
		generateRandomSlideShowImage();
		
	}
	
	/**
	 * Hides the header picture and shows an explanation with a button that opens the new-child
	 * form and closes this screen.
	 */
	public void showNoChildLayout(LinearLayout layTabContent){
		
		Display display = getWindowManager().getDefaultDisplay();
		// Hide slide show pic
		FrameLayout laySlideShow = (FrameLayout) findViewById(R.id.laySlideShow);
		laySlideShow.setVisibility(FrameLayout.GONE);
		
		TextView txtExplanation = new TextView(this);
		txtExplanation.setText(getString(R.string.noChildrenInDatabase));
		txtExplanation.setTextColor(Color.BLACK);
		txtExplanation.setPadding(utilities.convertDpToPx(20, display), utilities.convertDpToPx(20, display), utilities.convertDpToPx(20, display), utilities.convertDpToPx(20, display));
		
		Button btnNewChild = new Button(this);
		btnNewChild.setText(getString(R.string.addNewChild));
		btnNewChild.setTextColor(Color.BLUE);
		btnNewChild.setTextSize(22);
		btnNewChild.setGravity(Gravity.LEFT);								
		btnNewChild.setPadding(utilities.convertDpToPx(20, display), 0, utilities.convertDpToPx(20, display), utilities.convertDpToPx(20, display));		
		btnNewChild.setBackgroundColor(Color.WHITE);
		
		btnNewChild.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DiaryActivity.this, FormsActivity.class);
				intent.putExtra("layout", "new_child");
				startActivity(intent);
				finish();
			}
		});		
		
		layTabContent.addView(txtExplanation);
		layTabContent.addView(btnNewChild);					
	}
	
	/**
	 * Switches to the single-entry view. utilities.populateDiary fills the title, picture,
	 * subtitle and text and returns the entry's child id, which is used for the "<name> + sDiary"
	 * title. The top bar is replaced with back and edit buttons. Callers update the diary_id field
	 * themselves.
	 */
	public void showDiary(Integer id){
		
		// Get the top bar and the tab bar
		Context parent = utilities.getDialogContext(this.getParent());	
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);		
		RadioGroup group = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		// This local copy of the id shadows the field, and the picture and edit listeners capture
		// it.
		final Integer diary_id = id;			
		
		TextView lblDiaryId = (TextView) findViewById(R.id.lblDiaryId);
		// The shown id is kept as text in this label; facebookShare and onActivityResult read the
		// entry id back from it.
		lblDiaryId.setText(id.toString());		
		
		Display display = getWindowManager().getDefaultDisplay();
		
		ScrollView scrMain = (ScrollView) findViewById(R.id.scrMain);
		ScrollView scrDiary = (ScrollView) findViewById(R.id.scrDiary);		
		
		scrMain.setVisibility(ScrollView.GONE);
		scrDiary.setVisibility(ScrollView.VISIBLE);
		
		TextView lblTopTitle = (TextView) findViewById(R.id.lblHome);
		LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		
		// Populate diary data
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);	
		ImageView imgDiary = (ImageView) findViewById(R.id.imgDiary);
		TextView lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
		TextView lblText = (TextView) findViewById(R.id.lblText);
		
		Integer child_id = utilities.populateDiary(this, lblTitle, imgDiary, lblSubTitle, lblText, diary_id);
		
		imgDiary.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				
				// When the entry has a picture, tapping opens it in StandAloneActivity. Otherwise
				// the camera-or-file dialog opens, and its result goes to onActivityResult.
				if(utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + diary_id +".jpg")){
					Intent intent = new Intent();
					intent.setClass(DiaryActivity.this, StandAloneActivity.class);
					intent.putExtra("layout", "image");
					intent.putExtra("diary_id", diary_id);
					startActivity(intent);
				}else{
					showDialog(PIC_DIALOG_ID);
				}
			}
		});
		
        LinearLayout layDiaryContent=(LinearLayout)findViewById(R.id.layDiaryContent);
		layDiaryContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
				
		

		Cursor child = database.selectChildById(child_id);			
		String child_name = utilities.getLastStringRecordFromCursor(child, 3);
		lblTopTitle.setText(child_name + getString(R.string.sDiary));
		
		// The list-mode controls are removed before the back and edit buttons are added.
		layTopControls.removeAllViews();
		
		

		child.close();
		
		// Set top button and title
		ImageView btnBack = new ImageView(this);    	
    	Button btnEdit = new Button(this);

    	btnBack.setImageResource(R.drawable.back);
		btnBack.setPadding(utilities.convertDpToPx(10,display),0,utilities.convertDpToPx(10,display),0);			
		
    	btnEdit.setBackgroundResource(R.drawable.title_bar_button);
    	btnEdit.setPadding(utilities.convertDpToPx(10,display),0,utilities.convertDpToPx(10,display),0);
    	btnEdit.setText(getString(R.string.edit));
		btnEdit.setTextColor(Color.WHITE);
		
		layTopControls.addView(btnBack);
		layTopControls.addView(btnEdit);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Go back and populate the Diary
				btnBack.setImageResource(R.drawable.back_active);
				// Setting the field back to 0 stops onSwipe from paging, and populateDiary
				// rebuilds the spinner, print and add controls.
				DiaryActivity.this.diary_id = 0;
				scrMain.setVisibility(ScrollView.VISIBLE);
				scrDiary.setVisibility(ScrollView.GONE);
			
				// Populate the diary main page
				populateDiary(layTabContent,layTopControls);
				
				// The title is restored after populateDiary because showDiary had replaced it with
				// the child's name.
				lblTopTitle.setText(getString(R.string.dagbog));
			
			}
		});
		
		btnEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DiaryActivity.this, FormsActivity.class);
				intent.putExtra("layout", "edit_diary");
				intent.putExtra("diary_id", diary_id);
				startActivity(intent);
				finish();
			}
		});
		
	}  
    
	/**
	 * Starts FacebookShare when the active network reports CONNECTED. It passes the entry's title,
	 * subtitle and text joined by newlines, and the picture's path and bytes when Diaries/<id>.jpg
	 * exists. Any exception in this method shows the connRefused toast.
	 */
	public void facebookShare(View v){
    	try {
    		Intent intent = new Intent(this,FacebookShare.class);

    		ConnectivityManager cMgr = (ConnectivityManager)v.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
    		// The state is compared by its enum name, so only CONNECTED counts; states such as
    		// CONNECTING take the toast branch.
    		if(netInfo.getState().toString().equals("CONNECTED")){//if there is a connection     			
    			TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
    			TextView lblSubTitle = (TextView) findViewById(R.id.lblSubTitle);
    			TextView lblText = (TextView) findViewById(R.id.lblText);
    			TextView lblDiaryId = (TextView) findViewById(R.id.lblDiaryId);            				
                
    			// Without a picture the intent carries an empty path and null bytes.
    			String imgPath = "";            			
    			byte[] imgBytes = null;   
	      
        		// The id comes from lblDiaryId, so this shares whichever entry showDiary last
        		// displayed.
        		if(utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + lblDiaryId.getText().toString() +".jpg")){
        			imgPath = sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + lblDiaryId.getText().toString() +".jpg";
        			Uri imgUri = Uri.parse("file://" + imgPath);
        			imgBytes = utilities.readBytes(this,imgUri);
        		}
    			
    			intent.putExtra("for_share", lblTitle.getText().toString() + "\n" + lblSubTitle.getText().toString() + "\n" + lblText.getText().toString());
            	intent.putExtra("image_url",imgPath);
            	intent.putExtra("image_bytes",imgBytes);
            	
    			startActivity(intent);
    		}
    		else{
    			Toast.makeText(getApplicationContext(), getString(R.string.noConnAvailable), 
						Toast.LENGTH_SHORT).show();
    		}
    	}catch(Exception e){
    		Toast.makeText(getApplicationContext(),getString(R.string.connRefused),Toast.LENGTH_SHORT).show();
    	}
	}	
	
	   @Override
	    public void onDestroy() {
	    	super.onDestroy();	    	
	    	utilities.nullViewDrawablesRecursive(findViewById(R.id.layMain));
	    	System.gc();
	    	if(database != null){
	    		database.close();	
	    	}
	    }		
		
	    // The three following methods must be implemented to have the swipe functionality available
		@Override 
	    public boolean dispatchTouchEvent(MotionEvent me){ 
	        // Call onTouchEvent of SimpleGestureFilter class 
	        this.detector.onTouchEvent(me);
	        // The filter sees each event first, and the normal dispatch still runs so buttons and
	        // scrolling keep working.
	        return super.dispatchTouchEvent(me); 
	    } 
	    	
		/**
		 * Pages through the active child's entries in the order that listDiaryIDs returns.
		 * Direction 3 moves to the next index with the push_left_in animation, and direction 4
		 * moves to the previous index with push_right_out. Any other direction is ignored.
		 */
		@Override
		public void onSwipe(int direction) {
		    
			// Only when a diary entry is shown
			if(diary_id !=0){			
	    		LinearLayout layDiary = (LinearLayout)findViewById(R.id.layDiary);
	    		TextView lblDiaryId = (TextView) findViewById(R.id.lblDiaryId);
	    		
	    		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);		
				String active_child=pref.getString("active_child","0");							
				Integer child_id = Integer.parseInt(active_child);
				
				Animation push_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				Animation push_right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
				
				// The index is that of the current field value within the child's id array.
				Integer[] diary_ids = utilities.listDiaryIDs(this,child_id);
				Integer curr_index = utilities.getIndexFromIntegerArrayByValue(diary_ids,this.diary_id);
				Integer new_diary_id;
				
	            switch (direction) { 
	            case 3 :
	            	// Example: ids {5, 8, 9} with 8 shown at index 1 give 9 for direction 3 and 5
	            	// for direction 4. A null element shows the no-more-entries toast instead.
	            	new_diary_id = diary_ids[curr_index+1];
	        		
	        		if(new_diary_id != null){
	        			layDiary.startAnimation(push_left_in);
	        			
	        			showDiary(new_diary_id);
	        			lblDiaryId.setText(new_diary_id.toString());
	        			// The field is set after showDiary so the next swipe starts from the new
	        			// entry.
	        			this.diary_id = new_diary_id;
	        				
	        		}else{
	        			Toast.makeText(this,getString(R.string.noMoreEntries), Toast.LENGTH_SHORT).show();
	        		}	        		     
	            	break;
	            	
	            case 4 :
	            	new_diary_id = diary_ids[curr_index-1];
	            	
	            	if(new_diary_id != null){
	            		layDiary.startAnimation(push_right_out);
	            		showDiary(new_diary_id);
	            		lblDiaryId.setText(new_diary_id.toString());
	            		this.diary_id = new_diary_id;
	            		} else {
	            			Toast.makeText(this,"No more entries.",Toast.LENGTH_SHORT).show();
	            		}
	            	break;

	            default:
	                break;
	            }
			}
		}
		
		@Override
		public void onDoubleTap() {
		    // Do nothing
		}

	    /**
	     * Builds the picture-source dialog for PIC_DIALOG_ID; any other id returns null. Item 0
	     * launches the camera and item 1 opens a content chooser for images.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
		    AlertDialog alertDialog = null;		    
		    switch (id){		    	
		    case PIC_DIALOG_ID:		    	
		        final String[] items = new String[] {getString(R.string.fromCamera), getString(R.string.fromSdCard)};
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,items);
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(getString(R.string.selectImage));
		        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick( DialogInterface dialog, int item ) {            	
	                    if (item == 0) {
	                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");                        
	                        // The camera writes to a file in the storage root whose name carries
	                        // the current time in milliseconds, so repeated shots do not reuse a
	                        // name.
	                        File file = new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
	                        mImageCaptureUri = Uri.fromFile(file);
	                        try{
		                        intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
		                        intent.putExtra("return-data", true);
		                        startActivityForResult(intent, PICK_FROM_CAMERA);
	                        }catch(Exception e){
	                            e.printStackTrace();
	                        }	                        
	                        // The dialog is cancelled after the camera is launched, or after that
	                        // launch fails.
	                        dialog.cancel();	                     
	                    } else {	                    	
	                        Intent intent = new Intent();
	                        intent.setType("image/*");
	                        intent.setAction(Intent.ACTION_GET_CONTENT);
	                        // The result comes back under PICK_FROM_FILE, and its data Uri holds
	                        // the choice.
	                        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
	                    }
		            }
		        });
		        alertDialog = builder.create();
		        break;
		    default:
	    		
		    }
	        return alertDialog;    
		}	
		
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {     
	        // A cancelled or failed pick returns before any view, file or database change.
	        if (resultCode != RESULT_OK) return;
	        
        	TextView txtPath = (TextView) findViewById(R.id.txtPath);
        	TextView lblDiaryId = (TextView) findViewById(R.id.lblDiaryId);
	        ImageView imgPicHolder = (ImageView)findViewById(R.id.imgDiary);	        
	        
	        String path;
	        // For file picks, the path is first taken from the media store's DATA column; when
	        // that lookup gives null, the raw Uri path is used.
	        if (requestCode == PICK_FROM_FILE) {
	            mImageCaptureUri = data.getData();
	            path = getRealPathFromURI(mImageCaptureUri); //from Gallery
	            
	            if (path==null)
	            	path = mImageCaptureUri.getPath(); //from File Manager
	        } else {
	            // The camera path comes from the Uri saved before launch. The file is also added
	            // to the media store with the app name and diary label, and a missing file is only
	            // logged.
	            path = mImageCaptureUri.getPath();
	            
				try {
					MediaStore.Images.Media.insertImage(getContentResolver(), path, getString(R.string.app_name), getString(R.string.dagbog));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	        }	            	        
	 
	        // The chosen path goes into txtPath, and a decoded preview goes into the entry's
	        // picture view.
	        txtPath.setText(path);
	        Bitmap bitmap = utilities.decodeFile(path,300);
	       	imgPicHolder.setImageBitmap(bitmap);
	       	imgPicHolder.setPadding(0,0,0,200);
	       	
        	try {
				// The picture is copied to Diaries/<id>.jpg, the name the list, the viewer and the
				// share all read. A failed copy is only logged and ends here; the preview above still shows.
				utilities.copyFile(path, sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" + lblDiaryId.getText().toString() +".jpg");
			} catch (IOException e) {				
				e.printStackTrace();
				return;
			}
        	
    		if(requestCode == PICK_FROM_CAMERA){
    			// The camera's temporary file is deleted only here, after the copy succeeded; a
    			// failed copy has already returned.
    			utilities.deleteTemporaryCameraImageIfExists(path);
    		}
    		
    		// Set timestamp for the diary
    		database.updateDiaryTimestamp(lblDiaryId.getText().toString(),"");            			
    		
    		UploadSynchronization uploadSync = new UploadSynchronization(this);
			uploadSync.execute();
	        
	        return;	        
	    }
		
	    /**
	     * Looks up the file path for a content Uri through the media store DATA column. It returns
	     * null when the provider returns no cursor, and the caller then falls back to the Uri
	     * path.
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
	    
	    /**
	     * Sets IV to a random picture from the active child's diary, or to the stock ss1 image
	     * when no drawn entry has a file. An OutOfMemoryError while decoding also falls back to
	     * ss1, and any other exception is only logged, leaving IV as it was.
	     */
	    public void generateRandomSlideShowImage(){
	    	
	    	String randomImagePath ="";
	    	
	    	try {
	            
		    	SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);			
				String active_child=pref.getString("active_child","0");							
				Integer child_id = Integer.parseInt(active_child);
				
				int random_diary_id; // id of the randomly picked diary, 0 if none
				// Draws random diaries, at most 20 times, until the drawn diary has an image file. A cursor with
				// fewer than two rows ends the loop at once, whether or not that diary has an
				// image. In that case the file check below falls back to the stock picture.
				for(int tries = 0; tries < 20; tries++){	
					Cursor randomDiary = database.selectRandomDiary(child_id);
					// Reset on each try, so a draw that returns no row checks for Diaries/0.jpg.
					random_diary_id = 0;
					if (randomDiary != null ) {					
						if  (randomDiary.moveToFirst()) {	
							// Column 0 holds the id as text, which is parsed into a number.
							random_diary_id = Integer.parseInt(randomDiary.getString(0)); // get the diary id for the first record
							randomImagePath = sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" +random_diary_id +".jpg";	
							if(randomDiary.getCount() < 2){
								randomDiary.close();
								break;
							}
						}
					}
					randomDiary.close();
					if(utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Diaries/" +random_diary_id +".jpg")){		
						break;
					}
				}
							
				// The path is the last one drawn, so after 20 misses it points to a diary without
				// a file and ss1 is shown.
				if(utilities.isFileExist(randomImagePath)){	
					Bitmap bmp= BitmapFactory.decodeFile(randomImagePath);
					IV.setImageBitmap(bmp);		
				}else{
					IV.setImageResource(R.drawable.ss1);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
	        	Log.v("LOG",e.toString());
	        	IV.setImageResource(R.drawable.ss1);
			}catch(Exception e){
				e.printStackTrace();
	        	Log.v("LOG",e.toString());
			}
	    }	    
	    
}
