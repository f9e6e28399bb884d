/*
 * Shows a browsable tree of reading material, built from the local database and from HTML and
 * image files kept under the app folder on external storage. onCreate opens the database and calls
 * configureMore, which fills the content area with a settings row and the top-level category list.
 * Tapping a category swaps in its articles and expandable sub-categories; tapping an article
 * replaces the content with a WebView of its main page plus collapsible rows for its further
 * sections. Every screen is built in code into the same layTabContent container, and the deeper
 * screens put their own back button into layTopControls that rebuilds a higher level. Links inside
 * article pages are intercepted to open videos, e-mail, other articles or sections, or the system
 * browser, and the shared database connection is closed in onDestroy.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MoreActivity extends Activity
{
	Utilities utilities = new Utilities();
	/**
	 * Shared connection for every query on this screen; it is opened in onCreate before the first
	 * list is built and closed in onDestroy.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	Context mainContext = this;
	/**
	 * Root of external storage, filled in onCreate; every article and picture path is built as
	 * sdcard + "/" + app folder + "/MoreArticles/...".
	 */
	String sdcard = "";
	Integer show_bars = 1;
	/**
	 * Raised while an intercepted link is being handled in either WebView client and lowered again
	 * 200 ms later by a posted Runnable.
	 */
	boolean shouldStopGoingToFullScreen = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		sdcard = Environment.getExternalStorageDirectory().getPath();
		
		// Opened before configureMore so the category query in populateMoreCategoriesTopLevelList
		// has a live connection.
		database.openDataBase();
		
		// The layout must be inflated before any findViewById below, or those lookups return null.
		setContentView(R.layout.more);
		
		//Resize the top pic
		Display display = getWindowManager().getDefaultDisplay();
		
		FrameLayout laySlideShow = (FrameLayout) this.findViewById(R.id.laySlideShow);	
		utilities.resizeTopPicDependsOnScreen(laySlideShow, display);
		
		// Builds the first screen; the same method is later reused by the back buttons and the
		// missing-data dialog.
		configureMore();
	}
	
	/**
	 * Rebuilds the top-level screen. It is the target of the back buttons and of the missing-data
	 * dialog, so it resets the colours, title, header picture and top controls that deeper levels
	 * change.
	 */
	public void configureMore()
	{
		//Colorize the application
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.layTabBar);
		utilities.colorizeApplication(this, top_bar, tab_bar);
		
		//Display a static picture
		ImageView imgSlideShow = (ImageView) findViewById(R.id.imgSlideShow);
	   	// Replaces any category or article picture left from a deeper level with the fixed one.
	   	imgSlideShow.setImageResource(R.drawable.more_picture);
	   	imgSlideShow.setScaleType(ImageView.ScaleType.FIT_XY);
		
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
		final LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		
		//Set label text
		lblTitle.setText(getString(R.string.more));
		
		//Clear layout containers
		layTopControls.removeAllViews();
		// Clearing both containers removes the back button and any article views left from a
		// deeper level.
		layTabContent.removeAllViews();
		
		//Populate UI with Parent categories
		populateMore(layTabContent, layTopControls);

		// Must run after populateMore, which clears layTabContent before adding its table; in the
		// other order the category table would be removed again. This order also keeps the
		// settings row on top.
		populateMoreCategoriesTopLevelList(layTabContent);
	}
	
	/**
	 * Builds a one-row table with a Settings label and an arrow, followed by a grey separator row,
	 * and appends it to the cleared content area.
	 */
	public void populateMore(final LinearLayout layTabContent, final LinearLayout layTopControls)
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		//Clear layout container
		layTabContent.removeAllViews();
		
		//Create table
		TableLayout table = new TableLayout(this);
		// Column 0, the label, stretches so the arrow in column 1 is pushed to the right edge.
		table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    //Create row:1 column:1
	    TableRow row_settings = new TableRow(this);
    	final LinearLayout laySettings = new LinearLayout(this);
    	laySettings.setOrientation(LinearLayout.VERTICAL);
    	// Padding is given in dp and converted to pixels for this display, so the same 10 dp gives
    	// more pixels on a denser screen.
    	laySettings.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
    	laySettings.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	final TextView lblSettings = new TextView(this);
    	lblSettings.setText(getString(R.string.settings));
    	lblSettings.setTextSize(17);
    	lblSettings.setTextColor(Color.BLACK);
    	lblSettings.setTypeface(null, Typeface.BOLD);
    	
    	//Create Arrow
    	final LinearLayout layArrow = new LinearLayout(this);
    	layArrow.setOrientation(LinearLayout.VERTICAL);
    	layArrow.setPadding(0, utilities.convertDpToPx(9, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(9, display));
    	final ImageView imgArrow = new ImageView(this);
    	imgArrow.setImageResource(R.drawable.form_arrow);
    	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
    	
    	//Row style
	    TableRow separator = new TableRow(this);
	    // An empty TextView 2 dp tall on a light grey row draws the divider line between entries.
	    separator.setBackgroundColor(Color.rgb(221, 221, 221));
	    TextView lblDummy = new TextView(this);
	    lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	    
	    //Build row:1 column:1
	    laySettings.addView(lblSettings);
	    layArrow.addView(imgArrow);
	    row_settings.addView(laySettings);
	    row_settings.addView(layArrow);
	    separator.addView(lblDummy);
	    table.addView(row_settings);
	    table.addView(separator);
	    
	    //Set row callback click
	    row_settings.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	//Show form standalone
            	Intent intent = new Intent();
                // Opens the settings form in FormsActivity and finishes this activity, so leaving
                // the form does not return to this screen.
                intent.setClass(MoreActivity.this, FormsActivity.class);
                intent.putExtra("layout", "settings");
    			
                //Start form activity
                startActivity(intent);
                finish();
            }
        });

		//Add table
	    layTabContent.addView(table);
	}
	
	/**
	 * Queries the categories that have no parent and adds one tappable row per category; tapping a
	 * row replaces the content with that category's articles and sub-categories. An empty result
	 * still appends an empty table.
	 */
	public void populateMoreCategoriesTopLevelList(final LinearLayout layTabContent)
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		//Create table
		TableLayout table = new TableLayout(this);
		table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    //Fetch the top level categories
	    Cursor morecategoriesTbl = database.selectMoreCategoriesWithNoParent();
	    
	    //Only if EXISTS DATA
	    if (morecategoriesTbl != null && morecategoriesTbl.moveToFirst())
	    {
	    	do
	       	{
	    		// In this result column 2 holds the category id and column 4 its name; both are
	    		// final so the click listener below can capture them.
	    		final Integer morecategory_id = morecategoriesTbl.getInt(2);
	    		final String name = morecategoriesTbl.getString(4);	
	    		// Names read from the database are passed through genderAware in "from_database"
	    		// mode before they are shown.
	    		final String replaced_name = utilities.genderAware(name, "from_database", this);
	    		
  				//Create row:1 column:1
	    		TableRow row = new TableRow(this);
	        	final LinearLayout layMoreCategory = new LinearLayout(this);
	        	layMoreCategory.setOrientation(LinearLayout.VERTICAL);
	        	layMoreCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
	        	// The label cell is fixed at 290 dp wide instead of filling, which leaves room for
	        	// the arrow cell beside it.
	        	layMoreCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
	        	final TextView lblMoreCategory = new TextView(this);
	        	lblMoreCategory.setText(replaced_name);
	        	lblMoreCategory.setTextSize(17);
	        	lblMoreCategory.setTextColor(Color.BLACK);
	        	lblMoreCategory.setTypeface(null, Typeface.BOLD);
	        	lblMoreCategory.setPadding(0, 0, 0, 0);
	        	
	        	//Create Arrow
	        	final LinearLayout layArrow = new LinearLayout(this);
	        	layArrow.setOrientation(LinearLayout.VERTICAL);
	        	layArrow.setPadding(0, utilities.convertDpToPx(9, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(9, display));
	        	final ImageView imgArrow = new ImageView(this);
	        	imgArrow.setImageResource(R.drawable.form_arrow);
	        	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
	        	
	        	//Separator row
	    	    TableRow separator = new TableRow(this);
	    	    separator.setBackgroundColor(Color.rgb(221, 221, 221));
	    	    TextView lblDummy = new TextView(this);
	    	    lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	    	    
	    	    //Build row:1 column:1
	    	    layMoreCategory.addView(lblMoreCategory);
	    	    layArrow.addView(imgArrow);
	    	    row.addView(layMoreCategory);
	    	    row.addView(layArrow);
	    	    separator.addView(lblDummy);
	    	    table.addView(row);
	    	    table.addView(separator);
	    	    
	    		row.setOnClickListener(new View.OnClickListener()
	    	    {
	    	    	public void onClick(View v)
	    	        {
	    	    		// Each row's listener captures its own category id, so tapping the third
	    	    		// row opens the third category of the cursor.
	    	    		populateMoreArticlesAndMoreCategoriesSecondLevelList(layTabContent, morecategory_id);
	    	        }
	    	    });
	       	}
	    	while(morecategoriesTbl.moveToNext());
	    }
	    
	    //Close cursor
	    morecategoriesTbl.close();

		//Add table
	    layTabContent.addView(table);
	}
	
	/**
	 * Second level for one category: clears the content, lists its articles, then its
	 * sub-categories each with a collapsible article list, updates the header, and installs a back
	 * button that returns to configureMore.
	 */
	public void populateMoreArticlesAndMoreCategoriesSecondLevelList(final LinearLayout layTabContent, final Integer category_id)
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		//Clear layout container
		layTabContent.removeAllViews();
			
		//First list articles	
	    listMoreArticles(layTabContent, category_id, 0);
		
	    //List sub categories
	    listMoreSubCategories(layTabContent, category_id);
		
	    //Show category image after categories are checked for images
	    showCategoryImage(category_id);
	    
	    //Add a button
		LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
		// Clearing first keeps repeated visits from stacking several back buttons.
		layTopControls.removeAllViews();
		final ImageView btnBack = new ImageView(this);
		btnBack.setImageResource(R.drawable.back);
		btnBack.setPadding(utilities.convertDpToPx(10, display), 0, utilities.convertDpToPx(10, display), 0);
		layTopControls.addView(btnBack);
		
		//Set button callback click
	    btnBack.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	        {
	    		// The pressed image is set just before configureMore clears the top controls,
	    		// which removes this button.
	    		btnBack.setImageResource(R.drawable.back_active);
	    			
	    		//Display the list of categories
	        	configureMore();
	        }
	    });
	}
	
	/**
	 * Sets the title and, when <category id>.jpg exists in the MoreArticles folder, shows it as
	 * the header picture; for category 5 the file is MoreArticles/5.jpg. Without the file the
	 * header is left unchanged.
	 */
	public void showCategoryImage(Integer category_id)
	{
		TextView lblTitle = (TextView) findViewById(R.id.lblHome);
	    lblTitle.setText("More");
		
		//Get image file name
		String category_image = category_id + ".jpg";
		
		//Show images
		ImageView imgSlideShow = (ImageView) findViewById(R.id.imgSlideShow);
		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + category_image))
		{
			Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + category_image, 300);
			imgSlideShow.setImageBitmap(bitmap);
			imgSlideShow.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}
	
	/**
	 * Adds a table with one row per article whose parent is category_id; tapping a row opens it
	 * with showMoreArticle, passing category_id on so that article's back button can find its way
	 * back. padding_left is in pixels and indents the labels. It works on any container, so
	 * listMoreSubCategories reuses it for the articles nested under each sub-category.
	 */
	public void listMoreArticles(final LinearLayout layTabContent, final Integer category_id, final Integer padding_left)
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		//Create table
		TableLayout table = new TableLayout(this);
		table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
		//Fetch the articles of this category
	    Cursor articles = database.selectMoreArticlesByParent(category_id);
		
	    //Only if EXISTS DATA
	    if (articles != null && articles.moveToFirst())
	    {
	    	do
	       	{
	    		// As with the category query, column 2 holds the article id and column 4 its name.
	    		final Integer article_id = articles.getInt(2);
	    		final String name = articles.getString(4);	
	    		final String replaced_name = utilities.genderAware(name, "from_database", this);
	    		
  				//Create row:1 column:1
	    		TableRow row = new TableRow(this);
	        	final LinearLayout layArticle = new LinearLayout(this);
	        	layArticle.setOrientation(LinearLayout.VERTICAL);
	        	layArticle.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
	        	layArticle.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
	        	final TextView lblArticle = new TextView(this);
	        	lblArticle.setText(replaced_name);
	        	lblArticle.setTextSize(17);
	        	lblArticle.setTextColor(Color.BLACK);
	        	lblArticle.setTypeface(null, Typeface.BOLD);
	        	lblArticle.setPadding(padding_left, 0, 0, 0);
	        	
	        	//Create Arrow
	        	final LinearLayout layArrow = new LinearLayout(this);
	        	layArrow.setOrientation(LinearLayout.VERTICAL);
	        	// Article rows use 6 dp of vertical arrow padding, against 9 dp on category rows.
	        	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
	        	final ImageView imgArrow = new ImageView(this);
	        	imgArrow.setImageResource(R.drawable.form_arrow);
	        	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
	        	
	        	//Separator row
	    	    TableRow separator = new TableRow(this);
	    	    separator.setBackgroundColor(Color.rgb(221, 221, 221));
	    	    TextView lblDummy = new TextView(this);
	    	    lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	    	    
	    	    //Build row:1 column:1
	    	    layArticle.addView(lblArticle);
	    	    layArrow.addView(imgArrow);
	    	    row.addView(layArticle);
	    	    row.addView(layArrow);
	    	    separator.addView(lblDummy);
	    	    table.addView(row);
	    	    table.addView(separator);
	    	    
	    		row.setOnClickListener(new View.OnClickListener()
	    	    {
	    	    	public void onClick(View v)
	    	        {
	    	    		// Sub-section id 0 opens the article with its section rows collapsed,
	    	    		// unless one of its sections itself has id 0.
	    	    		showMoreArticle(article_id, category_id, 0);
	    	        }
	    	    });
	       	}
	    	while(articles.moveToNext());
	    }
	    
	    //Close cursor
	    articles.close();
	    
		//Add table
	    layTabContent.addView(table);
	}

	/**
	 * Lists the sub-categories of category_id as accordion rows. Each title row n carries an arrow
	 * with id 100 + n and is followed by a separator and a hidden row with id n that holds the
	 * sub-category's articles; n runs from 1 to the cursor count, so a click can reach every
	 * hidden row and arrow of this table by id.
	 */
	public void listMoreSubCategories(final LinearLayout layTabContent, final Integer category_id)
	{
		Display display = getWindowManager().getDefaultDisplay();
		
		//Create table for sub categories
		final TableLayout table = new TableLayout(this);
		table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    //Fetch the sub categories
	    Cursor subcategories = database.selectMoreCategoriesByParent(category_id);
	    
	    //Only if EXISTS DATA
	    if (subcategories != null && subcategories.moveToFirst())
	    {
	    	// index gives each sub-category its view ids: the third one gets hidden row id 3 and
	    	// arrow id 103.
	    	Integer index = 0;
	    	
	    	do
	       	{
	    		index++;
	    		
	    		// Total number of sub-categories; the click handler walks ids 1..count and
	    		// 101..count+100 with it.
	    		final Integer count = subcategories.getCount();
	    		final Integer subcategory_id = subcategories.getInt(2);
	    		final String name = subcategories.getString(4);	
	    		final String replaced_name = utilities.genderAware(name, "from_database", this);
	    		
  				//Create row:1 column:1
	    		TableRow row = new TableRow(this);
	        	final LinearLayout laySubCategory = new LinearLayout(this);
	        	laySubCategory.setOrientation(LinearLayout.VERTICAL);
	        	laySubCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
	        	laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
	        	final TextView lblSubCategory = new TextView(this);
	        	lblSubCategory.setText(replaced_name);
	        	lblSubCategory.setTextSize(17);
	        	lblSubCategory.setTextColor(Color.BLACK);
	        	lblSubCategory.setTypeface(null, Typeface.BOLD);
	        	
	        	//Create Arrow
	        	final LinearLayout layArrow = new LinearLayout(this);
	        	layArrow.setOrientation(LinearLayout.VERTICAL);
	        	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
	        	layArrow.setId(100 + index);
	        	final ImageView imgArrow = new ImageView(this);
	        	imgArrow.setImageResource(R.drawable.form_arrow_down);
	        	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
	        	
	        	//Separator row
	    	    TableRow separator = new TableRow(this);
	    	    separator.setBackgroundColor(Color.rgb(221, 221, 221));
	    	    TextView lblDummy = new TextView(this);
	    	    lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	    	    
	    		//Add hidden row for sub content
	    	    final TableRow row_hidden = new TableRow(this);
	    		// Starts collapsed and is only revealed when its title row is tapped.
	    		row_hidden.setVisibility(View.GONE);
	    		row_hidden.setId(index);
	    		
	    		//Add content into hidden layout
	    		LinearLayout laySubContent = new LinearLayout(this);
	    		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    		// Spanning both columns makes the nested article list as wide as label and arrow
	    		// together.
	    		params.span = 2;
	    	    laySubContent.setLayoutParams(params);
	    	    // Nested articles are indented 20 dp and open with this sub-category as their
	    	    // category_id. For sub-category 8 under category 5, the back button of such an
	    	    // article looks up parent 5 and shows category 5's list again.
	    	    listMoreArticles(laySubContent, subcategory_id, utilities.convertDpToPx(20, display));
	    	    
	    	    //Build row:1 column:1
	    	    laySubCategory.addView(lblSubCategory);
	    	    layArrow.addView(imgArrow);
	    	    row.addView(laySubCategory);
	    	    row.addView(layArrow);
	    	    row_hidden.addView(laySubContent);
	    	    separator.addView(lblDummy);
	    	    table.addView(row);
	    	    table.addView(separator);
	    	    // The hidden row is added after the separator, so it opens directly below its
	    	    // title row's divider.
	    	    table.addView(row_hidden);
	    	    
	    		row.setOnClickListener(new View.OnClickListener()
	    	    {
	    	    	// Accordion behaviour: collapse every hidden row, show every arrow again, then
	    	    	// hide this row's arrow and animate its content open. With 3 sub-categories,
	    	    	// tapping the second hides rows 1 to 3, shows arrows 101 to 103, then hides
	    	    	// arrow 102 and reveals row 2.
	    	    	public void onClick(View v)
	    	        {
	    	    		//First turn off all visibility
	    	    		for (int i=1; i<=count; i++)
	    	    		{
	    	    			// findViewById on the table only searches inside this table, so these
	    	    			// small ids do not reach views in other containers.
	    	    			table.findViewById(i).setVisibility(View.GONE);
	    	    		}
	    	    		//Turn on all visibile so that next click there is no need for this processing
	    	    		for (int i=101; i<=count+100; i++)
	    	    		{
	    	    			table.findViewById(i).setVisibility(View.VISIBLE);
	    	    		}
	    	    		//Hide arrow
	    	    		layArrow.setVisibility(View.INVISIBLE);
	    	    		
	    	    		int duration = 500;
	    	    		// Starts the reveal animation on the captured hidden row, lasting duration
	    	    		// milliseconds.
	    	    		ScaleAnimToShow anim = new ScaleAnimToShow(1, 1, 1, 0, duration, row_hidden, true);
	    	    		row_hidden.startAnimation(anim);
	    	        }
	    	    });
	       	}
	    	while(subcategories.moveToNext());
	    }
	    
	    //Close cursor
	    subcategories.close();

		//Add table
	    layTabContent.addView(table);
	}
	
	/**
	 * Replaces the content with one article: header picture and title, a WebView of its main page
	 * 0.html, a divider, and one collapsible row per further section, each with its own numbered
	 * HTML file. subsection_id names a section to show already expanded; category_id only decides
	 * where the back button goes, 0 meaning the top-level list. Links inside the pages can call
	 * this method again, replacing the whole screen with another article.
	 */
	public void showMoreArticle(final Integer article_id, final Integer category_id, final Integer subsection_id)
	{
		Context mContext = utilities.getDialogContext(this.getParent());
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);
		Activity activity = (Activity) mContext;
		final RadioGroup group = (RadioGroup) activity.findViewById(R.id.layTabBar);
		final Context context = this;
		
		//Display dimensions
		Display display = getWindowManager().getDefaultDisplay();
		
		//Set the image
		showMoreArticleImage(article_id, category_id);
		
		//Add content for main content container
		final LinearLayout layTabContent = (LinearLayout) findViewById(R.id.layTabContent);
		// Everything from the previous screen is removed; the main WebView, divider and section
		// table are appended below in that order.
		layTabContent.removeAllViews();
		
		//Create WebView	
		final WebView mainWebView = new WebView(this);
		//Enable flash inside webview
		mainWebView.getSettings().setPluginsEnabled(true);
		//Enable JavaScript
        mainWebView.getSettings().setJavaScriptEnabled(true);
        //Give access to file URLs
        mainWebView.getSettings().setAllowFileAccess(true);
        //Keep the page's script from reading other files
        mainWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mainWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //Get an ID
		mainWebView.setId(500);
		
		// The main page is loaded only when MoreArticles/<article id>/0.html exists; otherwise an
		// empty WebView is still added.
		if (utilities.isFileExist(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_id + "/0.html"))
		{
			String html = utilities.getHtmlFromFile(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_id + "/0.html");
			// Each embed becomes a link wrapping the play icon and the video host's src attribute
			// becomes href, so a tap turns into a navigation that the client below sends to the
			// video player. replaceAll reads its first argument as a regular expression, so new
			// patterns with special characters need escaping.
			html = html.replaceAll("</embed", "<img src=\"../video_play.png\" border=\"0\" /></a");
			html = html.replaceAll("<embed", "<a");	
			html = html.replaceAll("src=\"http://www.media-provider.example/video/", "href=\"http://www.media-provider.example/video/");
			// A tap anywhere in the body opens a URL carrying the FULL_SCREEN marker, which the
			// client below consumes without any further action.
			html = html.replaceAll("<body>", "<body onclick=\"window.open('*f*f*f*FULL_SCREEN*f*f*f*')\">");
			// Only the main page gets this injected head with the paragraph font; the section
			// pages below are rewritten without it.
			html = html.replaceAll("<html>", "<html><head><style type=\"text/css\">p{font-family: times;}</style></head>");
			
			//Gender aware
			String replaced_html = utilities.genderAware(html, "from_html", this);
			
			// The base URL lets relative references resolve inside the article's folder, so
			// ../video_play.png points to the play icon directly in MoreArticles.
			mainWebView.loadDataWithBaseURL("file:///sdcard/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_id + "/", replaced_html, "text/html", "UTF-8", null);
			
			final TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mainWebView.setLayoutParams(params);
		}
		
		mainWebView.setWebViewClient(new WebViewClient() 
    	{
    		// Decides every link tap in the main page; returning true means the WebView itself
    		// never navigates. Marker URLs are ignored, .mp4 URLs open StandAloneActivity in its
    		// video layout, and any other URL is routed by its last path segment.
    		public boolean shouldOverrideUrlLoading(WebView view, String url) 
    		{	
    			if (!url.contains("*f*f*f*FULL_SCREEN*f*f*f*"))
    			{
    				if (url.contains(".mp4"))
    				{
    					Intent intent = new Intent();
    	                intent.setClass(MoreActivity.this, StandAloneActivity.class);
    	                intent.putExtra("layout", "video");
    	                intent.putExtra("url", url);
    	                startActivity(intent);
    				}
    				else
    				{
    					shouldStopGoingToFullScreen = true;
	    					
		    			String[] url_parts = url.split("/");
						// The last "/"-separated part of the URL picks the target; a link ending
						// in /34:Sleep%20tips yields 34:Sleep%20tips.
						final String article_id = url_parts[url_parts.length-1];
						
						// Any URL containing @ is handled as e-mail: mailto: is stripped and the
						// rest goes to a send chooser with empty subject and text.
						if (url.contains("@"))
						{
							final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/html");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.replace("mailto:", "") });
							intent.putExtra(Intent.EXTRA_SUBJECT, "");
							intent.putExtra(Intent.EXTRA_TEXT, "");
							startActivity(Intent.createChooser(intent, ""));	
						}
						//Link to a subsection of an article (id:name)
		    			else if (article_id.matches("\\d+:.+"))
		    			{
		    				// 34:Sleep%20tips splits into article 34 and the URL-encoded section
		    				// name, which decodes to Sleep tips.
		    				String[] ids = article_id.split(":");
		    				
		    				Integer art_id = Integer.parseInt(ids[0]);
		    				String subsection_name = ids[1];
		    				String decoded_subsection_name = "";
		    				
		    				//Decode special chars
		    				try {
		    					// UTF-8 is always available in Java, so the catch below keeps the
		    					// empty name only as a fallback.
		    					decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8");
		    				} catch (UnsupportedEncodingException e) {
		    					//Keep the empty name
		    				}
		    				
		    				//Get the sub section id by name
		    				Cursor subsection = database.selectSubSectionByNameForArticle(decoded_subsection_name, art_id);
		    				//Attempt to get the subsection id
		    				Integer subsection_id = 0;	
		    				// With no matching section subsection_id stays 0; otherwise the last
		    				// record's column 0 is taken as the id to expand.
		    				if (subsection.moveToFirst())
		    					subsection_id = utilities.getLastIntegerRecordFromCursor(subsection, 0);
		    				subsection.close();
		    				
		    				//Display the article by this ID with subsection
		    				showMoreArticle(art_id, 0, subsection_id);
		    			}
		    			else
		    			{
		    				//Assume this is the article ID
		    				Integer art_id;
		    				
		    				try
		    				{
		    					// A purely numeric segment such as 7 opens article 7 with category
		    					// 0, so its back button leads to the top-level list; any other
		    					// segment makes parseInt throw and the URL is handed to the system
		    					// with ACTION_VIEW.
		    					art_id = Integer.parseInt(article_id);
		    					
		    					//Display the article by this ID
		    					showMoreArticle(art_id, 0, 0);
		    				}
		    				catch (Exception ex)
		    				{
		    					//Otherwise let the OS open the link
		    					Intent i = new Intent(Intent.ACTION_VIEW);
		    					i.setData(Uri.parse(url));
		    					startActivity(i);
		    				}
		    			}
		    			
		    			Handler handler = new Handler();
		                // The Handler is bound to the thread running this callback, which lowers
		                // the flag there 200 ms after the link was handled.
		                handler.postDelayed(new Runnable() 
		                {
		                   public void run() 
		                   {
		                	   shouldStopGoingToFullScreen = false;
		                   }
		                }, 200);
    				}
    			}
    			
    			// True is returned for every URL, including the ignored marker URLs.
    			return true;
    		}
    	});
		
		//Add separator
		LinearLayout laySeparator = new LinearLayout(this);
		// A 1 dp grey strip separates the main page from the section rows.
		laySeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(1, display)));
		laySeparator.setBackgroundColor(Color.rgb(221, 221, 221));
		
		layTabContent.addView(mainWebView);
		layTabContent.addView(laySeparator);
		
		//Create table for sub sections
		final TableLayout table = new TableLayout(this);
		table.setColumnStretchable(0, true);
	    table.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    //Fetch sub sections
	    Cursor subsections = database.selectMoreSubSectionsByParent(article_id);
	    
	    //Only if EXISTS DATA
	    if (subsections != null && subsections.moveToFirst())
	    {
	    	// file_number is the position in the cursor: 0 is the main page already shown from
	    	// 0.html, and each later section n loads n.html and uses ids n for its content row and
	    	// 100 + n for its arrow.
	    	Integer file_number = 0;
	    	
	    	do
	       	{
    			// Counts only the sections that get rows: 4 sections in the cursor give count 3,
    			// so the click handler walks ids 1 to 3 and 101 to 103.
    			final Integer count = subsections.getCount() - 1;
	    		// In this result column 0 holds the section id and column 2 its name.
	    		final Integer curr_subsection_id = subsections.getInt(0);
	    		final String name = subsections.getString(2);	
	    		final String replaced_name = utilities.genderAware(name, "from_database", this); 
	    		
	    		if (file_number > 0) // If it's first main article, we don't need to show it twice as it already being displayed to the top!!!
	    		{
	    			
	    		//Create row:1 column:1
	    		final TableRow row = new TableRow(this);
	        	final LinearLayout laySubCategory = new LinearLayout(this);
	        	laySubCategory.setOrientation(LinearLayout.VERTICAL);
	        	laySubCategory.setPadding(utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(10, display));
	        	laySubCategory.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), LayoutParams.WRAP_CONTENT));
	        	final TextView lblSubCategory = new TextView(this);
	        	lblSubCategory.setText(replaced_name);
	        	lblSubCategory.setTextSize(17);
	        	lblSubCategory.setTextColor(Color.BLACK);
	        	lblSubCategory.setTypeface(null, Typeface.BOLD);
	        	
	        	//Create Arrow
	        	final LinearLayout layArrow = new LinearLayout(this);
	        	layArrow.setOrientation(LinearLayout.VERTICAL);
	        	layArrow.setPadding(0, utilities.convertDpToPx(6, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(6, display));
	        	layArrow.setId(100 + file_number);
	        	final ImageView imgArrow = new ImageView(this);
	        	imgArrow.setImageResource(R.drawable.form_arrow_down);
	        	imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
	        	
	        	//Separator row
	    	    TableRow separator = new TableRow(this);
	    	    separator.setBackgroundColor(Color.rgb(221, 221, 221));
	    	    TextView lblDummy = new TextView(this);
	    	    lblDummy.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, utilities.convertDpToPx(2, display)));
	    	    
	    		//Add hidden row for sub content
	    	    final TableRow row_hidden = new TableRow(this);
	    	    // Compares the ids as strings, which only matches equal values; the section named
	    	    // by subsection_id starts expanded and every other one collapsed.
	    	    if (curr_subsection_id.toString().compareTo(subsection_id.toString()) != 0) //Hide unless this is the requested sub section
	    	    {
	    	    	row_hidden.setVisibility(View.GONE);
	    	    }
	    	    row_hidden.setId(file_number);
	    	    
	    		//Add content into hidden layout
	    	    final WebView subWebView = new WebView(this);
	    	    //Enable flash inside webview
	    	    subWebView.getSettings().setPluginsEnabled(true);
	    	    //Enable JavaScript
	    	    subWebView.getSettings().setJavaScriptEnabled(true);
	    	    //Give access to file URLs
	    	    subWebView.getSettings().setAllowFileAccess(true);
	    	    //Keep the page's script from reading other files
	    	    subWebView.getSettings().setAllowFileAccessFromFileURLs(false);
	    	    subWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    	    subWebView.setWebViewClient(new WebViewClient() 
	            { 		
	            	//Hide the heading and size the view once the page has loaded
	            	public void onPageFinished(WebView view, String url) 
	            	{
	            		// Runs after each page load: a script hides the first h1 of the section
	            		// page, which needs the JavaScript enabled above, then the view is given
	            		// wrap-content size.
	            		subWebView.loadUrl("javascript:(function() { document.getElementsByTagName('h1')[0].style.display = 'none'; })()");
	            		
	            		final TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	            		subWebView.setLayoutParams(params);
	            	} 
	            	
                    // Same routing as the main page client, except there is no e-mail branch: a
                    // mailto link has neither a digits:name nor a numeric last segment, so it
                    // reaches the ACTION_VIEW fallback.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) 
                	{
                    	if (!url.contains("*f*f*f*FULL_SCREEN*f*f*f*"))
            			{
                    		if (url.contains(".mp4"))
                    		{
                    			Intent intent = new Intent();
    	    	                intent.setClass(MoreActivity.this, StandAloneActivity.class);
    	    	                intent.putExtra("layout", "video");
    	    	                intent.putExtra("url", url);
    	    	                startActivity(intent);
                    		}
                    		else
                    		{
                    			shouldStopGoingToFullScreen = true;
    			    			
    			    			String[] url_parts = url.split("/");
    							final String article_id = url_parts[url_parts.length-1];
    			    			
    			    			//Link to a subsection of an article (id:name)
    			    			if (article_id.matches("\\d+:.+"))
    			    			{
    			    				String[] ids = article_id.split(":");
    			    				
    			    				Integer art_id = Integer.parseInt(ids[0]);
    			    				String subsection_name = ids[1];
    			    				String decoded_subsection_name = "";
    			    				
    			    				//Decode special chars
    			    				try {
    			    					decoded_subsection_name = URLDecoder.decode(subsection_name, "UTF-8");
    			    				} catch (UnsupportedEncodingException e) {
    			    					//Keep the empty name
    			    				}
    			    				
    			    				//Get the sub section id by name
    			    				Cursor subsection = database.selectSubSectionByNameForArticle(decoded_subsection_name, art_id);
    			    				//Attempt to get the subsection id
    			    				Integer subsection_id = 0;	
    			    				if (subsection.moveToFirst())
    			    					subsection_id = utilities.getLastIntegerRecordFromCursor(subsection, 0);
    			    				subsection.close();
    			    				
    			    				//Display the article by this ID with subsection
    			    				showMoreArticle(art_id, 0, subsection_id);
    			    			}
    			    			else
    			    			{
    			    				try
    			    				{
    			    					Integer art_id = Integer.parseInt(article_id);
    			    					
    			    					//Display the article by this ID
    			    					showMoreArticle(art_id, 0, 0);
    			    				}
    			    				catch (Exception ex)
    			    				{
    			    					//Otherwise let the OS open the link
    			    					Intent i = new Intent(Intent.ACTION_VIEW);
    			    					i.setData(Uri.parse(url));
    			    					startActivity(i);
    			    				}
    			    			}
    			    			
    			    			Handler handler = new Handler();
    			                handler.postDelayed(new Runnable() 
    			                {
    			                   public void run() 
    			                   {
    			                	   shouldStopGoingToFullScreen = false;
    			                   }
    			                }, 200);
                    		}
            			}
    	    			
    	    			return true;
        	        }	
        	    });
	    	    
	    			// Section n is read from the same folder as the main page; the first section
	    			// row of article 12 reads MoreArticles/12/1.html.
	    			String html = utilities.getHtmlFromFile(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_id + "/" + file_number + ".html");
	    			html = html.replaceAll("</embed", "<img src=\"../video_play.png\" border=\"0\" /></a");
	    			html = html.replaceAll("<embed", "<a");	
	    			html = html.replaceAll("src=\"http://www.media-provider.example/video/", "href=\"http://www.media-provider.example/video/");
	    			html = html.replaceAll("<body>", "<body onclick=\"window.open('*f*f*f*FULL_SCREEN*f*f*f*')\">");
	    			
	    			//Gender aware
	    	    	String replaced_html = utilities.genderAware(html, "from_html", context);
	    	    	
	    	    	//Add this html into the WebView
	    			subWebView.loadDataWithBaseURL("file:///sdcard/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_id + "/", replaced_html, "text/html", "UTF-8", null);
	    	    	
	    	    	//Build row:1 column:1
	    	    	laySubCategory.addView(lblSubCategory);
	    	    	layArrow.addView(imgArrow);
	    			row.addView(laySubCategory);
	    	    	row.addView(layArrow);
	    			// Each section's WebView sits in its hidden row and loads now, but only shows
	    			// once the row is expanded.
	    			row_hidden.addView(subWebView);
	    			separator.addView(lblDummy);
	    			table.addView(row);
	    			table.addView(separator);
	    			table.addView(row_hidden);
	    			
	    			row.setOnClickListener(new View.OnClickListener()
	    	    	{
	    	    	   	// Same accordion as the sub-category list, plus a delayed scroll to the
	    	    	   	// opened section. The scroll target is this row's top plus the main page
	    	    	   	// and header heights: a row at 120 px, a 900 px main page and a 300 px
	    	    	   	// header give 1320.
	    	    	   	public void onClick(View v)
	    	    	    {
	    	    	   		final ImageView imgSlideShow = (ImageView) findViewById(R.id.imgSlideShow);
	    	    	   		// Finds the main page view by the id 500 it was given when created.
	    	    	   		final WebView mainWebView = (WebView) findViewById(500);
	    	    	   		
    	    	    		int total_hidden_height = 0;
    	    	    		
    	    	    		//Sum the heights of the rows that are open
    	    	    		for (int i=1; i<=count; i++)
    	    	    		{
    	    	    			TableRow curr_row = (TableRow) table.findViewById(i);
    	    	    			if (curr_row.getVisibility() == View.VISIBLE)
    	    	    			{
    	    	    				total_hidden_height += curr_row.getHeight();
    	    	    			}
    	    	    		}
    	    	    		int top_of_row = row.getTop();
    	    	    		
    	    	    		final int content_offset = table.getHeight() + imgSlideShow.getHeight();
    	    	    		
    	    	    		// Views may only be touched on the UI thread, so the background thread
    	    	    		// just sleeps one second and then posts the scroll back with
    	    	    		// runOnUiThread; the wait is longer than the 500 ms reveal.
    	    	    		new Thread() 
    	    				{
    	    				    public void run() 
    	    				    {
    	    				    	//Wait a second, then scroll to the opened row on the UI thread
	    	    					try 
	    	    					{
	    	    					    Thread.sleep(1000);
	    	    					} 
	    	    					catch (Exception e) 
	    	    					{
	    	    					}
	    	    					
    	    				        runOnUiThread(new Runnable() 
    	    				        {
    	    				            public void run() 
    	    				            {
    	    				    	   		try
    	    				    		    {
    	    				    	   			ScrollView scrMain = (ScrollView) findViewById(R.id.srcMainMore);
    	    				    	   			int int_top_of_row = 0;
    	    				    	   			// Each height is read in its own try, so one failure
    	    				    	   			// leaves only that term at 0 instead of cancelling
    	    				    	   			// the whole scroll.
    	    				    	   			try
    	    				    	   			{
    	    				    	   				int_top_of_row = row.getTop();
    	    				    	   			}
    	    				    	   			catch(Exception ex) {}
    	    				    	   			int int_mainWebView_height = 0;
    	    				    	   			try
    	    				    	   			{
    	    				    	   				int_mainWebView_height = mainWebView.getHeight();
    	    				    	   			}
    	    				    	   			catch(Exception ex) {}
    	    				    	   			int int_imgSlideShow_height = 0;
    	    				    	   			try
    	    				    	   			{
    	    				    	   				int_imgSlideShow_height = imgSlideShow.getHeight();
    	    				    	   			}
    	    				    	   			catch(Exception ex) {}
    	    				    		        scrMain.smoothScrollTo(0, int_top_of_row + int_mainWebView_height + int_imgSlideShow_height);
    	    				    		    }
    	    				    		    catch(Exception e)
    	    				    		    {
    	    				    		        e.printStackTrace();
    	    				    		    }
    	    				            }
    	    				        });
    	    				    }
    	    				}.start();
    	    	    		
    	    	    		//Turn off all visibility
    	    	    		for (int i=1; i<=count; i++)
    	    	    		{
    	    	    			table.findViewById(i).setVisibility(View.GONE);
    	    	    		}
    	    	    		//Turn on all visibility so that next click there is no need for this processing
    	    	    		for (int i=101; i<=count+100; i++)
    	    	    		{
    	    	    			table.findViewById(i).setVisibility(View.VISIBLE);
    	    	    		}
    	    	    		//Hide arrow
    	    	    		layArrow.setVisibility(View.INVISIBLE);
    	    	    		
    	    	    		final int duration = 500;
    	    	    		
    	    	    		ScaleAnimToShow anim = new ScaleAnimToShow(1, 1, 1, 0, duration, row_hidden, true);
    	    	    		row_hidden.startAnimation(anim);
    	    	    	}
    	    	    });
	    		}
	    		
	    		// Counts every cursor row, the skipped main page included, so file numbers and ids
	    		// follow cursor order.
	    		file_number++;
	       	}
	    	while(subsections.moveToNext());
	    }
	    
	    //Close cursor
	    subsections.close();
		
	    //Add sub sections table
	    layTabContent.addView(table);
		
	    
	    //Add a button
	 	LinearLayout layTopControls = (LinearLayout) findViewById(R.id.layTopControls);
	 	// Replaces the back button left by the previous screen.
	 	layTopControls.removeAllViews();
	 	final ImageView btnBack = new ImageView(this);
	 	btnBack.setImageResource(R.drawable.back);
	 	btnBack.setPadding(utilities.convertDpToPx(10, display), 0, utilities.convertDpToPx(10, display), 0);
	 	layTopControls.addView(btnBack);
	 		
	 	//Set button callback click
	    btnBack.setOnClickListener(new View.OnClickListener()
	    {
	     	public void onClick(View v)
	        {
	     		btnBack.setImageResource(R.drawable.back_active);
	     		
	     		// Articles opened from a list carry their category; articles opened through a link
	     		// get 0 and go back to the top-level list.
	     		if (category_id != 0)
	     		{
					Integer cat_id; 
					Cursor category_parent = database.selectCategoryParent(category_id);
     				// Column 0 of the result is read as the parent id: category 8 with parent 5
     				// gives 5 and the list of category 5 is shown; a top-level category gives 0
     				// and its own list is shown again.
     				Integer category_parent_id = utilities.getLastIntegerRecordFromCursor(category_parent, 0);
     				Integer category_label_id = 0;
     				category_parent.close();
	    			
	     			if (category_parent_id == 0)
	     			{
	     				//Specific category
	     				cat_id = category_id;
	     			}
	     			else
	     			{
	    				//Parent
	    				cat_id = category_parent_id;
	    			}
	     			
	     			populateMoreArticlesAndMoreCategoriesSecondLevelList(layTabContent, cat_id);
	     		}
	     		else
	     		{
	     			//Display the list of categories
		        	configureMore();
	     		}
	        }
	    });
	}
	
	/**
	 * Puts the article's name in the title and shows morearticle<id>.jpg from the MoreArticles
	 * folder as the header, e.g. morearticle12.jpg for article 12. When decodeFile returns null, a
	 * dialog reports missing data and its button returns to configureMore.
	 */
	public void showMoreArticleImage(Integer article_id, Integer category_id)
	{
		Context mContext = utilities.getDialogContext(this.getParent());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layTopBar);
		Activity activity = (Activity) mContext;
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.layTabBar);
		
		//Label
		TextView lblTitle = (TextView) findViewById(R.id.lblHome); 
		
		//Set the article name
		Cursor article = database.selectMoreArticleById(article_id);
		// Column 4 of the last record for this article is read as its name.
		String article_name = utilities.getLastStringRecordFromCursor(article, 4);
		article.close();
		
		//Set label
		lblTitle.setText(article_name);
		
		//Get image file name
		String article_image = "morearticle" + article_id + ".jpg";
		
		//Show images
		ImageView imgSlideShow = (ImageView) findViewById(R.id.imgSlideShow);
		Bitmap bitmap = utilities.decodeFile(sdcard + "/" + Utilities.GetAppFolder() + "/MoreArticles/" + article_image, 300);
		if (bitmap != null)
		{
			imgSlideShow.setImageBitmap(bitmap);
			// An empty click handler is set on the header picture, so a tap on it does nothing.
			imgSlideShow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
				}
			});
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) keeps Back and outside taps from closing the dialog; only the
			// button does, and it also rebuilds the top-level list.
			builder.setMessage(getString(R.string.missingData)).setCancelable(false
			).setPositiveButton(getString(R.string.Okay), new DialogInterface.OnClickListener() 
    		{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					
					//Display the list of categories
		        	configureMore();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
    	//Unbind drawables
    	utilities.nullViewDrawablesRecursive(findViewById(R.id.layMain));

        // Only a request; the runtime decides whether to collect now.
        System.gc();
        
        // Closes the connection opened in onCreate once the drawables have been released.
        if (database != null)
        {
        	database.close();
        }
    }
}
