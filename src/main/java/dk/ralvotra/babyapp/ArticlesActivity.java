package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the SimpleGestureListener callbacks onSwipe and onDoubleTap; the filter built at the
 * end of onCreate receives every touch through dispatchTouchEvent.
 */
public class ArticlesActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	Utilities utilities = new Utilities();
	/**
	 * Created during field initialization with this activity as its context. onCreate opens it
	 * before any query and onDestroy closes it, so every query method below assumes onCreate has
	 * already run.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	Context mainContext = this;
	/**
	 * Number of articles matching the child's age, set by checkNumberArticles and refreshed by
	 * populateRandomArticle. showSlide and onSwipe compare it with showed_articles.
	 */
	Integer number_of_articles_in_slideshow = 0;
	/**
	 * Number of subsections matching the child's age. It decides whether diary slots and panels 4
	 * to 6 use subsections or fall back to articles, and populateRandomSubSection stops picking
	 * subsections once populated_subsections reaches it.
	 */
	Integer number_of_subsections_in_slideshow = 0;
	String sdcard = "";
	/**
	 * One-based position in randomizedSliderItemsListOrder of the next item to fill.
	 * populateDefaultSlide sets it to 2, and each successful diary, subsection or article fill
	 * moves it forward one step, up to 6.
	 */
	Integer populate_next_slide = 1;
	/**
	 * Set to 0 on a switch to landscape and to 1 on a switch to portrait, but only while an
	 * article is open (in_article is 1).
	 */
	Integer show_bars = 1;
	/**
	 * Becomes 1 once showArticleImage replaces the slideshow with a single article image. From
	 * then on, the timer and swipes neither animate nor switch panels, although they still update
	 * the slide label.
	 */
	Integer hide_slide = 0;
	/**
	 * Counts subsections placed into panels; populateRandomSubSection switches to articles once
	 * this reaches number_of_subsections_in_slideshow.
	 */
	Integer populated_subsections = 0;
	Integer populated_articles = 0;
	/**
	 * Counts how often panels 4 to 5 took the subsection branch in showSlide or onSwipe; slide 6
	 * resets it to 0 so each round starts again.
	 */
	Integer showed_subsections = 0;
	Integer showed_articles = 0;
	/**
	 * Incremented once per tile by each call to populateCategoriesTopLevelList and never reset
	 * here. Tiles and masks take ids 5000 and 9000 plus this value, and onConfigurationChanged
	 * loops over the same range.
	 */
	Integer count_top_level_categories = 0;
	/**
	 * Kept so that a rebuild of the category grid can remove the previous layout listener before
	 * adding a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener categoriesLayoutListener;
	/**
	 * 1 lets onSwipe change slides; showArticle sets it to 0 so swipes inside an article leave the
	 * header alone.
	 */
	Integer swipe_slide = 1;
	/**
	 * 0 while the panels hold home content (child, diaries, subsections, articles). 1 after
	 * populateArticlesAndCategoriesSecondLevelList, when the panels hold a category's articles and
	 * showArticleFromCategory is used instead.
	 */
	Integer slide_in_category = 0;
	/**
	 * Set to 1 by showArticle; onConfigurationChanged only changes show_bars while this is 1.
	 */
	Integer in_article = 0;
	/**
	 * True after the user taps a subsection row open. The back button then collapses that row
	 * instead of leaving the article, and sets this back to false.
	 */
	boolean userExpandedSubsectionManually = false;
	
	/**
	 * Receives every touch from dispatchTouchEvent; it is created at the end of onCreate.
	 */
	private SimpleGestureFilter detector;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clears the remembered article so onConfigurationChanged does nothing until showArticle
        // stores one; a_id of -1 is the marker it checks.
        f_s = -1;
        s_id = -1;
        c_id = -1;
		a_id = -1;
		reloadArticleUserExpandedSubsectionManually = false;
		userExpandedSubsectionManually = false;
        
		// Root of external storage; image, photo and HTML paths below are built as this root, then
		// the app folder, then a subfolder such as Children, Diaries or Articles.
		sdcard = Environment.getExternalStorageDirectory().getPath();
		
		// Must run before any query below, because checkNumber*, loadReminders and the populate
		// methods all read from this helper.
		database.openDataBase();
		
		setContentView(R.layout.articles);
		
		Display display = getWindowManager().getDefaultDisplay();
				
		FrameLayout layJustImage = (FrameLayout)findViewById(R.id.layJustImage);
		// The single-image header and the six slide panels are resized to the display the same
		// way, so switching between them keeps the header height.
		utilities.resizeTopPicDependsOnScreen(layJustImage, display);
		
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		utilities.resizeTopPicDependsOnScreen(laySlideShow1, display);
		
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		utilities.resizeTopPicDependsOnScreen(laySlideShow2, display);
		
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		utilities.resizeTopPicDependsOnScreen(laySlideShow3, display);
		
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		utilities.resizeTopPicDependsOnScreen(laySlideShow4, display);
		
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		utilities.resizeTopPicDependsOnScreen(laySlideShow5, display);
		
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		utilities.resizeTopPicDependsOnScreen(laySlideShow6, display);
		
		//slideshow
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is missing, so a call without category_id queries
		// category 0.
		Integer category_id = extras.getInt("category_id");
		// Callers are expected to pass category_name. An empty string selects the home slideshow,
		// any other value the category slideshow, and the same value is read again in
		// configureArticles.
		String category_name = extras.getString("category_name");
		if (extras.containsKey("article_id"))
		{
			// Remembered so listSubCategories can expand the subcategory holding this article and
			// the back button can send it back; -1 means no article to highlight.
			openArticleId  = extras.getInt("article_id");
		}
		else
		{
			openArticleId = -1;
		}
				
		// An empty category name means the home screen: the panels get the child slide, diaries,
		// subsections and articles, and configureArticles will build the category grid or an
		// article.
		if (category_name.compareTo("") == 0)
		{
		
			// Panel numbers 1 to 6. After the shuffle, entry k-1 is the panel that receives the
			// k-th filled item, while showSlide always cycles panels 1 to 6 in order, so content
			// appears in random order. Example: after shuffling to [4, 1, 6, 2, 5, 3], the child
			// slide fills panel 4 and the first diary fills panel 1.
			randomizedSliderItemsListOrder = new ArrayList<Integer>();
			randomizedSliderItemsListOrder.add(0, 1);
			randomizedSliderItemsListOrder.add(1, 2);
			randomizedSliderItemsListOrder.add(2, 3);
			randomizedSliderItemsListOrder.add(3, 4);
			randomizedSliderItemsListOrder.add(4, 5);
			randomizedSliderItemsListOrder.add(5, 6);
			
			Collections.shuffle(randomizedSliderItemsListOrder);
				
			// Both counts must exist before the populate calls, because populateRandomDiary and
			// populateRandomSubSection branch on them.
			checkNumberSubsections();
			checkNumberArticles();
			
			// Reminders do not depend on the slideshow and start their own 15 second rotation.
			loadReminders();
			// Order matters. populateDefaultSlide sets populate_next_slide to 2, the two diary
			// calls fill the next slots, and the three subsection calls fill the rest, falling
			// back to articles once subsections run out.
			populateDefaultSlide();
			// Panel 1 is made visible immediately; the timer started below moves on to panel 2.
			showDefaultSlide();
			populateRandomDiary(2);
			populateRandomDiary(3);
			populateRandomSubSection();
			populateRandomSubSection();
			populateRandomSubSection();
		}
		else
		{
			// Category mode fills panels 1 to 6 in fixed order with the category's articles and
			// shows panel 1 at once.
			populateArticleFromCategory(category_id);
			showArticleFromCategory(1);
		}
		// Builds the content area from the same intent extras; for a non-empty category name this
		// also sets slide_in_category to 1.
		configureArticles();
		// Starts the timer chain at slide 2, because slide 1 is already on screen; the first
		// change happens 15 seconds later.
		showSlide(2);
		
        detector = new SimpleGestureFilter(this,this);
    }
    
	
	/**
	 * Arguments of the last showArticle call (from_search, subsection, category and article), kept
	 * so onConfigurationChanged can rebuild the same article; a_id stays -1 until an article is
	 * shown.
	 */
	private int f_s = -1;
	private int s_id = -1;
	private int c_id = -1;
	private int a_id = -1;
	/**
	 * Set by onConfigurationChanged just before it calls showArticle again, so a row the user had
	 * opened keeps userExpandedSubsectionManually true across the rebuild.
	 */
	private boolean reloadArticleUserExpandedSubsectionManually;
    @Override
    public void onResume()
    {
      super.onResume();        
    
      // expanded_subsection is non-zero only after showArticle opened a specific subsection row.
      // The thread waits 2.2 seconds so that the WebViews have loaded and been laid out before
      // their heights are read.
      if (expanded_subsection != 0) {
	      new Thread() {
	           public void run() {
	                try{Thread.sleep(2200);}catch(Exception e){}
	                runOnUiThread(new Runnable() {
	                     public void run()
	                     {
    				    	try
    				    	{
	           					ScrollView scrMain = (ScrollView)findViewById(R.id.scrMain);
	           					
	           					ImageView imgSlideShow = (ImageView)findViewById(R.id.imgJustImage);
	       				
	           					int top = 0;
	           					int height = 0;
	           					int imgHeight = 0;
	           					try { 
		    		    			// View 10000 is the header row of the preselected subsection,
		    		    			// 500 is the article body WebView, and imgJustImage is the
		    		    			// header image. Each lookup has its own try, so a missing view
		    		    			// only leaves its term at 0.
		    		    			top = findViewById(10000).getTop();
		    		    		} catch (Exception e) {}
	           					
	           					try { 
		    		    			height = findViewById(500).getHeight();
		    		    		} catch (Exception e) {}

	           					try { 
		    		    			imgHeight = imgSlideShow.getHeight();
		    		    		} catch (Exception e) {}
		    		    		
	           					// Scrolls to row top plus body height plus image height. Example:
	           					// a row top of 120, a body of 800 and an image of 300 give a
	           					// scroll target of 1220.
	           					scrMain.smoothScrollTo(0, top + height + imgHeight);
    				    	} catch (Exception e)
    				    	{
    				    		e.printStackTrace();
    				    	}
	                     }
	                });
	           }
	      }.start();
      }  
    }
    
	//slideshow stuff
	public void showSlide(final Integer slide_number)
    {
		// Each call starts one thread that sleeps 15 seconds, shows panel slide_number on the UI
		// thread, and then calls showSlide for the following slide from that same background
		// thread. The chain therefore cycles 2, 3, 4, 5, 6, 1, 2 and so on, with one live thread
		// at a time.
		final Integer next_slide = slide_number + 1;

		final TextView lblCurrSlide = (TextView) findViewById(R.id.lblCurrSlide);

		Thread thread_slide =  new Thread() {
       		public void run() {
   	   		    try{Thread.sleep(15000);}catch(Exception e){}
   	   		    // Ends the chain once onDestroy has run, so no thread touches views of a destroyed
   	   		    // activity.
   	   		    if (destroyed) return;
   	   		    runOnUiThread(new Runnable() {
       		    	public void run()
       		    	{
       		    		
	       		   		// One animation object is shared by all six panels; while hide_slide is 1
	       		   		// no panel animates.
	       		   		if (hide_slide == 0)
	       		   		{
	       		   			FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
	       		   			FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
	       		   			FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
	       		   			FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
	       		   			FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
	       		   			FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
	       		       	
	       		   			Animation push_left_in = AnimationUtils.loadAnimation(ArticlesActivity.this, R.anim.push_left_in);
	       		        	       			
	       		   			laySlideShow1.startAnimation(push_left_in);
	       		   			laySlideShow2.startAnimation(push_left_in);
	       		   			laySlideShow3.startAnimation(push_left_in);
	       		   			laySlideShow4.startAnimation(push_left_in);
	       		   			laySlideShow5.startAnimation(push_left_in);
	       		   			laySlideShow6.startAnimation(push_left_in);
	       		   		}
	       		   		
	       		   		// Panel 1 holds the child slide on the home screen and the category's
	       		   		// first article in category mode; in both cases the method only toggles
	       		   		// visibility, because the content was filled in onCreate.
	       		   		if (slide_number == 1) 
	       		   		{
	       		   			if (slide_in_category == 0)
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showDefaultSlide();
		       		   			}
	       		   			}
	       		   			else
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showArticleFromCategory(1);
		       		   			}
	       		   			}
	       		   			// The label holds the slide now on screen; onSwipe parses it to know
	       		   			// where to move from.
	       		   			lblCurrSlide.setText("1");
	       		   		}
	       		   		if (slide_number == 2) 
	       		   		{
	       		   			if (slide_in_category == 0)
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showRandomDiary(2);
		       		   			}
	       		   			}
	       		   			else
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showArticleFromCategory(2);
		       		   			}
	       		   			}
	       		   			lblCurrSlide.setText("2");
	       		   		}
	       		   		if (slide_number == 3) 
	       		   		{
	       		   			if (slide_in_category == 0)
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showRandomDiary(3);
		       		   			}
	       		   			}
	       		   			else
	       		   			{
		       		   			if (hide_slide == 0)
		       		   			{
		       		   				showArticleFromCategory(3);
		       		   			}
	       		   			}
	       		   			lblCurrSlide.setText("3");
	       		   		}
	       		   		if (slide_number == 4) 
	       		   		{
	       		   			// For panels 4 to 6 the choice is between the subsection and article
	       		   			// counters. Both show methods only make the numbered panel visible, so
	       		   			// the branch decides which counter advances. Example: with 0
	       		   			// subsections and showed_subsections at 0, 0 >= 0 holds and the
	       		   			// subsection branch runs.
	       		   			if (number_of_subsections_in_slideshow >= showed_subsections)
	       		   			{
	       		   				if (slide_in_category == 0)
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showRandomSubSection(4);
			       		   			}
	       		   				}
	       		   				else
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showArticleFromCategory(4);
			       		   			}
	       		   				}
	       		   				showed_subsections++;
	       		   			}
	       		   			else
	       		   			{
	       		   				if (number_of_articles_in_slideshow >= showed_articles)
	       		   				{
	       		   					if (slide_in_category == 0)
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showRandomArticle(4);
				       		   			}
	       		   					}
	       		   					else
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showArticleFromCategory(4);
				       		   			}
	       		   					}
	       		   					showed_articles++;
	       		   				}
	       		   			}
	       		   			lblCurrSlide.setText("4");
	       		   		}
	       		   		if (slide_number == 5) 
	       		   		{
	       		   			if (number_of_subsections_in_slideshow >= showed_subsections)
	       		   			{
	       		   				if (slide_in_category == 0)
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showRandomSubSection(5);
			       		   			}
	       		   				}
	       		   				else
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showArticleFromCategory(5);
			       		   			}
	       		   				}
	       		   				showed_subsections++;
	       		   			}
	       		   			else
	       		   			{
	       		   				if (number_of_articles_in_slideshow >= showed_articles)
	       		   				{
	       		   					if (slide_in_category == 0)
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showRandomArticle(5);
				       		   			}
	       		   					}
	       		   					else
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showArticleFromCategory(5);
				       		   			}
	       		   					}
	       		   					showed_articles++;
	       		   				}
	       		   			}
	       		   			lblCurrSlide.setText("5");
	       		   		}
	       		   		if (slide_number == 6) 
	       		   		{
	       		   			if (number_of_subsections_in_slideshow >= showed_subsections)
	       		   			{
	       		   				if (slide_in_category == 0)
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showRandomSubSection(6);
			       		   			}
	       		   				}
	       		   				else
	       		   				{
			       		   			if (hide_slide == 0)
			       		   			{
			       		   				showArticleFromCategory(6);
			       		   			}
	       		   				}
	       		   				// Slide 6 ends a round, so the subsection counter starts again
	       		   				// from 0 for the next pass through panels 4 and 5.
	       		   				showed_subsections = 0;
	       		   			}
	       		   			else
	       		   			{
	       		   				if (number_of_articles_in_slideshow >= showed_articles)
	       		   				{
	       		   					if (slide_in_category == 0)
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showRandomArticle(6);
				       		   			}
	       		   					}
	       		   					else
	       		   					{
				       		   			if (hide_slide == 0)
				       		   			{
				       		   				showArticleFromCategory(6);
				       		   			}
	       		   					}
	       		   					// This branch also resets showed_subsections rather than
	       		   					// showed_articles.
	       		   					showed_subsections = 0;
	       		   				}
	       		   			}
	       		   			lblCurrSlide.setText("6");
	       		   		}
       		    	}
   	   		    });
  	             
   	   		    // Runs on the background thread right after posting the UI work, so the next 15
   	   		    // second wait starts immediately; slide 6 wraps to 1.
   	   		    if (slide_number == 6)
   	   		    {
  	             	showSlide(1);
   	   		    }
   	   		    else
   	   		    {
   	   		    	showSlide(next_slide);
   	   		    }
   	  		}
		};
		thread_slide.start();
     }
	
	/**
	 * Subsection id that showArticle found and expanded from its subsection_id argument; a
	 * non-zero value makes onResume scroll to that row.
	 */
	Integer expanded_subsection = 0;
	/**
	 * Fills the panel chosen by shuffle slot 0 with the active child's photo and name, which opens
	 * that child's form when tapped. With no active child, it fills the panel with default artwork
	 * that opens the new-child form. Either way it leaves populate_next_slide at 2, so it must run
	 * before the diary and subsection fills. It also relies on randomizedSliderItemsListOrder,
	 * which only onCreate's home path creates.
	 */
	public void populateDefaultSlide()
	{
		TextView lblCurrSlide = (TextView) findViewById(R.id.lblCurrSlide);
		
		lblCurrSlide.setText("1");
		
        ImageView imgSlideShow = null;
        TextView lblSlideShowMain = null;
        TextView lblSlideShowSub = null;
		
        // Panel number 1 to 6 from the shuffle; the six-way branch below picks the image and both
        // labels of that panel.
        int currentSlidePosition = randomizedSliderItemsListOrder.get(0);
        
		if (currentSlidePosition == 1)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow1);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain1);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub1);
		}
		else if (currentSlidePosition == 2)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow2);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain2);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub2);
		}
		else if (currentSlidePosition == 3)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow3);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain3);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub3);
		}
		else if (currentSlidePosition == 4)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow4);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain4);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub4);
		}
		else if (currentSlidePosition == 5)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow5);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain5);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub5);
		}
		else if (currentSlidePosition == 6)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow6);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain6);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub6);
		}
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		// The active child is stored as a string preference; "0", the default, means no child has
		// been chosen.
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
	
		if (child_id != 0)
		{
			// The photo is read from Children/<id>.jpg under the app folder; without that file the
			// built-in baby image is used.
			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + active_child + ".jpg"))
			{
				Bitmap bitmap;
				bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Children/" + active_child + ".jpg", 200);
				imgSlideShow.setImageBitmap(bitmap);
			}
			else
			{
				imgSlideShow.setImageResource(R.drawable.default_baby_img);
			}
			String name = "";
			Cursor child = database.selectChildById(child_id);
			if (child != null) 
			{
				if (child.moveToFirst()) 
				{
			       	do 
			       	{
			        	// Column 3 holds the child's name; the loop leaves the last row's name,
			        	// which the click listener then passes on.
			        	name = child.getString(3);
			        	lblSlideShowMain.setText(name);
			        	lblSlideShowSub.setText("");
					}
					while (child.moveToNext());
				}
			}
			child.close();
			// Copied into a final local so the anonymous click listener can capture it.
			final String child_name = name;
			imgSlideShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View  v) {
		    		Intent intent = new Intent();
		    		intent.setClass(ArticlesActivity.this, FormsActivity.class);
		    		intent.putExtra("layout", "child");
		    		intent.putExtra("child_name", child_name);
		    		ArticlesActivity.this.startActivity(intent);
		    		// The form replaces this screen: the activity finishes right after starting
		    		// FormsActivity.
		    		ArticlesActivity.this.finish();
				}
			});
		}
		else
		{
			// No child selected: the panel shows default artwork and texts and leads to the
			// new-child form.
			imgSlideShow.setImageResource(R.drawable.ss1);
			lblSlideShowMain.setText(getString(R.string.lblSlideShowMainDefault));
			lblSlideShowSub.setText(getString(R.string.lblSlideShowSubDefault));
			imgSlideShow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View  v) {
		    		Intent intent = new Intent();
		    		intent.setClass(ArticlesActivity.this, FormsActivity.class);
		    		intent.putExtra("layout", "new_child");
		    		ArticlesActivity.this.startActivity(intent);
		    		ArticlesActivity.this.finish();
				}
			});
		}
		
		populate_next_slide = 2;
	}


	public void showDefaultSlide()
	{
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		laySlideShow1.setVisibility(View.VISIBLE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
	}

	/**
	 * Maps fill order to panel number and is read by all four populate methods. Only the home path
	 * of onCreate creates it, so those methods may only run on that path.
	 */
	List<Integer> randomizedSliderItemsListOrder;
	
	/**
	 * Fills the panel at slot populate_next_slide with a random diary entry of the active child.
	 * With no diary entries, it fills the slot with a subsection if any exist, otherwise with an
	 * article when at least four match. When only one entry exists and this is slot 3, the entry
	 * is left to slot 2 and slot 3 gets a subsection or article instead.
	 */
	public void populateRandomDiary(final Integer diary_number)
	{
        ImageView imgSlideShow = null;
        TextView lblSlideShowMain = null;
        TextView lblSlideShowSub = null;
        
        // populate_next_slide is one-based, so slot 2 reads list index 1.
        int currentSlidePosition = randomizedSliderItemsListOrder.get(populate_next_slide-1);
		
		if (currentSlidePosition == 1)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow1);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain1);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub1);
		}
		else if (currentSlidePosition == 2)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow2);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain2);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub2);
		}
		else if (currentSlidePosition == 3)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow3);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain3);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub3);
		}
		else if (currentSlidePosition == 4)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow4);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain4);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub4);
		}
		else if (currentSlidePosition == 5)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow5);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain5);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub5);
		}
		else if (currentSlidePosition == 6)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow6);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain6);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub6);
		}
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor diaries = database.selectFromDiary(child_id);
		Integer count = diaries.getCount();
		if (count == 0)
		{
			diaries.close();
			if (number_of_subsections_in_slideshow != 0)
			{
				populateRandomSubSection();
				// populateRandomSubSection only advances from 3, 4 or 5, so when this slot is 2
				// the position is moved to 3 here. Otherwise the next fill would overwrite the
				// same panel.
				if (populate_next_slide == 2) populate_next_slide = 3;
			}	
			else 
			{
				if (number_of_articles_in_slideshow >= 4)
				{
					populateRandomArticle();
				}
			}
		}
		else if (count == 1 && diary_number == 3)
		{
			diaries.close();
			if (number_of_subsections_in_slideshow != 0) 
				populateRandomSubSection();
			else 
			{
				if (number_of_articles_in_slideshow >= 4)
				{
					populateRandomArticle();
				}
			}
		}
		else
		{
			// Collects the entry ids from column 2 so one can be picked uniformly.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			Integer ids_count = 0;
			if (diaries != null) 
			{
				if (diaries.moveToFirst()) 
				{
			       	do 
			       	{
			       		final Integer diary_id = diaries.getInt(2);
			       		
			       		ids.add(diary_id);
			       		ids_count++;
			       		
					}
					while (diaries.moveToNext());
				}
			}
			// Math.random() is in [0, 1), so the index runs from 0 to ids_count - 1. Example: with
			// three entries, 0.7 * 3 = 2.1 truncates to index 2.
			Integer random_number = (int) (Math.random() * ids_count);
			diaries.close();
			
			Cursor diary = database.selectDiaryById(ids.get(random_number));
			if (diary != null) 
			{
				if (diary.moveToFirst()) 
				{
			       	do 
			       	{
			       		// The check for 3 comes before the check for 2, so a position of 2
			       		// advances only once, to 3, instead of cascading on to 4.
			       		if (populate_next_slide == 3) populate_next_slide = 4;
			       		if (populate_next_slide == 2) populate_next_slide = 3;
			        	
			        	final Integer id = diary.getInt(2);
			        	// Column 4 is a timestamp trimmed to its first ten characters. The code
			        	// below takes characters 0-3 as year, 5-6 as month and 8-9 as day, and
			        	// shows them as day/month/year.
			        	String date = diary.getString(4);
			        	if (date.length() > 10)
			        	{
			        		date = date.substring(0, 10);
			        	}
			        	// Column 5 is the entry text; anything over 30 characters is cut to 30 and
			        	// followed by "...".
			        	String text = diary.getString(5);
			        	if (text.length() > 30)
			        	{
			        		text = text.substring(0, 30) +"...";
			        	}
			        	
			        	// Entry photos are stored as Diaries/<id>.jpg; without one the built-in
			        	// baby image is shown.
			        	if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Diaries/" + id + ".jpg", 200);
							imgSlideShow.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow.setImageResource(R.drawable.default_baby_img);
						}
						String year = date.substring(0, 4);
						String month = date.substring(5, 7);
						String day = date.substring(8, 10);
						String new_date = day + "/" + month + "/" + year;
						lblSlideShowMain.setText(new_date);
						lblSlideShowSub.setText(text);
						
						imgSlideShow.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		// Opens the single_diary tab of MainActivity for this entry and
					    		// finishes this screen.
					    		intent.putExtra("tab", "single_diary");
					    		intent.putExtra("diary_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
			        	
					}
					while (diary.moveToNext());
				}
			}
			diary.close();
		}
	}

	/**
	 * Hides all six panels and shows panel 2 or 3 for diary slots 2 and 3; any other number leaves
	 * every panel hidden.
	 */
	public void showRandomDiary(final Integer diary_number)
	{
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		laySlideShow1.setVisibility(View.GONE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
		
		if (diary_number == 2)
		{
			laySlideShow2.setVisibility(View.VISIBLE);
		}
		if (diary_number == 3)
		{
			laySlideShow3.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Counts the articles that match the active child's age in days, using today's timestamp and
	 * the birth date from column 5 of the child row. The same day value is passed as both bounds,
	 * with empty date strings.
	 */
	public void checkNumberArticles()
	{
		String dateFrom = "";
		String dateTo = "";
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		Cursor child = database.selectChildById(child_id);
		String date = utilities.getCurrentTimestamp();
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();
		Integer total_days = utilities.childDaysFromBirth(dob, date);
		
		Cursor articles = database.selectArticlesForSlideshow(total_days, total_days, dateFrom, dateTo);
		number_of_articles_in_slideshow = articles.getCount();
		articles.close();
	}
	
	/**
	 * Fills the panel at slot populate_next_slide with a random article matching the child's age
	 * and refreshes number_of_articles_in_slideshow. When no article matches, the panel is left as
	 * it was. Tapping the image opens the article in MainActivity without finishing this activity.
	 */
	public void populateRandomArticle()
	{	
        ImageView imgSlideShow = null;
        TextView lblSlideShowMain = null;
        TextView lblSlideShowSub = null;
        
        int currentSlidePosition = randomizedSliderItemsListOrder.get(populate_next_slide-1);
		
		if (currentSlidePosition == 1)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow1);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain1);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub1);
		}
		else if (currentSlidePosition == 2)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow2);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain2);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub2);
		}
		else if (currentSlidePosition == 3)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow3);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain3);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub3);
		}
		else if (currentSlidePosition == 4)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow4);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain4);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub4);
		}
		else if (currentSlidePosition == 5)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow5);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain5);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub5);
		}
		else if (currentSlidePosition == 6)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow6);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain6);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub6);
		}
		
		int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor child = database.selectChildById(child_id);
		String date = utilities.getCurrentTimestamp();
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();
		Integer total_days = utilities.childDaysFromBirth(dob, date);
		
		Cursor articles = database.selectArticlesForSlideshow(total_days, total_days, dateFrom, dateTo);
		number_of_articles_in_slideshow = articles.getCount();
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Integer ids_count = 0;
		if (articles != null) {
	          if (articles.moveToFirst()) {
	                do {
	                	final Integer article_id = articles.getInt(2);
	                	
	                	ids.add(article_id);
	                	ids_count++;
	                } while (articles.moveToNext());
	          }
	    }
	    // When ids_count is 0 the index is 0, but the check on totalAvailableArticles below skips
	    // the lookup in that case.
	    Integer random_number = (int) (Math.random() * ids_count);
		int totalAvailableArticles = articles.getCount();
	    articles.close();
	    
	    if (totalAvailableArticles > 0)
	    {
	    	// Zero ages and empty dates are passed to the lookup, as in the other by-id queries in
	    	// this class.
	    	Cursor article = database.selectArticleById(ids.get(random_number), ageFrom, ageTo, dateFrom, dateTo);
	    	if (article != null) {
	    		if (article.moveToFirst()) {
	    			do {
	    				// Checked from high to low so each fill advances exactly one step.
	    				// Example: a position of 4 becomes 5 and is not then moved on to 6.
	    				if (populate_next_slide == 5) populate_next_slide = 6;
	    				if (populate_next_slide == 4) populate_next_slide = 5;
	    				if (populate_next_slide == 3) populate_next_slide = 4;
	            	
	    				populated_articles++;
	            	
            			final Integer id = article.getInt(2);
            			String name = article.getString(4);
            
            			// This path is built from the fixed folder name BabyApp rather than from
            			// Utilities.GetAppFolder().
            			if (utilities.isFileExist(sdcard + "/BabyApp/Articles/article" + id + ".jpg"))
            			{
            				Bitmap bitmap;
    						bitmap = utilities.decodeFile(sdcard + "/BabyApp/Articles/article" + id + ".jpg", 200);
    						imgSlideShow.setImageBitmap(bitmap);
            			}
            			else
            			{
            				imgSlideShow.setImageResource(R.drawable.default_baby_img);            				
            			}
            			lblSlideShowMain.setText(utilities.genderAware(name, "from_database", this));
            			lblSlideShowSub.setText("");
					
            			imgSlideShow.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View  v) {
            					Intent intent = new Intent();
            					intent.setClass(ArticlesActivity.this, MainActivity.class);
            					intent.putExtra("tab", "articles");
            					intent.putExtra("article_id", id);
            					ArticlesActivity.this.startActivity(intent);
            				}
            			});
	    			}
	    			while (article.moveToNext());
	    		}
	    	}
	    	article.close();
	    }
	}
	
	/**
	 * Hides all six panels and shows panel 3, 4, 5 or 6; numbers 1 and 2 leave every panel hidden.
	 */
	public void showRandomArticle(final Integer article_number)
	{
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		laySlideShow1.setVisibility(View.GONE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
		
		if (article_number == 3)
		{
			laySlideShow3.setVisibility(View.VISIBLE);
		}
		if (article_number == 4)
		{
			laySlideShow4.setVisibility(View.VISIBLE);
		}
		if (article_number == 5)
		{
			laySlideShow5.setVisibility(View.VISIBLE);
		}
		if (article_number == 6)
		{
			laySlideShow6.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same age calculation as checkNumberArticles, applied to subsections; the count it stores
	 * decides whether subsections or articles fill the later slots.
	 */
	public void checkNumberSubsections()
	{
		String dateFrom = "";
		String dateTo = "";
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		Cursor child = database.selectChildById(child_id);
		String date = utilities.getCurrentTimestamp();
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();
		Integer total_days = utilities.childDaysFromBirth(dob, date);
		
		Cursor subsections = database.selectSubSectionsForSlideshow(total_days, total_days, dateFrom, dateTo);
		number_of_subsections_in_slideshow = subsections.getCount();
		subsections.close();

	}
	
	/**
	 * Fills the panel at slot populate_next_slide with a random subsection matching the child's
	 * age. The picture and the tap target come from its parent article, and the name falls back to
	 * the article's name. Once as many subsections have been placed as exist, it delegates the
	 * same slot to populateRandomArticle. The views looked up below are then unused, because the
	 * article fill does its own lookup.
	 */
	public void populateRandomSubSection()
	{
        ImageView imgSlideShow = null;
        TextView lblSlideShowMain = null;
        TextView lblSlideShowSub = null;
		
        int currentSlidePosition = randomizedSliderItemsListOrder.get(populate_next_slide-1);
		
		if (currentSlidePosition == 1)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow1);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain1);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub1);
		}
		else if (currentSlidePosition == 2)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow2);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain2);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub2);
		}
		else if (currentSlidePosition == 3)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow3);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain3);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub3);
		}
		else if (currentSlidePosition == 4)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow4);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain4);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub4);
		}
		else if (currentSlidePosition == 5)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow5);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain5);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub5);
		}
		else if (currentSlidePosition == 6)
		{
			imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow6);
			lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain6);
			lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub6);
		}
		
		// Example: with two matching subsections, the first two calls place subsections and the
		// third places an article.
		if (number_of_subsections_in_slideshow <= populated_subsections)
		{
			populateRandomArticle();
		}
		else
		{				
			int ageFrom = 0;
			int ageTo = 0;
			String dateFrom = "";
			String dateTo = "";
			SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
			String active_child =  pref.getString("active_child", "0");
			Integer child_id = Integer.parseInt(active_child);
			Cursor child = database.selectChildById(child_id);
			String date = utilities.getCurrentTimestamp();
			String dob = utilities.getLastStringRecordFromCursor(child, 5);
			child.close();
			Integer total_days = utilities.childDaysFromBirth(dob, date);
			
			Cursor subsections = database.selectSubSectionsForSlideshow(total_days, total_days, dateFrom, dateTo);
			number_of_subsections_in_slideshow = subsections.getCount();
			
			ArrayList<Integer> ids = new ArrayList<Integer>();
			Integer ids_count = 0;
			if (subsections != null) {
		          if (subsections.moveToFirst()) {
		                do {
		                	 // In this query the subsection id is in column 0; the picks are
		                	 // independent, so the same subsection can be chosen again.
		                	 final Integer subsection_id = subsections.getInt(0);
		                     
		                     ids.add(subsection_id);
		                     ids_count++;
		                } while (subsections.moveToNext());
		          }
		    }
		    Integer random_number = (int) (Math.random() * ids_count);
		    subsections.close();
		    	
			Cursor subsection = database.selectSubSectionById(ids.get(random_number), ageFrom, ageTo, dateFrom, dateTo);
			if (subsection != null) 
			{
				if (subsection.moveToFirst()) 
				{
		            do {
	            		if (populate_next_slide == 5) populate_next_slide = 6;
	            		if (populate_next_slide == 4) populate_next_slide = 5;
	            		if (populate_next_slide == 3) populate_next_slide = 4;
		            		
	            		populated_subsections++;
	            		
	            		final Integer id = subsection.getInt(0);
	            		// Column 1 is the parent article. The panel shows that article's image,
	            		// and a tap opens the article with this subsection expanded.
	            		final Integer parent = subsection.getInt(1);
	            		String name = subsection.getString(2);
	             
	            		// subsections without a name take the name of their article
	            		if (name == null || name.length() == 0) {
	            			name = database.getArticleName(parent);
	            		}
	            		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + parent + ".jpg"))
	            		{
	            			Bitmap bitmap;
	    					bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + parent + ".jpg", 200);
	    					imgSlideShow.setImageBitmap(bitmap);
	            		}
	            		else
	            		{
	            			imgSlideShow.setImageResource(R.drawable.default_baby_img);
	            		}
	            		lblSlideShowMain.setText(utilities.genderAware(name, "from_database", this));
	            		lblSlideShowSub.setText("");
						
	            		imgSlideShow.setOnClickListener(new View.OnClickListener() {
	            			public void onClick(View  v) {
            					Intent intent = new Intent();
            					intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", parent);
					    		intent.putExtra("subsection_id", id);
					    		ArticlesActivity.this.startActivity(intent);
	            			}
	            		});
					}
					while (subsection.moveToNext());
				}
			}
			subsection.close();
		}
	}

	public void showRandomSubSection(final Integer subsection_number)
	{
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		laySlideShow1.setVisibility(View.GONE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
		
		if (subsection_number == 3)
		{
			laySlideShow3.setVisibility(View.VISIBLE);
		}
		if (subsection_number == 4)
		{
			laySlideShow4.setVisibility(View.VISIBLE);
		}
		if (subsection_number == 5)
		{
			laySlideShow5.setVisibility(View.VISIBLE);
		}
		if (subsection_number == 6)
		{
			laySlideShow6.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills panels 1 to 6 in fixed order, ignoring the shuffle, with the category's articles for
	 * the child's age. Direct articles come first, then articles of its subcategories if fewer
	 * than six were found. Articles beyond the sixth are counted but not shown. Each tap opens the
	 * article in MainActivity and finishes this screen.
	 */
	public void populateArticleFromCategory(Integer category_id)
	{
		ImageView imgSlideShow1 = (ImageView)findViewById(R.id.imgSlideShow1);
		TextView lblSlideShowMain1 = (TextView)findViewById(R.id.lblSlideShowMain1);
		TextView lblSlideShowSub1 = (TextView)findViewById(R.id.lblSlideShowSub1);
		
		ImageView imgSlideShow2 = (ImageView)findViewById(R.id.imgSlideShow2);
		TextView lblSlideShowMain2 = (TextView)findViewById(R.id.lblSlideShowMain2);
		TextView lblSlideShowSub2 = (TextView)findViewById(R.id.lblSlideShowSub2);
		
		ImageView imgSlideShow3 = (ImageView)findViewById(R.id.imgSlideShow3);
		TextView lblSlideShowMain3 = (TextView)findViewById(R.id.lblSlideShowMain3);
		TextView lblSlideShowSub3 = (TextView)findViewById(R.id.lblSlideShowSub3);
		
		ImageView imgSlideShow4 = (ImageView)findViewById(R.id.imgSlideShow4);
		TextView lblSlideShowMain4 = (TextView)findViewById(R.id.lblSlideShowMain4);
		TextView lblSlideShowSub4 = (TextView)findViewById(R.id.lblSlideShowSub4);
		
		ImageView imgSlideShow5 = (ImageView)findViewById(R.id.imgSlideShow5);
		TextView lblSlideShowMain5 = (TextView)findViewById(R.id.lblSlideShowMain5);
		TextView lblSlideShowSub5 = (TextView)findViewById(R.id.lblSlideShowSub5);
		
		ImageView imgSlideShow6 = (ImageView)findViewById(R.id.imgSlideShow6);
		TextView lblSlideShowMain6 = (TextView)findViewById(R.id.lblSlideShowMain6);
		TextView lblSlideShowSub6 = (TextView)findViewById(R.id.lblSlideShowSub6);
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		Cursor child = database.selectChildById(child_id);
		String date = utilities.getCurrentTimestamp();
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();
		Integer count_articles = 0;
		Integer func_glb_id = 0;
		String func_glb_name = "";
		Integer total_days = utilities.childDaysFromBirth(dob, date);
		Cursor top_articles = database.selectArticlesByParentForSlideShow(category_id, total_days, total_days, "", "");
		if (top_articles != null) 
		{
			if (top_articles.moveToFirst()) 
			{
		       	do 
		       	{
					count_articles++;
		       		final Integer id = top_articles.getInt(2);
		       		String name = top_articles.getString(4);
		       		// Tracks the last article seen; the filler loop at the end repeats it in any
		       		// panels left empty.
		       		func_glb_id = id;
		       		func_glb_name = name;
		       		
		       		if (count_articles == 1)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow1.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow1.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain1.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub1.setText("");
						
						imgSlideShow1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
		       		if (count_articles == 2)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow2.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow2.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain2.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub2.setText("");
						
						imgSlideShow2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
		       		if (count_articles == 3)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow3.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow3.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain3.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub3.setText("");
						
						imgSlideShow3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
		       		if (count_articles == 4)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow4.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow4.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain4.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub4.setText("");
						
						imgSlideShow4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
		       		if (count_articles == 5)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow5.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow5.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain5.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub5.setText("");
						
						imgSlideShow5.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
		       		if (count_articles == 6)
		       		{
		       			if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg"))
						{
							Bitmap bitmap;
							bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + id + ".jpg", 200);
							imgSlideShow6.setImageBitmap(bitmap);
						}
						else
						{
							imgSlideShow6.setImageResource(R.drawable.default_baby_img);
						}
						lblSlideShowMain6.setText(utilities.genderAware(name, "from_database", this));
						lblSlideShowSub6.setText("");
						
						imgSlideShow6.setOnClickListener(new View.OnClickListener() {
							public void onClick(View  v) {
					    		Intent intent = new Intent();
					    		intent.setClass(ArticlesActivity.this, MainActivity.class);
					    		intent.putExtra("tab", "articles");
					    		intent.putExtra("article_id", id);
					    		ArticlesActivity.this.startActivity(intent);
					    		ArticlesActivity.this.finish();
							}
						});
		       		}
				}
				while (top_articles.moveToNext());
			}
		}
		top_articles.close();
		// Subcategories are only queried when the direct articles did not fill all six panels;
		// their articles continue the same count, so they take the following panels.
		if (count_articles < 6)
		{
			Cursor sub_categories = database.selectCategoriesByParent(category_id, 0, 0, "", "");
			if (sub_categories != null) 
			{
				if (sub_categories.moveToFirst()) 
				{
			       	do 
			       	{
			        	final Integer subcategory_id = sub_categories.getInt(2);
				
						Cursor sub_articles = database.selectArticlesByParentForSlideShow(subcategory_id, total_days, total_days, "", "");
						if (sub_articles != null) 
						{
							if (sub_articles.moveToFirst()) 
							{
				        		do {
				        			count_articles++;
				                	final Integer subarticle_id = sub_articles.getInt(2);
				                	String subarticle_name = sub_articles.getString(4);
				                	
				                	func_glb_id = subarticle_id;
				               		func_glb_name = subarticle_name;
				                	
				                	if (count_articles == 1)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow1.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow1.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain1.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub1.setText("");
										
										imgSlideShow1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
				                	if (count_articles == 2)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow2.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow2.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain2.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub2.setText("");
										
										imgSlideShow2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
				                	if (count_articles == 3)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow3.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow3.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain3.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub3.setText("");
										
										imgSlideShow3.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
				                	if (count_articles == 4)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow4.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow4.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain4.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub4.setText("");
										
										imgSlideShow4.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
				                	if (count_articles == 5)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow5.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow5.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain5.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub5.setText("");
										
										imgSlideShow5.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
				                	if (count_articles == 6)
				                	{
				                		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg"))
										{
											Bitmap bitmap;
											bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + subarticle_id + ".jpg", 200);
											imgSlideShow6.setImageBitmap(bitmap);
										}
										else
										{
											imgSlideShow6.setImageResource(R.drawable.default_baby_img);
										}
										lblSlideShowMain6.setText(utilities.genderAware(subarticle_name, "from_database", this));
										lblSlideShowSub6.setText("");
										
										imgSlideShow6.setOnClickListener(new View.OnClickListener() {
											public void onClick(View  v) {
									    		Intent intent = new Intent();
									    		intent.setClass(ArticlesActivity.this, MainActivity.class);
									    		intent.putExtra("tab", "articles");
									    		intent.putExtra("article_id", subarticle_id);
									    		ArticlesActivity.this.startActivity(intent);
									    		ArticlesActivity.this.finish();
											}
										});
				                	}
								}
								while (sub_articles.moveToNext());
							}
						}
						sub_articles.close();
	        		}
	        		while (sub_categories.moveToNext());
				}
			}
			sub_categories.close();
		}
		// fill the remaining slides with the last article found
		if (count_articles < 6)
		{
			// Final copy of the last article id for the click listeners created in the loop.
			final Integer open_id = func_glb_id;
			
	        ImageView imgSlideShow = null;
	        TextView lblSlideShowMain = null;
	        TextView lblSlideShowSub = null;
			
	        // Increments before filling, so it starts at the first empty panel. Example with four
	        // articles found: the loop runs with count_articles 5, 6 and 7, and the pass at 7
	        // matches no branch, so it fills panel 6's views again with the same content.
	        while (count_articles <= 6)
			{
				count_articles++;
				
				if (count_articles == 1)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow1);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain1);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub1);
		       	}
				if (count_articles == 2)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow2);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain2);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub2);
	       		}
				if (count_articles == 3)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow3);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain3);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub3);
	       		}
				if (count_articles == 4)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow4);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain4);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub4);
	       		}
				if (count_articles == 5)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow5);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain5);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub5);
	       		}
				if (count_articles == 6)
		       	{
					imgSlideShow = (ImageView)findViewById(R.id.imgSlideShow6);
					lblSlideShowMain = (TextView)findViewById(R.id.lblSlideShowMain6);
					lblSlideShowSub = (TextView)findViewById(R.id.lblSlideShowSub6);
	       		}
				
				// With no article found at all, func_glb_id is still 0, so every panel checks for
				// the image of id 0 and gets an empty title.
				if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + func_glb_id + ".jpg"))
				{
					Bitmap bitmap;
					bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/article" + func_glb_id + ".jpg", 200);
					imgSlideShow.setImageBitmap(bitmap);
				}
				else
				{
					imgSlideShow.setImageResource(R.drawable.default_baby_img);
				}
				lblSlideShowMain.setText(func_glb_name);
				lblSlideShowSub.setText("");
				
				imgSlideShow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View  v) {
			    		Intent intent = new Intent();
			    		intent.setClass(ArticlesActivity.this, MainActivity.class);
			    		intent.putExtra("tab", "articles");
			    		intent.putExtra("article_id", open_id);
			    		ArticlesActivity.this.startActivity(intent);
			    		ArticlesActivity.this.finish();
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the reminder strip from the calendar entries that match the child's age in days.
	 * Each entry becomes a single-line, ellipsized label with id 200 plus its position, and only
	 * the first is visible. It then starts the rotation at the second id.
	 */
	public void loadReminders()
	{
		final LinearLayout layTabReminder = (LinearLayout) findViewById(R.id.layTabReminder);
		layTabReminder.removeAllViews();
		
		SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		String active_child =  pref.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		Cursor child = database.selectChildById(child_id);
		String date = utilities.getCurrentTimestamp();
		String dob = utilities.getLastStringRecordFromCursor(child, 5);
		child.close();
		Integer total_days = utilities.childDaysFromBirth(dob, date);
		
		Cursor reminders = database.selectFromCalendars(total_days, total_days);
		Integer count = 0;
		Integer index = 0;
		if (reminders != null) 
		{
			if (reminders.moveToFirst()) 
			{
		       	do 
		       	{
		       		index++;
		       		count++;
		       		// Column 6 holds the link target as a string: "0" for none,
		       		// "article:subsection" for a subsection, or a plain article id.
		       		final String article_id = reminders.getString(6);
		       		String title = reminders.getString(3);
		       		
		       		TextView lblReminder = new TextView(this);
		       		lblReminder.setTextColor(Color.rgb(119, 119, 119));
		       		lblReminder.setMaxLines(1);
		       		lblReminder.setEllipsize(TextUtils.TruncateAt.END);
		       		// Ids 201, 202 and so on let showReminder find each label without keeping
		       		// references.
		       		lblReminder.setId(index + 200);
		       		if (index == 1)
		       		{
		       			lblReminder.setVisibility(View.VISIBLE);
		       		}
		       		else
		       		{
		       			lblReminder.setVisibility(View.GONE);
		       		}
		       		lblReminder.setText(title);
		       		
		       		lblReminder.setOnClickListener(new View.OnClickListener() {
		       			public void onClick(View  v) {
		       				if (article_id.compareTo("0") != 0)
		       				{
		       					// "article:subsection" opens a subsection of the article
		       					if (article_id.contains(":"))
		       					{
		       						String[] ids = article_id.split(":");
		       						Integer art_id = Integer.parseInt(ids[0]);
		       						Integer subsection_id = Integer.parseInt(ids[1]);
		       						Intent intent = new Intent();
		       						intent.setClass(ArticlesActivity.this, MainActivity.class);
		       						intent.putExtra("tab", "articles");
		       						intent.putExtra("article_id", art_id);
		       						intent.putExtra("subsection_id", subsection_id);
		       						ArticlesActivity.this.startActivity(intent);
		       					}
		       					else
		       					{
		       						Integer art_id = Integer.parseInt(article_id);
		       						Intent intent = new Intent();
		       						intent.setClass(ArticlesActivity.this, MainActivity.class);
		       						intent.putExtra("tab", "articles");
		       						intent.putExtra("article_id", art_id);
		       						ArticlesActivity.this.startActivity(intent);
		       					}
		       				}
		       			}
		       		});
		       		layTabReminder.addView(lblReminder);
		       	}
		       	while (reminders.moveToNext());
			}
		}
		reminders.close();
		if (count != 0)
		{
			// Example: three reminders get ids 201 to 203, and the rotation starts with
			// showReminder(202, 203).
			showReminder(202, count + 200);
		}
	}
	
	// shows the reminders one after another, every 15 seconds
	public void showReminder(final Integer reminder_id, final Integer count)
	{
		// For an id within range, a thread sleeps 15 seconds, then hides the previous label (or
		// the last one when showing 201), shows this one, and recurses with the next id. An id
		// past the end wraps to 201 at once. Example with three: 202 and 203 follow in turn, then
		// 204 wraps to 201, which hides 203.
		final LinearLayout layTabReminder = (LinearLayout) findViewById(R.id.layTabReminder);
		final Integer next_reminder = reminder_id + 1;
		if (reminder_id <= count)
		{
			new Thread() {
				public void run() {
					try{Thread.sleep(15000);}catch(Exception e){}
					if (destroyed) return;
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (reminder_id > 201)
							{
								Integer prev_reminder = reminder_id - 1;
								layTabReminder.findViewById(prev_reminder).setVisibility(View.GONE);
							}
							if (reminder_id == 201)
							{
								layTabReminder.findViewById(count).setVisibility(View.GONE);
							}
							layTabReminder.findViewById(reminder_id).setVisibility(View.VISIBLE);
						}
					});
					showReminder(next_reminder, count);
				}
			}.start();
		}
		else
		{
			showReminder(201, count);
		}
	}

	/**
	 * Puts a child picker into the top controls and preselects the active child by name. Picking a
	 * child stores its id as the active child, recolours the bars and rebuilds the category grid.
	 * This method never builds the grid itself; it appears when the selection listener runs.
	 */
	public void populateArticles(final LinearLayout layTabContent, LinearLayout layTopControls)
    {
		Display display = getWindowManager().getDefaultDisplay();
		// The tab bar is looked up in the context returned for the parent activity, which is cast
		// to Activity.
		Context parent = utilities.getDialogContext(getParent());
		final RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		final RadioGroup tab_bar = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		layTopControls.removeAllViews();
		
		Spinner lstSelectChild = new Spinner(this);
		lstSelectChild.setBackgroundResource(R.drawable.top_btn);
		lstSelectChild.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, utilities.convertDpToPx(30, display)));
		lstSelectChild.setMinimumWidth(utilities.convertDpToPx(80, display));
		lstSelectChild.setPadding(0, 0, 0, 0);
		
		Cursor children = database.selectFromChildren();
		utilities.populateSpinnerChildren(lstSelectChild, children, this);
		children.close();
		
		String active_child =  getSharedPreferences("customPreferences", Context.MODE_PRIVATE).getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		Cursor child = database.selectChildById(child_id);
		String child_name = utilities.getLastStringRecordFromCursor(child, 3);
		// Selection is matched by name, and the listener maps the name back to an id through
		// selectChildIdByName.
		utilities.setSpinnerSelectionByName(lstSelectChild, child_name);
		child.close();
		
		layTopControls.addView(lstSelectChild);
		
		lstSelectChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected( AdapterView<?> parent, View view, int pos, long id){
	      	    ((TextView) view).setTextColor(Color.WHITE);

	      	    final Object item = parent.getItemAtPosition(pos);
				String child_name = item.toString();
				Cursor child_ids = database.selectChildIdByName(child_name);
				Integer child_id = utilities.getLastIntegerRecordFromCursor(child_ids, 0);
				SharedPreferences pref = getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
				// commit writes the preference before the grid is rebuilt, so the queries that
				// follow already read the new active child.
				pref.edit().putString("active_child", child_id.toString()).commit();
				
				utilities.colorizeApplication(ArticlesActivity.this, top_bar, tab_bar);
				
				child_ids.close();
				
				layTabContent.removeAllViews();
		    	populateCategoriesTopLevelList(layTabContent);
	      	}
	      	public void onNothingSelected(AdapterView<?> arg0){
	      	}
		});
    }
    
    /**
     * Builds the home grid of top-level categories, three tiles per row, each with an image, a
     * shadow mask and a bold name; tapping a tile opens that category in MainActivity. A layout
     * listener then pads the grid down when it is shorter than the free space below the slideshow.
     */
    public void populateCategoriesTopLevelList(LinearLayout layTabContent)
    {
    	final Display display = getWindowManager().getDefaultDisplay();
    	
    	TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		lblTitle.setText(getString(R.string.lblHome));
		
		FrameLayout layReminder = (FrameLayout) findViewById(R.id.layReminder);
		layReminder.setVisibility(View.VISIBLE);

		layTabContent.removeAllViews();
		
		final LinearLayout layImages = new LinearLayout(this);
		layImages.setOrientation(LinearLayout.VERTICAL); 
		layImages.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
		LinearLayout layImagesRow = null;
    	
		final int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		Cursor categoriesTbl = database.selectCategoriesWithNoParent(ageFrom, ageTo, dateFrom, dateTo);
		if (categoriesTbl != null) 
		{
			if (categoriesTbl.moveToFirst()) 
			{
				int count = 0;
		       	do 
		       	{
					count++;
					count_top_level_categories++;

					final Integer category_id = categoriesTbl.getInt(2);
		        	final String name = categoriesTbl.getString(4);
		        	
					// three categories per row
					if (count == 1)
					{
						layImagesRow = new LinearLayout(this);
						layImagesRow.setOrientation(LinearLayout.HORIZONTAL);
					}

					FrameLayout layImg = new FrameLayout(this);
					layImg.setClickable(true);
					
					utilities.resizeSectionPicsDependsOnScreen(layImg, display);
					// Ids 5001 and up (tiles) and 9001 and up (masks) are how
					// onConfigurationChanged finds these views to resize them.
					layImg.setId(count_top_level_categories + 5000);
					ImageView img = new ImageView(this);
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + category_id + ".jpg"))
					{
						Bitmap bitmap;
						bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/Articles/" + category_id + ".jpg", 0);
						img.setImageBitmap(bitmap);
					}

					TextView lblCatName = new TextView(this);
					lblCatName.setText(name);
					lblCatName.setTextColor(Color.GRAY);
					lblCatName.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					lblCatName.setTypeface(null, Typeface.BOLD);
					
					LinearLayout layMask = new LinearLayout(this);
					layMask.setId(count_top_level_categories + 9000);
					
					utilities.resizeSectionMasksDependsOnScreen(layMask, display);
					
					layMask.setBackgroundResource(R.drawable.categories_shadow);
										
					layImg.addView(img);
					layImg.addView(layMask);
					layImg.addView(lblCatName);
					
					layImagesRow.addView(layImg);
					
					if (count == 3)
					{
						layImages.addView(layImagesRow);
						
						layImagesRow = new LinearLayout(this);
						layImagesRow.setOrientation(LinearLayout.HORIZONTAL);
						count = 0;
					}
					
					layImg.setOnClickListener(new View.OnClickListener() {
			        	   public void onClick(View  v) {
			        		   Intent intent = new Intent();
			        		   intent.setClass(ArticlesActivity.this, MainActivity.class);
			        		   intent.putExtra("tab", "articles");
			        		   intent.putExtra("category_id", category_id);
			        		   intent.putExtra("category_name", name);
						       ArticlesActivity.this.startActivity(intent);
		            		}
					});
		        }
		        while (categoriesTbl.moveToNext());
				// Adds a partly filled last row. Example: seven categories give rows of three and
				// three, then a row with one tile.
				if (count > 0)
					layImages.addView(layImagesRow);
		    }
		}
	    categoriesTbl.close();
	    
	    final LinearLayout layContent = (LinearLayout) findViewById(R.id.layMain);
	    
	    final ViewTreeObserver observer = layContent .getViewTreeObserver();
	    // Without this removal each rebuild would add another listener that keeps adjusting the
	    // padding.
	    if (categoriesLayoutListener != null)
	    	observer.removeOnGlobalLayoutListener(categoriesLayoutListener);
	    observer.addOnGlobalLayoutListener(categoriesLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	        public void onGlobalLayout() {
	        	ScrollView scrMain = (ScrollView) findViewById(R.id.scrMain);
	        	int srcMainHeight = scrMain.getHeight();
	        	
	        	LinearLayout layShadow2 = (LinearLayout) findViewById(R.id.layShadow2);
	        	int layShadowHeigt = layShadow2.getHeight();
	        	
	        	FrameLayout layContent = (FrameLayout) findViewById(R.id.layContent);
	        	int layContentHeight = layContent.getHeight();	    
	        	
	        	FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
				int laySlideShow1Height = laySlideShow1.getHeight();
				
				FrameLayout layReminder = (FrameLayout)findViewById(R.id.layReminder);
				int layReminderHeight = layReminder.getHeight();
				
				// The free height is the scroll view minus panel 1, the reminder strip and the
				// shadow.
				int calculatedCategoriesHeight = srcMainHeight - laySlideShow1Height - layReminderHeight - layShadowHeigt;
				
				Display display = getWindowManager().getDefaultDisplay();
				// Uses integer division throughout. Example: a width of 720 gives 240 per tile,
				// 240 * 0.58 = 139.2 truncates to 139, and nine categories give 9 / 3 = 3 rows, so
				// 417; seven categories would also give only 2 rows.
				int calculateallCategoriesHeight = (int)(display.getWidth()/3 * 0.58) * (count_top_level_categories/3);
				
				// push the categories down when they do not fill the screen
				if (calculateallCategoriesHeight < calculatedCategoriesHeight)
				{
					// Example: free height 600, grid 417 and shadow 10 give (600 - 417 + 10) * 0.4
					// = 77.2, so 77 pixels of top padding.
					int calculated4060padding = (int)((calculatedCategoriesHeight - calculateallCategoriesHeight + layShadowHeigt)*0.4);
					layImages.setPadding(0, calculated4060padding, 0, 0);
				}
	        }
	    });
	    
	    layTabContent.addView(layImages);
    }
    
    /**
     * Switches to the second level of one category. It sets slide_in_category to 1 so the timer
     * and swipes show the category panels, titles the screen with the category name and hides the
     * reminder strip. It then lists the category's own articles followed by its subcategories and
     * puts a back button in the top controls that closes this activity.
     */
    public void populateArticlesAndCategoriesSecondLevelList(Integer category_id, String parent_category_name)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	slide_in_category = 1;
    	
    	LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
    	
    	TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		lblTitle.setText(parent_category_name);
    	
		FrameLayout layReminder = (FrameLayout) findViewById(R.id.layReminder);
		layReminder.setVisibility(View.GONE);
    	
		layTabContent.removeAllViews();
		
    	listArticles(layTabContent, category_id, 0);
    	listSubCategories(layTabContent, category_id);

    	LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		layTopControls.removeAllViews();
		final ImageView btnBack = new ImageView(this);
		btnBack.setImageResource(R.drawable.back);
		btnBack.setPadding(utilities.convertDpToPx(10, display), 0, utilities.convertDpToPx(10, display), 0);
		layTopControls.addView(btnBack);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View  v) {
        		   // The pressed image is set just before finish, so it is visible only while the
        		   // activity closes.
        		   btnBack.setImageResource(R.drawable.back_active);
        		   finish();
            	}
		});
    }
    
    /**
     * Article to highlight: the intent's article_id or -1, updated when an article row is tapped,
     * and sent back with the category when the user leaves an article.
     */
    public int openArticleId = 0;
    
    /**
     * Adds a table with one row per article of the category, each followed by a 2dp grey
     * separator, and indents labels by padding_left. Tapping a row remembers the article and opens
     * it through showArticle. Returns whether openArticleId was among the articles, which
     * listSubCategories uses to expand the matching subcategory.
     */
    public boolean listArticles(LinearLayout layTabContent, final Integer category_id, final Integer padding_left)
    {
    	boolean isPrevoiusArticleHere = false;
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	TableLayout table = new TableLayout(this);
    	table.setColumnStretchable(0, true);
    	table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		
    	Cursor articles = database.selectArticlesByParent(category_id, ageFrom, ageTo, dateFrom, dateTo);
    	if (articles != null) 
    	{
            if (articles.moveToFirst()) 
            {
               	do 
               	{
               		final Integer article_id = articles.getInt(2);
               		// article_id is an Integer and openArticleId an int, so this compares numbers
               		// after unboxing, not references.
               		if (article_id == openArticleId) 
               		{
               			isPrevoiusArticleHere = true;
               		}
               		String name = articles.getString(4);
               		final String replaced_name = utilities.genderAware(name, "from_database", this);
                	
               		TableRow row = new TableRow(this);
               		
                	LinearLayout layArticle = new LinearLayout(this);
                	layArticle.setOrientation(LinearLayout.VERTICAL); 
                	layArticle.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
                	layArticle.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
                	
                	TextView lblArticle = new TextView(this);
                	lblArticle.setText(replaced_name);
                	lblArticle.setTextSize(17);
                	lblArticle.setTextColor(Color.BLACK);
                	lblArticle.setTypeface(null, Typeface.BOLD);
                	lblArticle.setPadding(padding_left, 0, 0, 0);
                	
                	LinearLayout layArrow = new LinearLayout(this);
                	layArrow.setOrientation(LinearLayout.VERTICAL); 
                	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
                	
                	ImageView imgArrow = new ImageView(this);
                	imgArrow.setImageResource(R.drawable.form_arrow);
                	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);

                	
                	TableRow separator = new TableRow(this);
                	separator.setBackgroundColor(Color.rgb(221, 221, 221));
                	TextView lblDummy = new TextView(this);
                	lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
                	
                	layArticle.addView(lblArticle);
                	layArrow.addView(imgArrow);
                	row.addView(layArticle);
                	row.addView(layArrow);
                	separator.addView(lblDummy);
                	table.addView(row);
                	table.addView(separator);
                	
                	row.setOnClickListener(new View.OnClickListener() {
        	        	public void onClick(View  v) {
        	        		openArticleId = article_id;
        	        		showArticle(article_id, category_id, 0, 0, 0);
        	        	}
                	});
               	}
               	while (articles.moveToNext());
            }
    	}
    	articles.close();
    	layTabContent.addView(table);
    	return isPrevoiusArticleHere;
    }
    
    /**
     * Adds a table with one header row per subcategory, then a separator and a hidden row holding
     * that subcategory's article list. The hidden rows get ids 1 to n and their arrows ids 101 to
     * 100 + n, both looked up in this table. Tapping a header collapses every hidden row, restores
     * every arrow, hides its own arrow and animates its own row open.
     */
    public void listSubCategories(LinearLayout layTabContent, final Integer category_id)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	final TableLayout table = new TableLayout(this);
    	table.setColumnStretchable(0, true);
    	table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		
    	Cursor subcategories = database.selectCategoriesByParent(category_id, ageFrom, ageTo, dateFrom, dateTo);
    	if (subcategories != null) 
    	{
            if (subcategories.moveToFirst()) 
            {
            	Integer index = 0;
               	do 
               	{            			
                	index++;
                	// The cursor's row count, the same on each pass, fixes how many ids the click
                	// handler loops over.
                	final Integer count = subcategories.getCount();
               		final Integer subcategory_id = subcategories.getInt(2);
               		String name = subcategories.getString(4);
               		final String replaced_name = utilities.genderAware(name, "from_database", this);
                	
               		TableRow row = new TableRow(this);
                	LinearLayout laySubCategory = new LinearLayout(this);
                	laySubCategory.setOrientation(LinearLayout.VERTICAL); 
                	laySubCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
                	laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
                	
                	TextView lblSubCategory = new TextView(this);
                	lblSubCategory.setText(replaced_name);
                	lblSubCategory.setTextSize(17);
                	lblSubCategory.setTextColor(Color.BLACK);
                	lblSubCategory.setTypeface(null, Typeface.BOLD);
                	
                	final LinearLayout layArrow = new LinearLayout(this);
                	layArrow.setOrientation(LinearLayout.VERTICAL); 
                	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
                	layArrow.setId(index + 100);
                	
                	ImageView imgArrow = new ImageView(this);
                	imgArrow.setImageResource(R.drawable.form_arrow_down);
                	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);

                	
                	TableRow separator = new TableRow(this);
                	separator.setBackgroundColor(Color.rgb(221, 221, 221));
                	TextView lblDummy = new TextView(this);
                	lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
                	
                	final TableRow row_hidden = new TableRow(this);
                	row_hidden.setVisibility(View.GONE);
                	row_hidden.setId(index);
                	
                	LinearLayout laySubContent = new LinearLayout(this);
                	TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                	params.span = 2;
                	laySubContent.setLayoutParams(params);
                	
                	// The nested list is indented by 20dp and reports whether it holds the
                	// highlighted article.
                	boolean isPrevoiusHere = listArticles(laySubContent, subcategory_id, utilities.convertDpToPx(20, display));
                	
                	laySubCategory.addView(lblSubCategory);
                	layArrow.addView(imgArrow);
                	row.addView(laySubCategory);
                	row.addView(layArrow);
                	row_hidden.addView(laySubContent);
                	separator.addView(lblDummy);
                	table.addView(row);
                	table.addView(separator);
                	table.addView(row_hidden);
                	
                	// expand the subcategory holding the previously opened article
                	if (isPrevoiusHere)
                	{
                		// Opens the subcategory holding the article the user came from, exactly as
                		// a tap would, without collapsing the others.
                		layArrow.setVisibility(View.INVISIBLE);
                		row_hidden.startAnimation(new ScaleAnimToShow(1f, 1f, 1f, 0f, 500, row_hidden, true));
                	}
                	
                	row.setOnClickListener(new View.OnClickListener() {
        	        	public void onClick(View  v) {
        	        		for (int i=1; i<=count; i++)
                    		{
            	        		table.findViewById(i).setVisibility(View.GONE);
                    		}
        	        		for (int i=101; i<=(count+100); i++)
                    		{
            	        		table.findViewById(i).setVisibility(View.VISIBLE);
                    		}
            	        	
            	        	layArrow.setVisibility(View.INVISIBLE);

            	        	Animation scaleAnimShow = new ScaleAnimToShow(1f, 1f, 1f, 0f, 500, row_hidden, true);
                        	row_hidden.startAnimation(scaleAnimShow);
        	        	}
                	});
               	}
               	while (subcategories.moveToNext());
            }
    	}
    	subcategories.close();
    	layTabContent.addView(table);
    }
    
    /**
     * Adds a table for a single category: a title row whose arrow is hidden, a separator and an
     * always visible row listing the category's articles with a 20dp indent.
     */
    public void showCategory(Integer category_id)
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
    	
    	TableLayout table = new TableLayout(this);
    	table.setColumnStretchable(0, true);
    	table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	Cursor category = database.selectCategoryById(category_id);
    	if (category != null) 
    	{
            if (category.moveToFirst()) 
            {
               	do 
               	{
               		String name = category.getString(4);
                	
               		TableRow row = new TableRow(this);
                	LinearLayout laySubCategory = new LinearLayout(this);
                	laySubCategory.setOrientation(LinearLayout.VERTICAL); 
                	laySubCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
                	laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
                	
                	TextView lblSubCategory = new TextView(this);
                	lblSubCategory.setText(name);
                	lblSubCategory.setTextSize(17);
                	lblSubCategory.setTextColor(Color.BLACK);
                	lblSubCategory.setTypeface(null, Typeface.BOLD);
                	
                	LinearLayout layArrow = new LinearLayout(this);
                	layArrow.setOrientation(LinearLayout.VERTICAL); 
                	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
                	layArrow.setVisibility(View.GONE);
                	
                	ImageView imgArrow = new ImageView(this);
                	imgArrow.setImageResource(R.drawable.form_arrow_down);
                	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);

                	
                	TableRow separator = new TableRow(this);
                	separator.setBackgroundColor(Color.rgb(221, 221, 221));
                	TextView lblDummy = new TextView(this);
                	lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
                	
                	TableRow row_hidden = new TableRow(this);
                	row_hidden.setVisibility(View.VISIBLE);
                	
                	LinearLayout laySubContent = new LinearLayout(this);
                	TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                	params.span = 2;
                	laySubContent.setLayoutParams(params);
                	
                	listArticles(laySubContent, category_id, utilities.convertDpToPx(20, display));
                	
                	laySubCategory.addView(lblSubCategory);
                	layArrow.addView(imgArrow);
                	row.addView(laySubCategory);
                	row.addView(layArrow);
                	row_hidden.addView(laySubContent);
                	separator.addView(lblDummy);
                	table.addView(row);
                	table.addView(separator);
                	table.addView(row_hidden);
               	}
               	while (category.moveToNext());
            }
    	}
    	category.close();
    	layTabContent.addView(table);
    }
    
    /**
     * Number of collapsible subsection rows of the open article: the cursor's row count minus 1,
     * because the first row is the body shown above the table.
     */
    int subsectionCountForCurrentArticle = 0; 

    /**
     * Opens one article inside this screen. It stores its arguments for rotation, disables slide
     * swipes and swaps the slideshow for the article image. It renders 0.html into WebView 500,
     * then puts every further subsection file into its own collapsible row, expanding the one
     * whose id equals subsection_id. Links inside the pages open other articles, videos or
     * external viewers, and the back button's target depends on category_id, from_search and
     * from_link_in_webview.
     */
    public void showArticle(final Integer article_id, final Integer category_id, final Integer subsection_id, final Integer from_search, final Integer from_link_in_webview)
    {
    	Log.v("SHOW_ARTICLE","artid: "+article_id+" sub sec id: "+subsection_id+" from link in webview "+from_link_in_webview);
    	a_id = article_id;
		c_id = category_id;
		s_id = subsection_id;
		f_s = from_search;
    	
    	// The manual-expansion flag is kept only when onConfigurationChanged asked for a reload;
    	// any other call starts with all subsections collapsed by the user.
    	if (!reloadArticleUserExpandedSubsectionManually)
    	{
    		userExpandedSubsectionManually = false;
    	}
    	
    	swipe_slide = 0;
    	
    	in_article = 1;
    	
    	Context parent = utilities.getDialogContext(getParent());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup group = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		final ScrollView scrMain = (ScrollView)findViewById(R.id.scrMain);
		
		// Also sets hide_slide to 1 and hides the title until cropArticleTitle shows it again.
		showArticleImage(article_id, category_id);
		
		FrameLayout layReminder = (FrameLayout) findViewById(R.id.layReminder);
		layReminder.setVisibility(View.GONE);
		
    	LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
    	
    	layTabContent.removeAllViews();
    	
    	WebView webview_0 = new WebView(this);
    	webview_0.getSettings().setPluginsEnabled(true);
    	webview_0.getSettings().setJavaScriptEnabled (true);
		webview_0.getSettings().setAllowFileAccess(true);
		// JavaScript stays on for the hide-title script and the body click, while file pages are
		// denied access to other file URLs and to any origin.
		webview_0.getSettings().setAllowFileAccessFromFileURLs(false);
		webview_0.getSettings().setAllowUniversalAccessFromFileURLs(false);
    	
		// onResume and the subsection tap handler find the body by this id to add its height to
		// the scroll target.
		webview_0.setId(500);
		// When 0.html is missing the WebView stays empty but is still added above the subsection
		// table.
		if (utilities.isFileExist(sdcard + "/" + utilities.GetAppFolder() + "/Articles/" + article_id + "/0.html"))
		{
			
			String html = utilities.getHtmlFromFile(sdcard + "/" + utilities.GetAppFolder() + "/Articles/" + article_id + "/0.html");
			
			// embedded videos become links with a play image
			html = html.replaceAll("</embed", "<img src=\"../video_play.png\" border=\"0\" /></a");
			html = html.replaceAll("<embed", "<a");
			// The video source attribute becomes the href of the new link, so a tap reaches
			// shouldOverrideUrlLoading instead of loading inline.
			html = html.replaceAll("src=\"http://www.videos.example/video/", "href=\"http://www.videos.example/video/");
			
			// A tap anywhere on the body calls window.open with the marker string;
			// shouldOverrideUrlLoading returns true for any URL containing that marker without
			// doing anything else.
			html = html.replaceAll("<body>", "<body onclick=\"window.open('*f*f*f*FULL_SCREEN*f*f*f*')\">");
			
			final String replaced_html = utilities.genderAware(html, "from_html", this);
			// The base URL is the article's own folder, so relative paths resolve from there.
			// Example: ../video_play.png loads video_play.png from the Articles folder.
			webview_0.loadDataWithBaseURL("file:///sdcard/" + utilities.GetAppFolder() + "/Articles/" + article_id + "/", replaced_html, "text/html", "UTF-8", null);
			webview_0.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		webview_0.setWebViewClient(new WebViewClient() {
			 @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	// Every URL is consumed (the method returns true), so the WebView never
			    	// navigates itself. .mp4 links go to the video screen. A last path segment of
			    	// digits followed by ":" and text opens that article at the named subsection.
			    	// Plain digits open the article, and anything else goes to ACTION_VIEW.
			    	if (!url.contains("*f*f*f*FULL_SCREEN*f*f*f*"))
			    	{
			    		if (url.contains(".mp4"))
			        	{
			        		Intent intent = new Intent();
			        		intent.setClass(ArticlesActivity.this, StandAloneActivity.class);
			        		intent.putExtra("layout", "video");
			        		intent.putExtra("url", url);
			        		ArticlesActivity.this.startActivity(intent);
			        	}
			        	else
			        	{
			        		shouldStopGoingToFullScreen = true;
			        		String[] url_parts = url.split("/");
			        	    // This local String hides the method's Integer article_id inside the
			        	    // listener.
			        	    String article_id = url_parts[url_parts.length - 1];
			        	    
			        	    // links to other articles end with "article" or "article:subsection name"
			        	    if (article_id.matches("\\d+:.+"))
			        	    {
			        	    	String[] ids = article_id.split(":"); 
			        	    	
			        	    	Integer art_id = Integer.parseInt(ids[0]);
			        	    	String subsection_name = ids[1];
			        	    	String decoded_subsection_name = "";
			        	    	try {
			        	    		// Example: a segment "12:First%20steps" gives article 12 and
			        	    		// subsection name "First steps". If decoding fails, the name
			        	    		// stays empty.
			        	    		decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8");
			        	    	} catch (UnsupportedEncodingException e) {}
			        	    	Cursor subsection = database.selectSubSectionByNameForArticle(decoded_subsection_name, art_id);
			        	    	Integer subsection_id = 0;
			        	    	// subsection_id stays 0 when the lookup returns no row.
			        	    	if (subsection.moveToFirst())
			        	    	{
			        	    		subsection_id = utilities.getLastIntegerRecordFromCursor(subsection, 0);
			        	    	}
			        	    	subsection.close();
			        	    	
			        	    	// Passes the current article as from_link_in_webview, so the back
			        	    	// button of the linked article can reopen this one.
			        	    	showArticle(art_id, 0, subsection_id, 0, a_id);
			        	    }
			        	    else
			        	    {
			        	    	try {
			        	    		// A segment that is not a number throws here and is opened by
			        	    		// an external viewer instead.
			        	    		Integer art_id = Integer.parseInt(article_id);
					        	    showArticle(art_id, 0, 0, 0, a_id);
			        	    	} catch (Exception e) {
			        	    		Intent i = new Intent(Intent.ACTION_VIEW);
				        	        i.setData(Uri.parse(url));
				        	        startActivity(i);
			        	    	}
			        	    }
			        	    // The flag is cleared 200 ms later on the UI thread.
			        	    Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
							     public void run() {
							    	 shouldStopGoingToFullScreen = false;
							     }
							}, 200);
			        	}
					}	
			    	return true;
			    }
		});
		
		LinearLayout laySeparator = new LinearLayout(this);
		laySeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(1, display)));
		laySeparator.setBackgroundColor(Color.rgb(221, 221, 221));
		
		layTabContent.addView(webview_0);
		
		layTabContent.addView(laySeparator);
    	
    	final TableLayout table = new TableLayout(this);
    	table.setColumnStretchable(0, true);
    	table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	
    	int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		
    	Cursor subsections = database.selectSubSectionsByParent(article_id, ageFrom, ageTo, dateFrom, dateTo);
    	if (subsections != null) 
    	{
            if (subsections.moveToFirst()) 
            {
            	Integer file_number = 0;
               	do 
               	{
               		// Same value on every pass; the tap and back handlers loop over ids 1 to this
               		// number.
               		subsectionCountForCurrentArticle =  subsections.getCount()-1;
               		final Integer curr_subsection_id = subsections.getInt(0);
               		
               		final String name = subsections.getString(2);
               		final String replaced_name = utilities.genderAware(name, "from_database", this);
               		
               		// the first subsection is the article body shown above
               		if (file_number > 0)
               		{
	               		final TableRow row = new TableRow(this);
	               		// The header row carries the subsection id, which the tap handler reads
	               		// back from the clicked view.
	               		row.setTag(curr_subsection_id);
	               		LinearLayout laySubCategory = new LinearLayout(this);
	                	laySubCategory.setOrientation(LinearLayout.VERTICAL); 
	                	laySubCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
	                	laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
	 
	                	TextView lblSubCategory = new TextView(this);
	                	lblSubCategory.setText(replaced_name);
	                	lblSubCategory.setTextSize(17);
	                	lblSubCategory.setTextColor(Color.BLACK);
	                	lblSubCategory.setTypeface(null, Typeface.BOLD);
	                	
	                	final LinearLayout layArrow = new LinearLayout(this);
	                	layArrow.setOrientation(LinearLayout.VERTICAL); 
	                	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
	                	// Arrow ids run from 101, matching the arrow loops in the tap and back
	                	// handlers.
	                	layArrow.setId(file_number + 100);
	                	
	                	ImageView imgArrow = new ImageView(this);
	                	imgArrow.setImageResource(R.drawable.form_arrow_down);
	                	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
	
	                	
	                	TableRow separator = new TableRow(this);
	                	separator.setBackgroundColor(Color.rgb(221, 221, 221));
	                	TextView lblDummy = new TextView(this);
	                	lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	                	
	                	final TableRow row_hidden = new TableRow(this);
	                	// Ids are compared as strings. The matching row starts expanded, its
	                	// header row gets id 10000 for onResume's scroll, and expanded_subsection
	                	// records the match.
	                	if (curr_subsection_id.toString().compareTo(subsection_id.toString()) != 0)
	                		row_hidden.setVisibility(View.GONE);
	                	else
	                	{
	                		row_hidden.setVisibility(View.VISIBLE);
	                		row.setId(10000);
	                		expanded_subsection = subsection_id;
	                	}
	                	
	                	// Row ids 1 to n are what the tap and back handlers look up in this table.
	                	row_hidden.setId(file_number);
	                	row_hidden.setTag(curr_subsection_id);
	                	
	                	final WebView article = new WebView(this);
	                	
	                	article.getSettings().setPluginsEnabled(true);
	                	article.getSettings().setJavaScriptEnabled (true);
	                	article.getSettings().setAllowFileAccess(true);
	                	article.getSettings().setAllowFileAccessFromFileURLs(false);
	                	article.getSettings().setAllowUniversalAccessFromFileURLs(false);
	                	article.setWebViewClient(new WebViewClient() {
	                		 @Override
		                        public void onPageFinished(WebView view, String url) {
	                			 	// hide the subsection title, it is shown in the row
	                			 	article.loadUrl("javascript:(function() { document.getElementsByTagName('h1')[0].style.display = 'none'; })()");
	                			 	// The layout parameters are applied only once loading has
	                			 	// finished.
	                			 	article.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                			 }
	                		 
	                		 @Override
			                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
						        	Log.v("URL", url);
			                		if (!url.contains("*f*f*f*FULL_SCREEN*f*f*f*"))
			                		{
			                			if (url.contains(".mp4"))
							        	{
							        		Intent intent = new Intent();
							        		intent.setClass(ArticlesActivity.this, StandAloneActivity.class);
							        		intent.putExtra("layout", "video");
							        		intent.putExtra("url", url);
							        		ArticlesActivity.this.startActivity(intent);
							        	}
							        	else
							        	{
							        		shouldStopGoingToFullScreen = true;
						        		
							        		String[] url_parts = url.split("/");
							        	    String article_id = url_parts[url_parts.length - 1];
							        	    
							        	    if (article_id.matches("\\d+:.+"))
							        	    {
							        	    	String[] ids = article_id.split(":"); 
							        	    	
							        	    	Integer art_id = Integer.parseInt(ids[0]);
							        	    	String subsection_name = ids[1];
							        	    	String decoded_subsection_name = "";
							        	    	try {
							        	    		decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8");
							        	    	} catch (UnsupportedEncodingException e) {}
							        	    	Cursor subsection = database.selectSubSectionByNameForArticle(decoded_subsection_name, art_id);
							        	    	Integer subsection_id = 0;
							        	    	if (subsection.moveToFirst())
							        	    	{
							        	    		subsection_id = utilities.getLastIntegerRecordFromCursor(subsection, 0);
							        	    	}
							        	    	subsection.close();
							        	    	
							        	    	showArticle(art_id, 0, subsection_id, 0, a_id);
							        	    	
							        	    	// Runs the delayed scroll of onResume so the view
							        	    	// moves to the subsection just expanded in the
							        	    	// linked article.
							        	    	onResume();
							        	    }
							        	    else
							        	    {
							        	    	try {
							        	    		Integer art_id = Integer.parseInt(article_id);
									        	    showArticle(art_id, 0, 0, 0, a_id);
							        	    	} catch (Exception e) {
							        	    		Intent i = new Intent(Intent.ACTION_VIEW);
								        	        i.setData(Uri.parse(url));
								        	        startActivity(i);
							        	    	}
							        	    }
							        	    Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
											     public void run() {
											    	 shouldStopGoingToFullScreen = false;
											     }
											}, 200);
							        	}
			                		}
						        	return true;
			                    }
	                		 
	                	});
	                	
	                	// The k-th cursor row reads file (k - 1).html. Example: the second
	                	// subsection reads 1.html, because 0.html is the body loaded above.
	                	String html = utilities.getHtmlFromFile(sdcard + "/" + utilities.GetAppFolder() + "/Articles/" + article_id + "/" + file_number + ".html");
	                	
	                	html = html.replaceAll("</embed", "<img src=\"../video_play.png\" border=\"0\" /></a");
			    		html = html.replaceAll("<embed", "<a");
			    		html = html.replaceAll("src=\"http://www.videos.example/video/", "href=\"http://www.videos.example/video/");
			    		
			    		html = html.replaceAll("<body>", "<body onclick=\"window.open('*f*f*f*FULL_SCREEN*f*f*f*')\">");
			    		
	                	// An empty file shows a dialog whose button closes the activity. The break
	                	// leaves the loop, so later subsections are not added, but the rows built
	                	// so far are still added below.
	                	if (html.length() < 1)
	                	{
	                		AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getString(R.string.missingData))
							       .setCancelable(false)
							       .setPositiveButton(getString(R.string.Okay), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							                finish();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
							break;
	                	}
				
						String replaced_html = utilities.genderAware(html, "from_html", this);
						article.loadDataWithBaseURL("file:///sdcard/" + utilities.GetAppFolder() + "/Articles/" + article_id + "/", replaced_html, "text/html", "UTF-8", null);
			    		
			    		laySubCategory.addView(lblSubCategory);
		            	layArrow.addView(imgArrow);
		            	row.addView(laySubCategory);
		            	row.addView(layArrow);
		            	row_hidden.addView(article);
		            	separator.addView(lblDummy);
		            	table.addView(row);
		            	table.addView(separator);
		            	table.addView(row_hidden);
			
				    	row.setOnClickListener(new View.OnClickListener() {
		                	public void onClick(View  v) {
		                		// s_id follows the tapped row, so a rotation rebuilds the article
		                		// with it open, and the manual flag makes the back button collapse
		                		// it first.
		                		final Integer clicked_subsection_id = (Integer) v.getTag();
		                		Integer is_opened = 0;
		                		s_id = clicked_subsection_id;
		                		userExpandedSubsectionManually = true;
		                		final ImageView imgSlideShow = (ImageView)findViewById(R.id.imgJustImage);
		                		final WebView wv0 = (WebView) findViewById(500);
	                			// Looks for the tapped subsection among the visible rows; if it is
	                			// already open, the tap does nothing.
	                			for (int i=1; i<=subsectionCountForCurrentArticle; i++)
			            		{
	                				final TableRow curr_row = (TableRow)table.findViewById(i);
	                				if (curr_row.getVisibility() == View.VISIBLE)
	                				{
	                					int height = curr_row.getHeight();
			        	        		if (clicked_subsection_id.toString().compareTo(curr_row.getTag().toString()) == 0)
			        	        		{
			        	        			is_opened = 1;
			        	        		}
	                				}
			            		}
		                		
		                		// only open a subsection that is not open yet
		                		if (is_opened == 0)
			        	        {
			        	        	// Collapses all rows and restores all arrows before opening
			        	        	// the tapped one, so at most one subsection is open.
			        	        	for (int i=1; i<=subsectionCountForCurrentArticle; i++)
			        	        	{
			        	        		table.findViewById(i).setVisibility(View.GONE);
			        	        	}
			        	        	for (int i=101; i<=(subsectionCountForCurrentArticle+100); i++)
			        	        	{
			        	        		table.findViewById(i).setVisibility(View.VISIBLE);
			        	        	}
				            	        	
				            	    layArrow.setVisibility(View.INVISIBLE);
				            	    
			        	    		Animation scaleAnimShow = new ScaleAnimToShow(1f, 1f, 1f, 0f, 500, row_hidden, true);
				                	
		                			row_hidden.startAnimation(scaleAnimShow);
				                   	
				                    Integer pixels_from_top = row.getTop();
				                    Integer scroll_height = table.getHeight();
				                    final Integer to_residue = scroll_height - pixels_from_top;
				                    
				                    scaleAnimShow.setAnimationListener(new Animation.AnimationListener() 
		            	            {
		            	                public void onAnimationEnd(Animation animation) 
		            	                {
		            	                	// Runs after the open animation so heights are final;
		            	                	// the target is the row top plus the body height plus
		            	                	// the header image height, the same sum onResume uses.
		            	                	scrMain.smoothScrollTo(0, row.getTop() + wv0.getHeight() + imgSlideShow.getHeight());
		            	                } 
		            	                public void onAnimationRepeat(Animation animation) {}
		            	                public void onAnimationStart(Animation animation) {}
		            	            });
			        	        }
		                	}
				    	});
	               }
               		file_number++;
               	}
               	while (subsections.moveToNext());
            }
    	}
    	subsections.close();
    	layTabContent.addView(table);
    	
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		layTopControls.removeAllViews();
		final ImageView btnBack = new ImageView(this);
		btnBack.setImageResource(R.drawable.back);
		btnBack.setPadding(utilities.convertDpToPx(10, display), 0, utilities.convertDpToPx(10, display), 0);
		layTopControls.addView(btnBack);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View  v) {
        		// first collapse a manually opened subsection
        		if (userExpandedSubsectionManually)
        		{
        			// Collapses every row and shows every arrow but stays in the article; the next
        			// back press leaves.
        			for (int i=1; i<=subsectionCountForCurrentArticle; i++)
        			{
	        			table.findViewById(i).setVisibility(View.GONE);
	        	        LinearLayout layArrow = (LinearLayout)findViewById(i + 100);
	        	        if (layArrow != null)
	        	        	layArrow.setVisibility(View.VISIBLE);
        			}
        			userExpandedSubsectionManually = false;
        		}
        		else
        		{
	        		btnBack.setImageResource(R.drawable.back_active);
	        		if (from_search == 0)
	        		{
		        		if (category_id != 0)
		        		{
		        			// Column 3 of the category row is its parent and column 4 its name. A
		        			// top-level category (parent 0) is reopened itself, otherwise its
		        			// parent is reopened. The name sent is the one read from category_id's
		        			// own row.
		        			Cursor category_parent = database.selectCategoryById(category_id);
		        			Integer category_parent_id = utilities.getLastIntegerRecordFromCursor(category_parent, 3);
		        			String category_parent_name = utilities.getLastStringRecordFromCursor(category_parent, 4);
		        			category_parent.close();
		        			
		        			Integer cat_id = 0;
		        			if (category_parent_id == 0)
		        			{
		        				cat_id = category_id;
		        			}
		        			else
		        			{
		        				cat_id = category_parent_id;
		        			}
		        			
		        			Intent intent = new Intent();
		    				intent.setClass(ArticlesActivity.this, MainActivity.class);
		    				intent.putExtra("tab", "articles");
		    				intent.putExtra("category_id", cat_id);
		    				intent.putExtra("category_name", category_parent_name);
		    				// Sends the last opened article so the rebuilt list can expand the
		    				// subcategory holding it.
		    				intent.putExtra("article_id", openArticleId);
		    				ArticlesActivity.this.startActivity(intent);
		    				ArticlesActivity.this.finish();
		        		}
		        		else
		        		{
		        			// With no category: if the article was not opened from a link, the
		        			// activity closes; otherwise the linking article is reopened.
		        			if (from_link_in_webview == 0)
		        				finish();
		        			else
		        			{
		        				Intent intent = new Intent();
			    				intent.setClass(ArticlesActivity.this, MainActivity.class);
			    				intent.putExtra("tab", "articles");
			    				intent.putExtra("article_id", from_link_in_webview);
			    				ArticlesActivity.this.startActivity(intent);
			    				ArticlesActivity.this.finish();
		        			}
		        		}
	        		}
	        		else
	        		{
	        			finish();
	        		}
        		}
        	}
		});
		// Trims and shows the title after a delay, once the top controls hold the back button.
		cropArticleTitle();
    }
    
    /**
     * Waits 900 ms on a background thread and then, on the UI thread, trims the title to fit and
     * makes it visible again. The delay gives the top bar and controls time to be laid out before
     * cutArticleTitle reads their widths.
     */
    public void cropArticleTitle()
	{
		new Thread() {
	   		    public void run() {
		   		    try{Thread.sleep(900);}catch(Exception e){}
		   		    runOnUiThread(new Runnable() {
		   		    	public void run()
		   		    	{
		   		    		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		   		    		
		   		    		cutArticleTitle();
		   		    		
		   		    		lblTitle.setVisibility(View.VISIBLE);
		   		    	}
		   		    });
		    	}
		}.start();
	}
    
	/**
	 * Measures the title with a default typeface at 25 times the display density in pixels, and
	 * compares it with the top bar's width minus the controls' width. While the text plus 15
	 * pixels does not fit, it drops the last five characters and appends "...".
	 */
	public void cutArticleTitle()
	{
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		RelativeLayout layTopBar = (RelativeLayout) findViewById(R.id.layTopBar);
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		
		String title = lblTitle.getText().toString();
		
		Paint paint = new Paint();
		Rect bounds = new Rect();
		paint.setTypeface(Typeface.DEFAULT);
		float densityMultiplier = this.getResources().getDisplayMetrics().density;
		float scaledPx = 25*densityMultiplier;
		paint.setTextSize(scaledPx);
		
		String cutedTitle = title;
		boolean notDone = true;
		
		// shorten the title until it fits next to the top controls
		while (notDone)
		{
			paint.getTextBounds(cutedTitle, 0, cutedTitle.length(), bounds);

			int title_width = bounds.width();
			
			Integer topbar_width = layTopBar.getWidth() - layTopControls.getWidth();
			
			if ((title_width + 15) >= topbar_width)
			{
				// After the first pass each round removes the previous "..." plus two characters.
				// Example: "ABCDEFGHIJ" becomes "ABCDE...", then "ABC...".
				cutedTitle = cutedTitle.substring(0, cutedTitle.length() - 5);
				cutedTitle = cutedTitle + "...";
			}
			else
			{
				lblTitle.setText(cutedTitle);
				notDone = false;
			}
		}
	}
    
    /**
     * Colours the bars, resets the title and both containers, and reads the intent extras to
     * choose the content. With no article id and an empty category name it shows the home grid
     * with the child picker. With an article but no category name it opens that article. Otherwise
     * it opens the category's second-level list.
     */
    public void configureArticles()
    {
    	RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.layTabBar);
		utilities.colorizeApplication(this, top_bar, tab_bar);
    	
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		
		lblTitle.setText(getString(R.string.lblHome));
    	layTopControls.removeAllViews();
		layTabContent.removeAllViews();

		Bundle extras = getIntent().getExtras();
		Integer article_id = extras.getInt("article_id");
		Integer category_id = extras.getInt("category_id");
		// getInt yields 0 when the extra is missing, and showArticle then expands no subsection
		// row unless one has id 0.
		Integer subsection_id = extras.getInt("subsection_id");
		String category_name = extras.getString("category_name");
		Integer from_search = extras.getInt("from_search");

		if (article_id == 0 && category_name.compareTo("") == 0)
		{
			populateArticles(layTabContent, layTopControls);
		}
		else
		{
			if (category_name.compareTo("") == 0)
			{
				int ageFrom = 0;
				int ageTo = 0;
				String dateFrom = "";
				String dateTo = "";
				Cursor article = database.selectArticleById(article_id, ageFrom, ageTo, dateFrom, dateTo);
				// Column 3 of the article row is its category, used later by the back button.
				Integer curr_category_id = utilities.getLastIntegerRecordFromCursor(article, 3);
				showArticle(article_id, curr_category_id, subsection_id, from_search, 0);
				article.close();
			}
			else
			{
				populateArticlesAndCategoriesSecondLevelList(category_id, category_name);
			}
		}
    }
	
	/**
	 * Wraps a WebView and shows a short toast with the text passed to doEchoTest, using that
	 * WebView's context.
	 */
	@SuppressWarnings("unused")
	public class JSInterface {
		 private WebView mAppView;
		
		 public JSInterface(WebView appView) {
			 mAppView = appView;
		 }
	
		 public void doEchoTest(String echo) {
			 Toast toast = Toast.makeText(mAppView.getContext(), echo,
			 Toast.LENGTH_SHORT);
			 toast.show();
		 }
	}
    
	/**
	 * Replaces the slideshow with the single-image header for an article. It sets hide_slide to 1
	 * so the timer and swipes stop switching panels, and loads Articles/article<id>.jpg. It puts
	 * the article name into the header and the gender-aware name into the title, which stays
	 * invisible until cropArticleTitle runs. It also gives the image a click listener that does
	 * nothing, replacing any earlier one.
	 */
	public void showArticleImage(Integer article_id, Integer category_id)
	{
		hide_slide = 1;
		
		Context parent = utilities.getDialogContext(getParent());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup group = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		FrameLayout layJustImage = (FrameLayout)findViewById(R.id.layJustImage);
		
		laySlideShow1.setVisibility(View.GONE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
		
		layJustImage.setVisibility(View.VISIBLE);
		LinearLayout layJustImageDescription = (LinearLayout)findViewById(R.id.layJustImageDescription);
		layJustImageDescription.setVisibility(View.GONE);
		
		ImageView imgSlideShow = (ImageView)findViewById(R.id.imgJustImage);
		TextView lblSlideShowMain = (TextView)findViewById(R.id.lblJustImageMain);
		TextView lblSlideShowSub = (TextView)findViewById(R.id.lblJustImageSub);
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		lblTitle.setVisibility(View.INVISIBLE);

		
		int ageFrom = 0;
		int ageTo = 0;
		String dateFrom = "";
		String dateTo = "";
		
		Bitmap bitmap;
		bitmap = utilities.decodeFile(sdcard + "/" + utilities.GetAppFolder() + "/Articles/article" + article_id + ".jpg", 200);
		imgSlideShow.setImageBitmap(bitmap);
		
		Cursor article = database.selectArticleById(article_id, ageFrom, ageTo, dateFrom, dateTo);
		if (article != null) 
		{
			if (article.moveToFirst()) 
			{
		       	do 
		       	{
		        	String name = article.getString(4);
		            
		        	lblSlideShowMain.setText(name);
		        	lblSlideShowSub.setText("");
		        	
		        	lblTitle.setText(utilities.genderAware(name, "from_database", this));
		        }
		        while (article.moveToNext());
		    }
		}
		article.close();
		
		imgSlideShow.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View  v) {
		       }
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rotation resizes the category tiles and masks and, when an article is open, rebuilds it
		// from the arguments stored by showArticle.
		super.onConfigurationChanged(newConfig);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		Context parent = utilities.getDialogContext(getParent());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup group = (RadioGroup) ((Activity) parent).findViewById(R.id.layTabBar);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// i runs from 5000 to 4999 + count and the lookup adds 1. Example: six categories give
			// ids 5001 to 5006 for tiles and 9001 to 9006 for masks.
			for (int i=5000; i<(5000 + count_top_level_categories); i++) {
				FrameLayout layImg = (FrameLayout)findViewById(i + 1);
				utilities.resizeSectionPicsDependsOnScreen(layImg, display);
			}
			
			for (int j=9000; j<(9000 + count_top_level_categories); j++) {
				LinearLayout layMask = (LinearLayout)findViewById(j + 1);
				utilities.resizeSectionMasksDependsOnScreen(layMask, display);
			}
			if (in_article == 1)	
			{
				show_bars = 0;
			}
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			for (int i=5000; i<(5000 + count_top_level_categories); i++) {
				FrameLayout layImg = (FrameLayout)findViewById(i + 1);
				utilities.resizeSectionPicsDependsOnScreen(layImg, display);
			}
			
			for (int j=9000; j<(9000 + count_top_level_categories); j++) {
				LinearLayout layMask = (LinearLayout)findViewById(j + 1);
				utilities.resizeSectionMasksDependsOnScreen(layMask, display);
			}
			if (in_article == 1)	
			{
				show_bars = 1;
			}
		}
		
		// rebuild the open article for the new orientation
		if (a_id != -1)
		{
			// Copies the manual-expansion flag so the reload keeps it; showArticle would otherwise
			// clear it.
			if (userExpandedSubsectionManually)
			{
				reloadArticleUserExpandedSubsectionManually = true;
			}
			else
			{
				reloadArticleUserExpandedSubsectionManually = false;
			}
			
			// Rebuilds with from_link_in_webview 0, so after a rotation the back button no longer
			// returns to a linking article.
			showArticle(a_id, c_id, s_id, f_s, 0);
		}
	}
        
    /**
     * Written on the UI thread and read by the timer threads, hence volatile.
     */
    volatile boolean destroyed = false;
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Stops the slide and reminder threads at their next wake-up before views are released.
    	destroyed = true;
		// Clears drawables below the root layout and then closes the database opened in onCreate.
		utilities.nullViewDrawablesRecursive(findViewById(R.id.layMain));
		
		System.gc();
		if(database != null) { database.close(); }
    }
    
    /**
     * Set to true when a link in an article is followed and back to false 200 ms later.
     */
    boolean shouldStopGoingToFullScreen = false;
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
      // Call onTouchEvent of SimpleGestureFilter class
      this.detector.onTouchEvent(me);
      // The gesture filter only observes; the event still goes through normal dispatch, so views
      // keep receiving touches.
      return super.dispatchTouchEvent(me);
    }
    @Override
    public void onSwipe(int direction) {
      // Only acts while swipe_slide is 1. Direction 3 moves forward and 4 back, while 1 and 2 only
      // play no_anim and keep next_slide at 0, so no panel changes. A move past 6 or below 1
      // yields 7 or 0, which match no branch below, so only the animation plays. The timer chain
      // keeps running unchanged.
      if (swipe_slide == 1)
      {
    	  TextView lblCurrSlide = (TextView) findViewById(R.id.lblCurrSlide);
    	  // Slide positions are kept only in this label, which showSlide and
    	  // showArticleFromCategory also write.
    	  Integer curr_slide = Integer.parseInt(lblCurrSlide.getText().toString());
    	  Integer next_slide = 0;
    	  Animation slide_animation = null;
    	  switch (direction) 
    	  {
    	  	case 1 :
    	  		slide_animation = AnimationUtils.loadAnimation(this, R.anim.no_anim);
    	  		break;
    	  	case 2 :
    	  		slide_animation = AnimationUtils.loadAnimation(this, R.anim.no_anim);
    	  		break;
    	  	case 3 :
    	  		next_slide = curr_slide + 1;
    	  		slide_animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
    	  		break;
    	  	case 4 :
    	  		next_slide = curr_slide - 1;
    	  		slide_animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
    	  		break;
    	  	default :
    	  		break;
    	  }
    	  FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
  		  FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
  		  FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
  		  FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
  		  FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
  		  FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
  		  
	      // Any other direction leaves slide_animation null.
	      laySlideShow1.startAnimation(slide_animation);
	      laySlideShow2.startAnimation(slide_animation);
	      laySlideShow3.startAnimation(slide_animation);
	      laySlideShow4.startAnimation(slide_animation);
	      laySlideShow5.startAnimation(slide_animation);
	      laySlideShow6.startAnimation(slide_animation);
      
	         // The branches below mirror showSlide: home content or category panels depending on
	         // slide_in_category, gated by hide_slide, with the same counter updates.
	         if (next_slide == 1) 
	         {
	        	 if (slide_in_category == 0)
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showDefaultSlide();
			         }
	        	 }
	        	 else
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showArticleFromCategory(1);
			         }
	        	 }
	        	 lblCurrSlide.setText("1");
	         }
	         if (next_slide == 2) 
	         { 
	        	 if (slide_in_category == 0)
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showRandomDiary(2);
			         }
	        	 }
	        	 else
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showArticleFromCategory(2);
			         }
	        	 }
	        	 lblCurrSlide.setText("2");
	         }
	         if (next_slide == 3) 
	         {
	        	 if (slide_in_category == 0)
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showRandomDiary(3);
			         }
	        	 }
	        	 else
	        	 {
		        	 if (hide_slide == 0)
			         {
		        		 showArticleFromCategory(3);
			         }
	        	 }
	        	 lblCurrSlide.setText("3");
	         }
	         if (next_slide == 4) 
	         {
	        	 if (number_of_subsections_in_slideshow >= showed_subsections)
	        	 {
	        		 if (slide_in_category == 0)
	        		 {
			        	 if (hide_slide == 0)
				         {
			        		 showRandomSubSection(4);
				         }
	        		 }
	        		 else
	        		 {
			        	 if (hide_slide == 0)
				         {
				        	 showArticleFromCategory(4);
				         }
	        		 }
	        		 showed_subsections++;
	        	 }
	        	 else
	        	 {
	        		 if (number_of_articles_in_slideshow >= showed_articles)
	        		 {
	        			 if (slide_in_category == 0)
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showRandomArticle(4);
					         }
	        			 }
	        			 else
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showArticleFromCategory(4);
					         }
	        			 }
	        			 showed_articles++;
	        		 }
	        	 }
	        	 lblCurrSlide.setText("4");
	         }
	         if (next_slide == 5) 
	         {
	        	 if (number_of_subsections_in_slideshow >= showed_subsections)
	        	 {
	        		 if (slide_in_category == 0)
	        		 {
			        	 if (hide_slide == 0)
				         {
				        	 showRandomSubSection(5);
				         }
	        		 }
	        		 else
	        		 {
			        	 if (hide_slide == 0)
				         {
				        	 showArticleFromCategory(5);
				         }
	        		 }
	        		 showed_subsections++;
	        	 }
	        	 else
	        	 {
	        		 if (number_of_articles_in_slideshow >= showed_articles)
	        		 {
	        			 if (slide_in_category == 0)
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showRandomArticle(5);
					         }
	        			 }
	        			 else
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showArticleFromCategory(5);
					         }
	        			 }
	        			 showed_articles++;
	        		 }
	        	 }
	        	 lblCurrSlide.setText("5");
	         }
	         if (next_slide == 6) 
	         {
	        	 if (number_of_subsections_in_slideshow >= showed_subsections)
	        	 {
	        		 if (slide_in_category == 0)
	        		 {
			        	 if (hide_slide == 0)
				         {
				        	 showRandomSubSection(6);
				         }
	        		 }
	        		 else
	        		 {
			        	 if (hide_slide == 0)
				         {
				        	 showArticleFromCategory(6);
				         }
	        		 }
	        		 showed_subsections = 0;
	        	 }
	        	 else
	        	 {
	        		 if (number_of_articles_in_slideshow >= showed_articles)
	        		 {
	        			 if (slide_in_category == 0)
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showRandomArticle(6);
					         }
	        			 }
	        			 else
	        			 {
				        	 if (hide_slide == 0)
					         {
				        		 showArticleFromCategory(6);
					         }
	        			 }
	        			 showed_subsections = 0;
	        		 }
	        	 }
	        	 lblCurrSlide.setText("6");
	         }
      }          	
    }
    
    
    @Override
    public void onDoubleTap() {
    }


	/**
	 * Used in category mode, where populateArticleFromCategory filled panels 1 to 6 in fixed
	 * order. It sets the slide label, hides all panels and shows the numbered one; numbers outside
	 * 1 to 6 leave every panel hidden.
	 */
	public void showArticleFromCategory(Integer curr_slide)
	{
		TextView lblCurrSlide = (TextView) findViewById(R.id.lblCurrSlide);
  		lblCurrSlide.setText(curr_slide.toString());
		
		FrameLayout laySlideShow1 = (FrameLayout)findViewById(R.id.laySlideShow1);
		FrameLayout laySlideShow2 = (FrameLayout)findViewById(R.id.laySlideShow2);
		FrameLayout laySlideShow3 = (FrameLayout)findViewById(R.id.laySlideShow3);
		FrameLayout laySlideShow4 = (FrameLayout)findViewById(R.id.laySlideShow4);
		FrameLayout laySlideShow5 = (FrameLayout)findViewById(R.id.laySlideShow5);
		FrameLayout laySlideShow6 = (FrameLayout)findViewById(R.id.laySlideShow6);
		
		laySlideShow1.setVisibility(View.GONE);
		laySlideShow2.setVisibility(View.GONE);
		laySlideShow3.setVisibility(View.GONE);
		laySlideShow4.setVisibility(View.GONE);
		laySlideShow5.setVisibility(View.GONE);
		laySlideShow6.setVisibility(View.GONE);
		
		if (curr_slide == 1)
		{
			laySlideShow1.setVisibility(View.VISIBLE);
		}
		if (curr_slide == 2)
		{
			laySlideShow2.setVisibility(View.VISIBLE);
		}
		if (curr_slide == 3)
		{
			laySlideShow3.setVisibility(View.VISIBLE);
		}
		if (curr_slide == 4)
		{
			laySlideShow4.setVisibility(View.VISIBLE);
		}
		if (curr_slide == 5)
		{
			laySlideShow5.setVisibility(View.VISIBLE);
		}
		if (curr_slide == 6)
		{
			laySlideShow6.setVisibility(View.VISIBLE);
		}
	}

}
