/*
 * Runs a live search over diary entries and articles as the user types. Each change to the search
 * box calls search, which shows a searching placeholder and gives two Runnables to a SearchThread.
 * The first Runnable queries diaries into diariesTemp and scans article names and subsection HTML
 * files on external storage into the articles_id, articles_names and articles_text arrays. The
 * second turns those fields into clickable table rows, so prepareArticlesResults has to finish
 * before populateArticleResults reads what it left. Article rows pass through genderAware, which
 * reads the active child's gender from preferences and the database to fill in pronoun
 * placeholders.
 */
package dk.ralvotra.babyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search screen. Every change to a non-empty search text starts a SearchThread with two Runnables. The
 * first gathers diary and article matches into fields, and the second builds the result rows from
 * them.
 */
public class SearchActivity extends Activity {
	
	Utilities utilities = new Utilities();
	/**
	 * Created with the activity, opened in onCreate and closed in onDestroy. It serves the search
	 * queries and the per-row child lookups.
	 */
	DataBaseHelper database = new DataBaseHelper(this);
	Context mainContext = this;
	/**
	 * Diary cursor handed from the first search Runnable to the second, which copies it into
	 * diaries.
	 */
	Cursor diariesTemp = null;
	Cursor articlesTemp = null;
	Cursor diaries = null;
	Cursor articles = null;
	/**
	 * Result tables looked up in configureSearch; the clean, searching and populate methods all
	 * clear and refill them.
	 */
	TableLayout layDiaryResults = null;
	TableLayout layArticlesResults = null;
	/**
	 * Match arrays that prepareArticlesResults publishes as one set after its scan.
	 * populateArticleResults reads them, and click handlers read articles_id later by slot index.
	 */
	Integer[] articles_id = null;
	String[] articles_names = null;
	String[] articles_text = null;
	/**
	 * 1 when prepareArticlesResults was given a cursor, else 0; 0 makes populateArticleResults
	 * hide the article section.
	 */
	Integer cursor_not_null;
	/**
	 * External storage root, set in onCreate. Article files are read from below it, at root/app
	 * folder/Articles/article id/.
	 */
	String sdcard = "";
	/**
	 * Number of stored article matches; 0 shows the no-result row.
	 */
	Integer articles_matches;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must be set before any search, because prepareArticlesResults builds every article file
        // path from it.
        sdcard = Environment.getExternalStorageDirectory().getPath();
        // Opened before the layout and the text watcher are set up, so the first keystroke's query
        // finds an open database.
        database.openDataBase();
        setContentView(R.layout.search);
       
