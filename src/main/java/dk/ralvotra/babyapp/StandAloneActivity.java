/*
 * Shows one item full-screen: a diary entry, its picture, a video, an article or a "more" article,
 * chosen by the "layout" string extra in onCreate. Content comes from files under the external
 * storage root plus the app folder and from DataBaseHelper queries; the database opens in onCreate
 * and closes in onDestroy. On diary screens a label holds the id of the entry on show. onSwipe,
 * reached from dispatchTouchEvent through SimpleGestureFilter, reads and updates that label, and
 * clickShowPicture reads it. Article screens build an intro web view plus a table of collapsible
 * subsections, and links inside them rebuild the same screen for another article. Several taps end
 * the activity, some after opening MainActivity on a matching tab.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StandAloneActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	Utilities utilities = new Utilities();
	/**
	 * Built with this activity at field initialisation, but queried only after openDataBase in
	 * onCreate; onDestroy closes it.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	/**
	 * Names the screen on show. onSwipe acts only while it is "diary", and clickShowPicture
	 * switches it to "image".
	 */
	String layout = "";
	private SimpleGestureFilter detector;
	/**
	 * Root of external storage; every content file path is built as this root, the app folder,
	 * then a subfolder.
	 */
	String sdcard = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    sdcard = Environment.getExternalStorageDirectory().getPath();
		
	    // Must run before any of the show methods below, since they all query the database.
	    database.openDataBase();
	    Bundle extras = getIntent().getExtras();
	    // Each branch compares against a distinct value, so at most one layout is set; an
	    // unmatched value sets no content view at all.
	    layout = extras.getString("layout");
	    
	    if(layout.compareTo("diary") == 0)
	    {
	        setContentView(R.layout.standalone_diary);
	        // Bundle.getInt yields 0 when the extra is absent, so a missing id shows diary entry
	        // 0.
	        Integer diary_id = extras.getInt("diary_id");
	        TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
			// The id is kept as label text because clickShowPicture and onSwipe parse it back to
			// learn which entry is currently on screen.
			lblDiaryId.setText(diary_id.toString());
			showDiary(diary_id);
			
	    }
	    if(layout.compareTo("image") == 0)
	    {
	        setContentView(R.layout.standalone_picture);
	        Integer diary_id = extras.getInt("diary_id");
	        showPicture(diary_id);
	    }
	    
	    if(layout.compareTo("video") == 0)
	    {
	    	setContentView(R.layout.video);
			
			String url = extras.getString("url");
			
		    VideoView videoview = (VideoView)this.findViewById(R.id.viewVideo);
		    MediaController mediaController = new MediaController(this);
		    mediaController.setAnchorView(videoview);
		    // The url extra is handed straight to the VideoView as a path.
		    videoview.setVideoPath(url);
		    videoview.setMediaController(mediaController);
		    videoview.requestFocus();
		    videoview.start();
		    // Ending playback closes the activity, so the video screen needs no exit control.
		    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

		           @Override
		           public void onCompletion(MediaPlayer mp) {
		              finish();
		           }

		        });
	    }
	    
	    if(layout.compareTo("article") == 0)
	    {
	        setContentView(R.layout.standalone_article);
	        Integer article_id = extras.getInt("article_id");
	        Integer category_id = extras.getInt("category_id");
	        TextView lblArticleId = (TextView)findViewById(R.id.lblArticleId);
	        lblArticleId.setText(article_id.toString());
	        // Passing subsection 0 means a subsection starts expanded only if its own id is 0.
	        showArticle(article_id,category_id,0);
	    }
	    if(layout.compareTo("morearticle") == 0)
	    {
	        setContentView(R.layout.standalone_morearticle);
	        Integer article_id = extras.getInt("article_id");
	        Integer category_id = extras.getInt("category_id");
	        TextView lblArticleId = (TextView)findViewById(R.id.lblArticleId);
	        lblArticleId.setText(article_id.toString());
	        showMoreArticle(article_id,category_id,0);
	    }
	    // Created last; dispatchTouchEvent forwards every touch to it, so touches are handled only
	    // after onCreate has run.
	    detector = new SimpleGestureFilter(this,this);
	}
	/**
	 * Looks up its views in the current content view, so it only works while standalone_diary is
	 * set; Utilities.populateDiary fills them for the given id.
	 */
	public void showDiary(Integer id)
	{
		TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
		ImageView imgDiary = (ImageView)findViewById(R.id.imgDiary);
		TextView lblSubTitle = (TextView)findViewById(R.id.lblSubTitle);
		TextView lblText = (TextView)findViewById(R.id.lblText);
		utilities.populateDiary(this,lblTitle,imgDiary,lblSubTitle,lblText,id);
	}
	public void clickShowPicture(View v)
	{
		TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
		// The label, not the intent extra, is read so the picture matches the entry reached by
		// swiping. For example, start at 12 and swipe to 15, and the picture for 15 opens.
		Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
        setContentView(R.layout.standalone_picture);
        // Leaving "diary" here makes onSwipe ignore swipes on the picture screen.
        layout = "image";
        showPicture(diary_id);
	}

	public void showPicture(Integer diary_id)
	{
        TextView lblDiaryIdIMG = (TextView)findViewById(R.id.lblDiaryIdIMG);
        lblDiaryIdIMG.setText(diary_id.toString());
        
        ImageView img = (ImageView)findViewById(R.id.imgDiary);

		Cursor diaryTbl = database.selectDiaryById(diary_id);
		// Column 3 of the diary row gives the child id used for the fallback picture below.
		Integer child_id = utilities.getLastIntegerRecordFromCursor(diaryTbl, 3);
		diaryTbl.close();
		
		// The diary's own picture wins. Otherwise the child's picture is used, and if neither file
		// exists the image view keeps whatever the layout gave it.
		if(utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Diaries/"+diary_id+".jpg") == true)
		{
			Bitmap bitmap = utilities.decodeFile(sdcard+"/"+Utilities.GetAppFolder()+"/Diaries/"+diary_id+".jpg",300);
			img.setImageBitmap(bitmap);
		}
		else if(utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Children/"+child_id+".jpg") == true)
		{
			Bitmap bitmap = utilities.decodeFile(sdcard+"/"+Utilities.GetAppFolder()+"/Children/"+child_id+".jpg",300);
			img.setImageBitmap(bitmap);
		}

	}
	public void exitImage(View v)
	{
        finish();
	}
	public void backToDiary(View v)
	{
        // Reads the id from the starting intent, not from the label, so the return goes to the
        // entry this activity was opened with.
        Integer diary_id = getIntent().getExtras().getInt("diary_id");
		Intent intent = new Intent();
		intent.setClass(StandAloneActivity.this, MainActivity.class);
		intent.putExtra("tab", "single_diary");
		intent.putExtra("diary_id", diary_id);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs before child views get the event, so swipes are seen even over views that consume
	 * touches; the event is then dispatched normally.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me){

		// Call onTouchEvent of SimpleGestureFilter class
		 this.detector.onTouchEvent(me);
		 return super.dispatchTouchEvent(me);
	}


	@Override
	public void onSwipe(int direction) {
	    // Diary navigation only; other layouts ignore swipes.
	    if(layout.equals("diary") == true)
	    {
			LinearLayout layDiary = (LinearLayout)findViewById(R.id.layDiary);
			TextView lblDiaryId = (TextView)findViewById(R.id.lblDiaryId);
			Integer diary_id = Integer.parseInt(lblDiaryId.getText().toString());
			SharedPreferences customSharedPreference = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			// The active child comes from shared preferences with "0" as default; the entry list
			// to step through is that child's diary ids.
			String active_child = customSharedPreference.getString("active_child", "0");
			Integer child_id = Integer.parseInt(active_child);
			Animation push_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
	        Animation push_right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);  
			Integer new_diary_id;
			Integer[] diary_ids = utilities.listDiaryIDs(this,child_id);
			// curr_index is the position of the shown entry in that list, and the cases below step
			// one place either side of it.
			Integer curr_index = utilities.getIndexFromIntegerArrayByValue(diary_ids, diary_id);
	
	    	// With ids [12, 15, 20] and 15 shown (index 1), direction 4 shows 12 and direction 3
	    	// shows 20. From 20, direction 3 finds index 3 out of range, gets null and shows the
	    	// toast. Other directions do nothing.
	    	switch (direction) {
	        case 4 : 
	        	// Previous entry, or none when already at the first one
	        	new_diary_id = (curr_index-1 >= 0 && curr_index-1 < diary_ids.length) ? diary_ids[curr_index-1] : null;
	        	if(new_diary_id != null)
        		{
	        		layDiary.startAnimation (push_right_out);
	        		showDiary(new_diary_id);
	        		// The label is updated after showing so the next swipe or picture tap starts
	        		// from the new entry.
	        		lblDiaryId.setText(new_diary_id.toString());
        		}
        		else
        		{
        			Toast.makeText(this, "No more entries.", Toast.LENGTH_SHORT).show();
        		}
	        	break;
	        case 3 : 
	        	// Next entry, or none when already at the last one
	        	new_diary_id = (curr_index+1 >= 0 && curr_index+1 < diary_ids.length) ? diary_ids[curr_index+1] : null;
	        	if(new_diary_id != null)
        		{
	        		layDiary.startAnimation (push_left_in);
	        		showDiary(new_diary_id);
	        		lblDiaryId.setText(new_diary_id.toString());
        		}
        		else
        		{
        			Toast.makeText(this, getString(R.string.noMoreEntries), Toast.LENGTH_SHORT).show();
        		}
	        	break;
	        default :
	        	break;
	
	    	}
		}
	}


	@Override
	public void onDoubleTap() {
	}
	/**
	 * Rebuilds the article screen: header image and title, intro HTML (file 0.html), then one
	 * collapsible row per further subsection, read from files 1.html, 2.html and so on in cursor
	 * order. Links clicked inside the subsections call this method again with category 0, so it
	 * must fully replace the earlier content.
	 */
	public void showArticle(Integer article_id, final Integer category_id, final Integer subsection_id)
	{
		Display display = getWindowManager().getDefaultDisplay();
		showArticleImage(article_id,category_id);
		LinearLayout layTabContent = (LinearLayout)findViewById(R.id.layTabContent);
		// Clearing first keeps a re-entry from a link from stacking a second article under the
		// first.
		layTabContent.removeAllViews();
		WebView webview_0 = new WebView(this);
		webview_0.setId(500);
		if(utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.html") == true)  
		{
			String html = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.html");
			// Rewrites every embed tag into a video tag with controls before the HTML reaches the
			// web view.
			html = html.replaceAll("</embed", "</video").replaceAll("<embed","<video controls=\"controls\"");
			String replaced_html = utilities.genderAware(html, "from_html", this);
			// The base URL is the article's folder, so relative image and media paths in the HTML
			// resolve to files beside it.
			webview_0.loadDataWithBaseURL("file:///sdcard/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/", replaced_html, "text/html", "UTF-8", null);
		}

		webview_0.setClickable(true);
		// Tapping the intro opens the article in MainActivity's articles tab with the same ids and
		// closes this screen.
		webview_0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StandAloneActivity.this, MainActivity.class);
				intent.putExtra("tab", "articles");
				intent.putExtra("article_id", article_id);
				intent.putExtra("category_id", category_id);
				startActivity(intent);
				finish();
			}
		});
		
		LinearLayout laySeparator = new LinearLayout(this); 
		laySeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, utilities.convertDpToPx(1, display)));
		laySeparator.setBackgroundColor(Color.rgb(221, 221, 221));
		layTabContent.addView(webview_0);
		layTabContent.addView(laySeparator);
		final TableLayout table = new TableLayout(this);
	 	table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The first subsection row pairs with the intro file 0.html, which is why the loop below
		// builds rows only from the second one on.
		Cursor subsections = database.selectSubSectionsByParent(article_id,0,0,"","");
		Integer file_number = 0;
		if (subsections != null  ) {
		    if  (subsections.moveToFirst()) {
		        do {
		        	// count is the number of collapsible rows. For 4 subsections it is 3, giving
		        	// rows built from 1.html to 3.html.
		        	Integer count = subsections.getCount()-1;
		        	Integer curr_subsection_id = subsections.getInt(0);
	        		String name = subsections.getString(2);
	        		// The first cursor row (file_number 0) adds nothing here, as webview_0 already
	        		// shows its file.
	        		if(file_number > 0)
	        		{
		        		final TableRow row = new TableRow(this);
		        		LinearLayout laySubCategory = new LinearLayout(this);
		        		laySubCategory.setOrientation(LinearLayout.VERTICAL);
		        		laySubCategory.setPadding(utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display));
		        		laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LinearLayout.LayoutParams.WRAP_CONTENT));
		        		TextView lblSubCategory = new TextView(this);
		        		lblSubCategory.setText(name);
		        		lblSubCategory.setTextSize(utilities.convertDpToPx(13, display));
		        		lblSubCategory.setTextColor(Color.BLACK);
		        		lblSubCategory.setTypeface(null, Typeface.BOLD);
		        		final LinearLayout layArrow = new LinearLayout(this);
		        		layArrow.setOrientation(LinearLayout.VERTICAL);
		        		layArrow.setPadding(0, utilities.convertDpToPx(10, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
		        		// Arrow containers get ids 101 to count+100 and hidden rows get ids 1 to
		        		// count (set below). The click handler finds them by these numbers inside
		        		// the table.
		        		layArrow.setId(file_number+100);
		        		ImageView imgArrow = new ImageView(this);
		        		imgArrow.setImageResource(R.drawable.form_arrow_down);
		        		imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
		        		TableRow separator = new TableRow(this);
		        		separator.setBackgroundColor(Color.rgb(221, 221, 221));
		        		TextView lblDummy = new TextView(this);
		        		lblDummy.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, utilities.convertDpToPx(2, display)));
		        		final TableRow row_hidden = new TableRow(this);
		        		// Ids are compared as strings. The row starts visible only when it is the
		        		// requested subsection, and with subsection_id 0 only a subsection whose
		        		// id is 0 starts open.
		        		if(curr_subsection_id.toString().compareTo(subsection_id.toString()) != 0)
		        		{
		        			row_hidden.setVisibility(View.GONE);
		        		}
		        		row_hidden.setId(file_number);
		        		final WebView webview_1 = new WebView(this);
		        		webview_1.getSettings().setJavaScriptEnabled(true);
		        		// JavaScript is enabled for the heading-hiding script, while file URLs in
		        		// these pages are kept from reading other files or other origins.
		        		webview_1.getSettings().setAllowFileAccessFromFileURLs(false);
		        		webview_1.getSettings().setAllowUniversalAccessFromFileURLs(false);
		        		webview_1.setWebViewClient(new WebViewClient() 
		        	    {	

		        	        @Override
		        	        public void onPageFinished(WebView view, String url) 
		        	        {  
		        	            // Hide the first H1 heading
		        	        	webview_1.loadUrl("javascript:(function() { document.getElementsByTagName('h1')[0].style.display = 'none'; })()");
		        	        }
		        	        

		        			
		        	        // Check for own links
		        	        @Override
		        		    public boolean shouldOverrideUrlLoading( WebView view, String url ) {

		        	    		// The last path segment is either "<articleId>" or
		        	    		// "<articleId>:<URL-encoded subsection name>". For example,
		        	    		// ".../17:Part%20two" opens article 17 with the "Part two" section
		        	    		// expanded. Any other link is opened by the OS.
		        	    		String[] url_parts = url.split("/");
		        	    		String article_id = url_parts[url_parts.length-1];
		        	        	if(article_id.matches("\\d+:.+") == true)
		        	        	{
		        	    			String[] ids = article_id.split(":");
		        	    			Integer art_id = Integer.parseInt(ids[0]);
		        	    			String subsection_name = ids[1];
		        	    			
		        	    			String decoded_subsection_name = "";
		        					try {
		        						decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8" );
		        					} catch (UnsupportedEncodingException e) {}
		        	    			
		        	    			Cursor subsection = database.selectSubSectionByName(decoded_subsection_name);
		        	    			Integer subsection_id = 0;
		        	    			if (subsection.moveToFirst()) {
		        	    				subsection_id = utilities.getLastIntegerRecordFromCursor(subsection,0);
		        	    			}
		        	    			subsection.close();        	    			
		        	    			showArticle(art_id,0,subsection_id);
		        	        	}
		        	        	else
		        	        	{
		        	        		try {
		        	    				Integer art_id = Integer.parseInt(article_id);
		        	        			showArticle(art_id,0,0);
		        	        		} catch (NumberFormatException e) {
		        	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        	        		}
		        	        	}
			    				// Every link is consumed here. The web view never navigates by
			    				// itself; instead the whole screen is rebuilt for the linked
			    				// article with category 0, or the OS opens any other link.
			    				return true;
		        		    }
		        	    });
		        		// Files are numbered by cursor position, not by subsection id, so the
		        		// order of selectSubSectionsByParent decides which file goes under which
		        		// title.
		        		String html = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/"+file_number+".html");
		        		html = html.replaceAll("</embed", "</video").replaceAll("<embed","<video controls=\"controls\"");
		        		String replaced_html = utilities.genderAware(html, "from_html", this);
		        		webview_1.loadDataWithBaseURL("file:///sdcard/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/", replaced_html, "text/html", "UTF-8", null);

		        		laySubCategory.addView(lblSubCategory);
		        		layArrow.addView(imgArrow);
		        		row.addView(laySubCategory);
		        		row.addView(layArrow);
		        		row_hidden.addView(webview_1);
		        		separator.addView(lblDummy);
		        		table.addView(row);
		        		table.addView(separator);
		        		table.addView(row_hidden);
		        		
		        		row.setOnClickListener(new View.OnClickListener() {
		        			
		        			@Override
		        			public void onClick(View v) {
		        				// Accordion behaviour: it collapses every row 1..count and shows
		        				// every arrow 101..count+100, then hides this row's arrow. With
		        				// count 3, tapping the second title hides rows 1, 2 and 3, shows
		        				// arrows 101 to 103, then hides 102.
		        				for(int i = 1;i<=count;i++)
		        				{
		        					TableRow curr_row = (TableRow)table.findViewById(i);
		        					curr_row.setVisibility(View.GONE);
		        				}
			        			for(int i = 101;i<=count+100;i++)
		        				{
		        					LinearLayout curr_arrow = (LinearLayout)table.findViewById(i);
		        					curr_arrow.setVisibility(View.VISIBLE);
		        				}
		        				layArrow.setVisibility(View.INVISIBLE);
		        			
		        				// No line in this handler sets row_hidden VISIBLE; revealing it is
		        				// left to the ScaleAnimToShow started on it.
		        				row_hidden.startAnimation(new ScaleAnimToShow(1.0f, 1.0f,1.0f, 0.0f, 500, row_hidden, true)); 
		        			}
		        		});
		        		webview_1.setClickable(true);
		        		// As with the intro, tapping the subsection body hands off to
		        		// MainActivity's articles tab and closes this screen.
		        		webview_1.setOnClickListener(new View.OnClickListener() {
		        			
		        			@Override
		        			public void onClick(View v) {
		        				Intent intent = new Intent();
		        				intent.setClass(StandAloneActivity.this, MainActivity.class);
		        				intent.putExtra("tab", "articles");
		        				intent.putExtra("article_id", article_id);
		        				intent.putExtra("category_id", category_id);
		        				startActivity(intent);
		        				finish();
		        			}
		        		});
	        		}
	        		// Counts every cursor row, including the skipped first one, so the file number
	        		// stays equal to the cursor position.
	        		file_number += 1;
	        	} while (subsections.moveToNext());
		    }
		}
	    subsections.close();
	    layTabContent.addView(table);
	}


	/**
	 * Same build as showArticle, but it reads the MoreArticles folder and uses
	 * selectMoreSubSectionsByParent. Here, taps on the intro, the subsection bodies and the image
	 * only close the activity instead of opening MainActivity.
	 */
	public void showMoreArticle(Integer article_id, final Integer category_id, Integer subsection_id)
	{
		Display display = getWindowManager().getDefaultDisplay();
		showMoreArticleImage(article_id,category_id);
		LinearLayout layTabContent = (LinearLayout)findViewById(R.id.layTabContent);
		layTabContent.removeAllViews();
		WebView webview_0 = new WebView(this);
		webview_0.setId(500);
		if(utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/MoreArticles/"+article_id+"/0.html") == true)  
		{
			String html = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/MoreArticles/"+article_id+"/0.html");
			html = html.replaceAll("</embed", "</video").replaceAll("<embed","<video controls=\"controls\"");
			String replaced_html = utilities.genderAware(html, "from_html", this);
			webview_0.loadDataWithBaseURL("file:///sdcard/"+Utilities.GetAppFolder()+"/MoreArticles/"+article_id+"/", replaced_html, "text/html", "UTF-8", null);
		}

		webview_0.setClickable(true);
		webview_0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the screen instead of opening MainActivity.
				finish();
			}
		});
		
		LinearLayout laySeparator = new LinearLayout(this); 
		laySeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, utilities.convertDpToPx(1, display)));
		laySeparator.setBackgroundColor(Color.rgb(221, 221, 221));
		layTabContent.addView(webview_0);
		layTabContent.addView(laySeparator);
		final TableLayout table = new TableLayout(this);
	 	table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Only the parent id is passed here, unlike the filtered query in showArticle.
		Cursor subsections = database.selectMoreSubSectionsByParent(article_id);
		Integer file_number = 0;
		if (subsections != null  ) {
		    if  (subsections.moveToFirst()) {
		        do {
		        	Integer count = subsections.getCount()-1;
		        	Integer curr_subsection_id = subsections.getInt(0);
	        		String name = subsections.getString(2);
	        		if(file_number > 0)
	        		{
		        		final TableRow row = new TableRow(this);
		        		LinearLayout laySubCategory = new LinearLayout(this);
		        		laySubCategory.setOrientation(LinearLayout.VERTICAL);
		        		laySubCategory.setPadding(utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display),utilities.convertDpToPx(10, display));
		        		laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LinearLayout.LayoutParams.WRAP_CONTENT));
		        		TextView lblSubCategory = new TextView(this);
		        		lblSubCategory.setText(name);
		        		lblSubCategory.setTextSize(utilities.convertDpToPx(13, display));
		        		lblSubCategory.setTextColor(Color.BLACK);
		        		lblSubCategory.setTypeface(null, Typeface.BOLD);
		        		final LinearLayout layArrow = new LinearLayout(this);
		        		layArrow.setOrientation(LinearLayout.VERTICAL);
		        		layArrow.setPadding(0, utilities.convertDpToPx(10, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
		        		layArrow.setId(file_number+100);
		        		ImageView imgArrow = new ImageView(this);
		        		imgArrow.setImageResource(R.drawable.form_arrow_down);
		        		imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
		        		TableRow separator = new TableRow(this);
		        		separator.setBackgroundColor(Color.rgb(221, 221, 221));
		        		TextView lblDummy = new TextView(this);
		        		lblDummy.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, utilities.convertDpToPx(2, display)));
		        		final TableRow row_hidden = new TableRow(this);
		        		if(curr_subsection_id.toString().compareTo(subsection_id.toString()) != 0)
		        		{
		        			row_hidden.setVisibility(View.GONE);
		        		}
		        		row_hidden.setId(file_number);
		        		final WebView webview_1 = new WebView(this);
		        		webview_1.getSettings().setJavaScriptEnabled(true);
		        		webview_1.getSettings().setAllowFileAccessFromFileURLs(false);
		        		webview_1.getSettings().setAllowUniversalAccessFromFileURLs(false);
		        		webview_1.setWebViewClient(new WebViewClient() 
		        	    {	

		        	        @Override
		        	        public void onPageFinished(WebView view, String url) 
		        	        {  
		        	            // Hide the first H1 heading
		        	        	webview_1.loadUrl("javascript:(function() { document.getElementsByTagName('h1')[0].style.display = 'none'; })()");
		        	        }
		        	        

		        			
		        	        // Check for own links
		        	        @Override
		        		    public boolean shouldOverrideUrlLoading( WebView view, String url ) {

		        	    		// Same link parsing as in showArticle, but matches reopen this
		        	    		// screen through showMoreArticle with category 0. The subsection
		        	    		// name is still looked up with selectSubSectionByName.
		        	    		String[] url_parts = url.split("/");
		        	    		String article_id = url_parts[url_parts.length-1];
		        	        	if(article_id.matches("\\d+:.+") == true)
		        	        	{
		        	    			String[] ids = article_id.split(":");
		        	    			Integer art_id = Integer.parseInt(ids[0]);
		        	    			String subsection_name = ids[1];
		        	    			
		        	    			String decoded_subsection_name = "";
		        					try {
		        						decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8" );
		        					} catch (UnsupportedEncodingException e) {}
		        	    			
		        	    			Cursor subsection = database.selectSubSectionByName(decoded_subsection_name);
		        	    			Integer subsection_id = 0;
		        	    			if (subsection.moveToFirst()) {
		        	    				subsection_id = utilities.getLastIntegerRecordFromCursor(subsection,0);
		        	    			}
		        	    			subsection.close();        	    			
		        	    			showMoreArticle(art_id,0,subsection_id);
		        	        	}
		        	        	else
		        	        	{
		        	        		try {
		        	    				Integer art_id = Integer.parseInt(article_id);
		        	        			showMoreArticle(art_id,0,0);
		        	        		} catch (NumberFormatException e) {
		        	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        	        		}
		        	        	}
			    				return true;
		        		    }
		        	    });
		        		String html = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/MoreArticles/"+article_id+"/"+file_number+".html");
		        		html = html.replaceAll("</embed", "</video").replaceAll("<embed","<video controls=\"controls\"");
		        		String replaced_html = utilities.genderAware(html, "from_html", this);
		        		webview_1.loadDataWithBaseURL("file:///sdcard/"+Utilities.GetAppFolder()+"/MoreArticles/"+article_id+"/", replaced_html, "text/html", "UTF-8", null);

		        		laySubCategory.addView(lblSubCategory);
		        		layArrow.addView(imgArrow);
		        		row.addView(laySubCategory);
		        		row.addView(layArrow);
		        		row_hidden.addView(webview_1);
		        		separator.addView(lblDummy);
		        		table.addView(row);
		        		table.addView(separator);
		        		table.addView(row_hidden);
		        		
		        		row.setOnClickListener(new View.OnClickListener() {
		        			
		        			@Override
		        			public void onClick(View v) {
		        				for(int i = 1;i<=count;i++)
		        				{
		        					TableRow curr_row = (TableRow)table.findViewById(i);
		        					curr_row.setVisibility(View.GONE);
		        				}
			        			for(int i = 101;i<=count+100;i++)
		        				{
		        					LinearLayout curr_arrow = (LinearLayout)table.findViewById(i);
		        					curr_arrow.setVisibility(View.VISIBLE);
		        				}
		        				layArrow.setVisibility(View.INVISIBLE);
		        			
		        				row_hidden.startAnimation(new ScaleAnimToShow(1.0f, 1.0f,1.0f, 0.0f, 500, row_hidden, true)); 
		        			}
		        		});
		        		webview_1.setClickable(true);
		        		webview_1.setOnClickListener(new View.OnClickListener() {
		        			
		        			@Override
		        			public void onClick(View v) {
		        				// A body tap closes the screen, matching the intro and image taps
		        				// on this layout.
		        				finish();
		        			}
		        		});
	        		}
	        		file_number += 1;
	        	} while (subsections.moveToNext());
		    }
		}
	    subsections.close();
	    layTabContent.addView(table);
	}


	/**
	 * Header for the "more" screen: the picture is read from MoreArticles as article<id>.jpg with
	 * no title lookup, and tapping it closes the activity.
	 */
	public void showMoreArticleImage(Integer article_id, final Integer category_id)
    {
		ImageView imgSlideShow = (ImageView)findViewById(R.id.imgJustImage);


		Bitmap bitmap = utilities.decodeFile(sdcard+"/"+Utilities.GetAppFolder()+"/MoreArticles/article"+article_id+".jpg",300);
		imgSlideShow.setImageBitmap(bitmap);
		
		imgSlideShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
    /**
     * Header for the article screen: the picture comes from Articles as article<id>.jpg and the
     * title comes from the article row. Tapping the picture opens MainActivity's articles tab for
     * the same ids.
     */
    public void showArticleImage(Integer article_id, final Integer category_id)
    {
		ImageView imgSlideShow = (ImageView)findViewById(R.id.imgJustImage);
		TextView lblSlideShowMain = (TextView)findViewById(R.id.lblJustImageMain);
		TextView lblSlideShowSub = (TextView)findViewById(R.id.lblJustImageSub);
		Integer ageFrom = 0;
		Integer ageTo = 0;
		String dateFrom = "";
		String dateTo = "";

		Bitmap bitmap = utilities.decodeFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/article"+article_id+".jpg",300);
		imgSlideShow.setImageBitmap(bitmap);
		// Zero ages and empty dates are passed as the filter values alongside the id.
		Cursor article = database.selectArticleById(article_id,ageFrom,ageTo,dateFrom,dateTo);
		if (article != null  ) {
		    if  (article.moveToFirst()) {
		        do {
	        		// Column 4 is written as the main title on every row, so with several rows the
	        		// last one's value stays; the sub label is always cleared.
	        		String name = article.getString(4);
	        		lblSlideShowMain.setText(name);
	        		lblSlideShowSub.setText("");
	        	} while (article.moveToNext());
		    }
		}
	    article.close();
		
		imgSlideShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StandAloneActivity.this, MainActivity.class);
				intent.putExtra("tab", "articles");
				intent.putExtra("article_id", article_id);
				intent.putExtra("category_id", category_id);
				startActivity(intent);
				finish();
			}
		});

	}

   /**
    * Closes the database opened in onCreate, then asks the runtime for a garbage collection, which
    * the JVM may ignore.
    */
   @Override
   protected void onDestroy() {
	    super.onDestroy();
		if (database != null) 
		{
			database.close();
		}
       System.gc();
   }

}