        configureSearch();
    }
    
    /**
     * Applies the app colours to the top and tab bars and looks up both result tables before
     * populateSearch attaches the text watcher, because every search path writes into these
     * tables.
     */
    public void configureSearch()
	{
		RelativeLayout top_bar = 
    			(RelativeLayout)findViewById(R.id.layTopBar);
    	RadioGroup tab_bar = 
    			(RadioGroup)findViewById(R.id.layTabBar);
    	
    	utilities.colorizeApplication(this, top_bar, tab_bar);
    	
    	layDiaryResults = 
    			(TableLayout)findViewById(R.id.layDiaryResults);
    	
    	layArticlesResults = 
    			(TableLayout)findViewById(R.id.layArticlesResults);
		
		populateSearch();
	}
    
    /**
     * Each text change calls search with the whole current text of the box, not just the changed
     * part. Typing "ab" therefore runs one search for "a" and then one for "ab".
     */
    public void populateSearch()
    {
    	Log.v("SEARCH", "populateSearch tid: "+Thread.currentThread().getId());
    	TextView txtSearch = (TextView)findViewById(R.id.txtSearch);
    	
    	txtSearch.addTextChangedListener(new TextWatcher() {
    	    public void  afterTextChanged (Editable s) 
			{
			}
 
			public void  beforeTextChanged (CharSequence s, int start, int count, int after) 
			{
			}
 
			public void  onTextChanged (CharSequence s, int start, int before, int count) 
			{
				Log.v("SEARCH", "onTextChanged(): "+txtSearch.getText().toString()+" tid: "+Thread.currentThread().getId());
				search(txtSearch.getText().toString());
			}
    	});
    }
    
    public void search(String keyword)
    {
    	Log.v("SEARCH", "search(): "+keyword+" tid: "+Thread.currentThread().getId()+" tid: "+Thread.currentThread().getId());
    	// An earlier SearchThread is aborted before the field is pointed at the new one.
    	if (searchThread != null)
    	{
    		searchThread.abort();
    	}
    	
    	// Any exception while stopping searchSaveThread, such as a NullPointerException when the
    	// field is null, is logged and swallowed so that the new search still starts.
    	try 
    	{
    		searchSaveThread.interrupt();
    		searchSaveThread.stop();
		} 
    	catch(Exception e)
    	{
			Log.v("SEARCH", "exception: "+e.toString()+" tid: "+Thread.currentThread().getId());
		}
    	
    	// Empty text clears and hides both sections instead of starting a search.
    	if (keyword != null && keyword.length() > 0)
        {
            // The placeholder rows go up before the thread is created, so the old results
            // disappear at once.
            populateSearchingCells();
            searchThread = new SearchThread(this, 
                                                        
                    new Runnable()
                    {
                        public void run()
                        {
                        	if (keyword != null)
                            {
                                if (keyword.compareTo("") != 0)
                                {
                                	// Diaries are filtered by the database query, while every
                                	// article is fetched and filtered in prepareArticlesResults.
                                	diariesTemp = database.selectDiariesByKeyword(keyword);
                                	articlesTemp = database.selectFromArticles();
                                	
                                    prepareArticlesResults(articlesTemp,keyword);
                                }
                                else
                                {
                                	diariesTemp = null;
                                	prepareArticlesResults(null, keyword);
                                }
                            }
                            else
                            {
                            	diariesTemp = null;
                            	prepareArticlesResults(null, "");
                            }
                        }
                    },
                    new Runnable()
                    {
                        public void run()
                        {
                        	// Copied only now, so diaries holds the cursor of the search whose
                        	// rows are being built.
                        	diaries = diariesTemp;
                        	populateDiaryResults(diaries);
                            populateArticleResults();
                        }
                    });
        }
        else
        {
            cleanSearchResults();
        }
    }
    
    public void cleanSearchResults()
    {
    	TextView lblDiary =
    			(TextView)findViewById(R.id.lblDiary);
    	
    	TextView lblArticle =
    			(TextView)findViewById(R.id.lblArticles);
    	
    	layDiaryResults.removeAllViews();
    	layArticlesResults.removeAllViews();
    	
    	layDiaryResults.setVisibility(View.GONE);
    	lblDiary.setVisibility(View.GONE);
    	layArticlesResults.setVisibility(View.GONE);
    	lblArticle.setVisibility(View.GONE);
    }
    
    /**
     * Replaces each table's contents with a single searching row and makes both sections and
     * labels visible. The populate methods later remove these rows when they rebuild the tables.
     */
    public void populateSearchingCells()
    {
    	layArticlesResults.removeAllViews();
    	layDiaryResults.removeAllViews();
    	
    	TableRow row = new TableRow(this);
    	
    	TextView lblDiary =
    			(TextView)findViewById(R.id.lblDiary);
    	
    	lblDiary.setVisibility(View.VISIBLE);
    	layDiaryResults.setVisibility(View.VISIBLE);
    	
    	TextView lblDiarySearching = 
    			new TextView(this);
    	
    	lblDiarySearching.setText(getString(R.string.searching));
    	lblDiarySearching.setTextSize(20);
    	lblDiarySearching.setPadding(18, 0, 0, 0);
    	
    	row.addView(lblDiarySearching);
    	
    	TableRow row1 = new TableRow(this);
    	
    	TextView lblArticles =
    			(TextView)findViewById(R.id.lblArticles);
    	
    	lblArticles.setVisibility(View.VISIBLE);
    	layArticlesResults.setVisibility(View.VISIBLE);
    	
    	TextView lblArticlesSearching = 
    			new TextView(this);
    	
    	lblArticlesSearching.setText(getString(R.string.searching));
    	lblArticlesSearching.setTextSize(20);
    	lblArticlesSearching.setPadding(18, 0, 0, 0);
    	
    	row1.addView(lblArticlesSearching);
    	
    	layDiaryResults.addView(row);
    	layArticlesResults.addView(row1);
    }
    
    /**
     * Rebuilds the diary table from the cursor. A null cursor hides the section, an empty one
     * shows a no-result row, and otherwise each entry gets one clickable row. The cursor is closed
     * in both non-null cases.
     */
    public void populateDiaryResults(Cursor diaries)
    {
    	Display display = getWindowManager().getDefaultDisplay(); 
    	TextView lblDiary =
    			(TextView)findViewById(R.id.lblDiary);
    	
    	layDiaryResults.setVisibility(View.VISIBLE);
    	lblDiary.setVisibility(View.VISIBLE);
    	
    	layDiaryResults.removeAllViews();
    	
    	if (diaries != null)
    	{
    		if (diaries.moveToFirst())
			{
				do
				{
					// Columns 2 to 5 of a diary row give the diary id, child id, date and HTML
					// text.
					Integer diary_id = diaries.getInt(2);
					Integer child_id = diaries.getInt(3);
					
					String date = diaries.getString(4);
					String text = diaries.getString(5);
					// Markup is removed and the preview is cut to 25 characters plus an ellipsis.
					// A 40-character entry shows its first 25 characters followed by "...", 28 in
					// all, while a 25-character entry is shown whole.
					text = Html.fromHtml(text).toString();
					
					if (text.length() > 25)
					{
						text = text.substring(0,25)+"...";
					}
					
					// One child query per diary row gives the name and birth date. The birth date
					// and the entry's date give the age shown in the header.
					Cursor child = database.selectChildById(child_id);
					String child_name = utilities.getLastStringRecordFromCursor(child, 3);
					
					String dob = utilities.getLastStringRecordFromCursor(child, 5);
					
					child.close();
					
					String age = utilities.childAge(dob, date, this);
					
					TableRow row = new TableRow(this);
					
					LinearLayout layDiary =
			    			new LinearLayout(this);
					
					layDiary.setOrientation(LinearLayout.VERTICAL);
					layDiary.setPadding(utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
					
					layDiary.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), 
													   TableRow.LayoutParams.WRAP_CONTENT));
					
					TextView lblTopText =
							new TextView(this);
					
					lblTopText.setText(child_name+": "+age+" old (" + utilities.parseDate(date, this) + ")");
					lblTopText.setTextSize(17);
					lblTopText.setTextColor(Color.BLACK);
					lblTopText.setTypeface(null, Typeface.BOLD);
					lblTopText.setPadding(0, 0, 0, utilities.convertDpToPx(10, display));

					TextView lblBottomText =
							new TextView(this);
					
					lblBottomText.setText(text);
					lblBottomText.setTextSize(17);
					lblBottomText.setTextColor(Color.BLACK);
					
					LinearLayout layArrow =
			    			new LinearLayout(this);
					
					layArrow.setOrientation(LinearLayout.VERTICAL);
					layArrow.setPadding(0, utilities.convertDpToPx(25, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
					
					ImageView imgArrow = new ImageView(this);
					imgArrow.setImageResource(R.drawable.form_arrow);
					imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
					
					
					// Each entry is followed by a light grey separator row 2dp high.
					TableRow separator = new TableRow(this);
					
					separator.setBackgroundColor(Color.rgb(221, 221, 221));
					
					TextView lblDummy = 
							new TextView(this);
					
					lblDummy.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 
														 utilities.convertDpToPx(2, display)));
					
					layDiary.addView(lblTopText);
					layDiary.addView(lblBottomText);

					layArrow.addView(imgArrow);
					
					row.addView(layDiary);
					row.addView(layArrow);
					
					separator.addView(lblDummy);

					layDiaryResults.addView(row);
					layDiaryResults.addView(separator);
					
					// Tapping the row opens MainActivity on the single diary tab for this entry
					// and finishes the search screen.
					row.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							Intent intent = new Intent();
							intent.setClass(SearchActivity.this, MainActivity.class);
							intent.putExtra("tab", "single_diary");
							intent.putExtra("diary_id", diary_id);
							startActivity(intent);
							finish();
						}		
					});
					
				} while(diaries.moveToNext());
				
				diaries.close();
			}
    		else
    		{
    			// Empty result: both section titles are reset to their default text and a
    			// no-result row is added.
    			diaries.close();
    			TableRow row = new TableRow(this);
    			lblDiary.setVisibility(View.VISIBLE);
    			lblDiary.setText(getString(R.string.lblDiary));
    			
    			TextView lblArticles =
    	    			(TextView)findViewById(R.id.lblArticles);
    			
    			lblArticles.setVisibility(View.VISIBLE);
    			lblArticles.setText(getString(R.string.lblArticles));
    			
    			TextView lblNoResults = 
    					new TextView(this);
    			
    			lblNoResults.setText(getString(R.string.noResult));
    			lblNoResults.setTextSize(20);
    			lblNoResults.setPadding(18, 0, 0, 0);
    			
    			row.addView(lblNoResults);
    			
    			layDiaryResults.addView(row);
    		}
    	}
    	else
    	{
    		layDiaryResults.setVisibility(View.GONE);
    		lblDiary.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Scans every article for the keyword and stores matches in local arrays, copying them to the
     * fields only once the scan is done. An article whose name matches is stored once. Otherwise
     * each of its subsection HTML files is searched, and every matching subsection adds its own
     * entry, so one article can appear several times with different previews.
     */
    public void prepareArticlesResults(Cursor articles, String keyword)
    {
    	int cursorCount = 0;
		// This counting pass only feeds the log line. It leaves the cursor past the end, which the
		// scan below undoes with moveToFirst.
		if (articles.moveToFirst())
		{
			do
			{
				cursorCount++;
			} while(articles.moveToNext());
		}
		
    	Log.v("SEARCH", "prepareArticlesResults() count: "+cursorCount+" "+keyword+" tid: "+Thread.currentThread().getId());
    	
    	// Matches are stored from index 1, because the counter is increased before the store. That
    	// leaves slot 0 null and room for 499 matches, and further matches are left out;
    	// populateArticleResults skips null slots.
    	Integer[] tmp_articles_id = new Integer[500];
    	String[] tmp_articles_names = new String[500];
    	String[] tmp_articles_text = new String[500];
    	
    	int tmp_articles_matches = 0;
    	
    	// Reset before the null check.
    	cursor_not_null = 0;
    	
    	// The keyword is typed by the user, so it is matched literally
    	String quoted_keyword = Pattern.quote(keyword);
    	String quoted_lower_keyword = Pattern.quote(keyword.toLowerCase());
    	// Case-sensitive pattern for subsection text. Because matches() must cover the whole text,
    	// it succeeds only when the text starts with the keyword or has the keyword right after a
    	// space. For keyword "sove", "Barnet sover" matches and "Barnet oversover" does not.
    	Pattern p = Pattern.compile(quoted_keyword+".*|.* "+quoted_keyword+".*");
    	
    	if (articles != null)
    	{
    		cursor_not_null = 1;
    		
    		if (articles.moveToFirst())
			{
				do
				{
					// Gather data for one article
					Integer article_id = articles.getInt(2);
					String article_name = articles.getString(4);
					String text = "";
					
					// The article name and the keyword are lowercased. A name
					// match uses the first file found among 0.html, 1.html and 0.0.html, else
					// 1.1.html, as preview text, with tags removed.
					if (tmp_articles_matches < 499 && article_name.toLowerCase().matches(quoted_lower_keyword+".*|.* "+quoted_lower_keyword+".*"))
					{
						// For keyword "Søvn", the name "Gode søvnråd" matches through the
						// space-before alternative, while "Nattesøvn" does not.
						tmp_articles_matches++;
						
						if (utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.html"))
			        	{
			        		text = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.html").replaceAll("\\<.*?>","");
			        	}
			        	else if (utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/1.html"))
			        	{
			        		text = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/1.html").replaceAll("\\<.*?>","");
			        	}
			        	else if (utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.0.html"))
			        	{
			        		text = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/0.0.html").replaceAll("\\<.*?>","");
			        	}
			        	else
			        	{
			        		text = utilities.getHtmlFromFile(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/1.1.html").replaceAll("\\<.*?>","");
			        	}
						
						text = Html.fromHtml(text).toString();
						
						if (text.length() > 25)
						{
							text = text.substring(0,25)+"...";
						}
						
						Log.v("SEARCH", "found result "+article_name+" keyword: "+keyword+" tid: "+Thread.currentThread().getId());
						tmp_articles_id[tmp_articles_matches] = article_id;
						tmp_articles_names[tmp_articles_matches] = article_name;
						tmp_articles_text[tmp_articles_matches] = text;
					}
					else
					{
						// Reached when the name did not match or the 499 limit is reached. The
						// subsections are fetched with zero ages and empty dates, and their files
						// are searched instead.
						Integer ageFrom = 0;
						Integer ageTo = 0;
						String dateFrom = "";
						String dateTo = "";
						Cursor subsections = database.selectSubSectionsByParent(article_id, ageFrom, ageTo, dateFrom, dateTo);
						Integer subsection_number = 0;
						
				    	if (subsections != null)
				    	{
				    		if (subsections.moveToFirst())
							{
								do
								{
									text = "";
									// The file name is the subsection's position in the cursor,
									// counted from 0, not a value read from the row. A missing
									// file leaves the text empty, which cannot match a non-empty
									// keyword.
									if (utilities.isFileExist(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/"+subsection_number+".html"))
				    	        	{
				    	        		text = utilities.getHtmlFromFileBetterPerformance(sdcard+"/"+Utilities.GetAppFolder()+"/Articles/"+article_id+"/"+subsection_number+".html").replaceAll("\\<.*?>","");
				    	        	}
				    	        	
				                    String decoded_text = Html.fromHtml(text).toString();
				                    
									Matcher m = p.matcher(decoded_text);
				                    
									// Matches found after the 499 limit is reached are skipped
									// without being stored.
									if(m.matches() && tmp_articles_matches < 499)
									{
										tmp_articles_matches++;
										
										text = Html.fromHtml(text).toString();
										
										if (text.length() > 25)
										{
											text = text.substring(0,25)+"...";
										}
										
										Log.v("SEARCH", "found result "+article_name+" keyword: "+keyword+" tid: "+Thread.currentThread().getId());
					                    tmp_articles_id[tmp_articles_matches] = article_id;
										tmp_articles_names[tmp_articles_matches] = article_name;
										tmp_articles_text[tmp_articles_matches] = text;
									}
				    				
									subsection_number++;
								} while(subsections.moveToNext());
							}
				    	}
				    	
				    	subsections.close();
					}
				} while(articles.moveToNext());
			}
    		
    		articles.close();
    		
    		// All four fields are replaced together after the loop, so readers see the previous
    		// complete result set until this point.
    		articles_id = tmp_articles_id;
    		articles_names = tmp_articles_names;
    		articles_text = tmp_articles_text;
    		articles_matches = tmp_articles_matches;
    	}
    }
    
    /**
     * Builds the article table from the fields set by prepareArticlesResults. The section is
     * hidden when there was no cursor and shows a no-result row when nothing matched. Otherwise it
     * gets one row per non-null slot, in slot order, which is the order the matches were found.
     */
    public void populateArticleResults()
    {
    	Log.v("SEARCH", "populateArticleResults() tid: "+Thread.currentThread().getId());
    	Display display = getWindowManager().getDefaultDisplay(); 
    	TextView lblArticles =
    			(TextView)findViewById(R.id.lblArticles);
    	
    	layArticlesResults.setVisibility(View.VISIBLE);
    	lblArticles.setVisibility(View.VISIBLE);
    	
    	layArticlesResults.removeAllViews();
    	
    	if (cursor_not_null == 0)
    	{
    		layArticlesResults.setVisibility(View.GONE);
    		lblArticles.setVisibility(View.GONE);
    	}
    	else if (articles_matches == 0)
		{
			TableRow row = new TableRow(this);
			
			TextView lblDiary =
					(TextView)findViewById(R.id.lblDiary);
			
			lblDiary.setVisibility(View.VISIBLE);
			lblDiary.setText(getString(R.string.lblDiary));
			lblArticles.setVisibility(View.VISIBLE);
			lblArticles.setText(getString(R.string.lblArticles));
			
			TextView lblNoResults = 
					new TextView(this);
			
			lblNoResults.setText(getString(R.string.noResult));
			lblNoResults.setTextSize(20);
			lblNoResults.setPadding(18, 0, 0, 0);
			
			row.addView(lblNoResults);
			
			layArticlesResults.addView(row);
		}
    	else
    	{
			// Walks all 500 slots; slot 0 and every slot past the match count are null and
			// skipped.
			for (int i = 0; i < articles_id.length; i++) 
    		{
    			if (articles_id[i] != null)
    	    	{
    				// The slot index is copied into a final local so that each click handler reads
    				// its own article id.
    				final Integer curr_i = i;
    				TableRow row = new TableRow(this);
    				
    				LinearLayout layArticles =
    		    			new LinearLayout(this);
    				
    				layArticles.setOrientation(LinearLayout.VERTICAL);
    				layArticles.setPadding(utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
    				
    				layArticles.setLayoutParams(new TableRow.LayoutParams(utilities.convertDpToPx(290, display), 
    												   TableRow.LayoutParams.WRAP_CONTENT));
    				
    				TextView lblTopText =
    						new TextView(this);
    				
    				// Names and previews are decoded from HTML again, and their pronoun
    				// placeholders are filled in for the active child.
    				lblTopText.setText(genderAware(Html.fromHtml(articles_names[i]).toString(), "from_database", this));
    				Log.v("SEARCH", "populate result "+articles_names[i]+" tid: "+Thread.currentThread().getId());
    				
    				lblTopText.setTextSize(17);
    				lblTopText.setTextColor(Color.BLACK);
    				lblTopText.setTypeface(null, Typeface.BOLD);
    				lblTopText.setPadding(0, 0, 0, utilities.convertDpToPx(10, display));

    				TextView lblBottomText =
    						new TextView(this);
    				
    				lblBottomText.setText(genderAware(Html.fromHtml(articles_text[i]).toString(), "from_database", this));
    				lblBottomText.setTextSize(17);
    				lblBottomText.setTextColor(Color.BLACK);
    				
    				LinearLayout layArrow =
    		    			new LinearLayout(this);
    				
    				layArrow.setOrientation(LinearLayout.VERTICAL);
    				layArrow.setPadding(0, utilities.convertDpToPx(25, display), utilities.convertDpToPx(15, display), utilities.convertDpToPx(10, display));
    				
    				ImageView imgArrow = new ImageView(this);
    				imgArrow.setImageResource(R.drawable.form_arrow);
    				imgArrow.setPadding(0, utilities.convertDpToPx(8, display), 0, 0);
    				
    				
    				TableRow separator = new TableRow(this);
    				
    				separator.setBackgroundColor(Color.rgb(221, 221, 221));
    				
    				TextView lblDummy = 
    						new TextView(this);
    				
    				lblDummy.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 
    													 utilities.convertDpToPx(2, display)));
    				
    				layArticles.addView(lblTopText);
    				layArticles.addView(lblBottomText);

    				layArrow.addView(imgArrow);
    				
    				row.addView(layArticles);
    				row.addView(layArrow);
    				
    				separator.addView(lblDummy);

    				layArticlesResults.addView(row);
    				layArticlesResults.addView(separator);
    				
    				// Opens MainActivity on the articles tab with from_search set to 1. Unlike a
    				// diary tap, this leaves the search screen open.
    				row.setOnClickListener(new View.OnClickListener() 
    				{
    					public void onClick(View v) 
    					{
    						Intent intent = new Intent();
    						intent.setClass(SearchActivity.this, MainActivity.class);
    						intent.putExtra("tab", "articles");
    						intent.putExtra("article_id", articles_id[curr_i]);
    						intent.putExtra("from_search", 1);
    						startActivity(intent);
    					}		
    				});
    				
    	    	}
    		}
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Drawables under the main layout are released before the database is closed.
    	utilities.nullViewDrawablesRecursive(findViewById(R.id.layMain));			
		System.gc();
		if (null != database) {
			database.close();
		}
    }
    
    /**
     * searchSaveThread is stopped at each new search, and searchThread holds the current search so
     * that the next call can abort it.
     */
    protected Thread searchSaveThread;
    private SearchThread searchThread;
    
    /**
     * Replaces the placeholder pronouns Høn, Høns and Høm with pronouns for the active child's
     * gender. A placeholder matches when it is capitalised and followed by a space, or lowercase
     * with a space on each side. Gender 0 or 1 gives Han, Hans and Ham; 2 gives Hun, Hendes and
     * Hende; any other value leaves all three empty, so the placeholder word is removed. With
     * gender 2, "Høn sover, høns seng " becomes "Hun sover, hendes seng ".
     */
    public String genderAware(String for_replace, String type, Context context)
    {    	
		// The gender is looked up on every call, so each article row opens the database twice.
		Integer gender = checkChildGender(context);
		
		String gender_aware_hon = "";
		String gender_aware_hons = "";
		String gender_aware_hom = "";
		
		if (type.compareTo("from_database") == 0)
		{
			if (gender == 0) 
			{
				gender_aware_hon = "Han";
				gender_aware_hons = "Hans";
				gender_aware_hom = "Ham";
			}
			
			if (gender == 1) 
			{
				gender_aware_hon = "Han";
				gender_aware_hons = "Hans";
				gender_aware_hom = "Ham";
			}
			
			if (gender == 2) 
			{
				gender_aware_hon = "Hun";
				gender_aware_hons = "Hendes";
				gender_aware_hom = "Hende";
			}
			
			// Each placeholder needs its trailing space, so "Høn." or a placeholder at the very
			// end of the text stays unchanged. Replacing Høn before Høns is harmless, because
			// "Høns " does not contain "Høn ".
			for_replace = for_replace.replaceAll("Høn ", gender_aware_hon+" ").replaceAll("Høns ", gender_aware_hons+" ").replaceAll("Høm ", gender_aware_hom+" ").replaceAll(" høn ", " "+gender_aware_hon.toLowerCase()+" ").replaceAll(" høns ", " "+gender_aware_hons.toLowerCase()+" ").replaceAll(" høm ", " "+gender_aware_hom.toLowerCase()+" ");
		}
		else
		{
			if (gender == 0) 
			{
				gender_aware_hon = "Han";
				gender_aware_hons = "Hans";
				gender_aware_hom = "Ham";
			}
			
			if (gender == 1) 
			{
				gender_aware_hon = "Han";
				gender_aware_hons = "Hans";
				gender_aware_hom = "Ham";
			}
			
			if (gender == 2) 
			{
				gender_aware_hon = "Hun";
				gender_aware_hons = "Hendes";
				gender_aware_hom = "Hende"; 
			}
			
			// This branch matches placeholders still written with the HTML entity &oslash;.
			for_replace = for_replace.replaceAll("H&oslash;n ", gender_aware_hon+" ").replaceAll("H&oslash;ns ", gender_aware_hons+" ").replaceAll("H&oslash;m ", gender_aware_hom+" ").replaceAll(" h&oslash;n ", " "+gender_aware_hon.toLowerCase()+" ").replaceAll(" h&oslash;ns ", " "+gender_aware_hons.toLowerCase()+" ").replaceAll(" h&oslash;m ", " "+gender_aware_hom.toLowerCase()+" ");
		}
		
		return for_replace;
    }
    
    /**
     * Reads the active child id from the customPreferences store, defaulting to "0", and returns
     * column 4 of that child's row; a missing row gives 0. A non-numeric stored id makes parseInt
     * throw NumberFormatException. It uses its own short-lived DataBaseHelper, which is closed
     * before returning.
     */
    public Integer checkChildGender(Context context)
	{
    	Integer gender = 0;
		DataBaseHelper database = new DataBaseHelper(context);
		database.openDataBase();
		
		SharedPreferences settings_variables =
		context.getSharedPreferences("customPreferences", Context.MODE_PRIVATE);
		
		String active_child = settings_variables.getString("active_child", "0");
		Integer child_id = Integer.parseInt(active_child);
		
		Cursor child = database.selectChildById(child_id);
		
		gender = getLastIntegerRecordFromCursor(child, 4);
		
		child.close();
		database.close();
		
		return gender;
	}
    
    /**
     * Steps through every row and returns the column value of the last one; a null or empty cursor
     * gives 0. The cursor is left open for the caller to close.
     */
    public Integer getLastIntegerRecordFromCursor(Cursor cursor, Integer column)
    {
    	Integer record = 0;
    	
    	if (cursor != null)
    	{
    		if(cursor.moveToFirst())
    	    {
    	    	do
    	    	{
    	    		record = cursor.getInt(column);
    	    	}
    	    	while(cursor.moveToNext());
    	    }
    	}
    	
    	return record;
    }
}
