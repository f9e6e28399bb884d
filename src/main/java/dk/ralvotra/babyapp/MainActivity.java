/*
 * Hosts the app's five screens as tabs in a TabHost and switches between them from a radio-button
 * bar. onCreate builds the tabs from the launching intent's extras, then selects the tab named by
 * the "tab" extra, then colours the top and tab bars. Tab indexes 0 to 4 are home, diary,
 * locations, search and more. setTabHost, setupUI and ifReturnFromFormsActivity must all keep to
 * that order.
 */
package dk.ralvotra.babyapp;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory {

	Utilities utilities = new Utilities();
	Context mainContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home);
		// setTabHost must run first, because ifReturnFromFormsActivity selects tabs by index and
		// they only exist once they have been added.
		setTabHost();
		ifReturnFromFormsActivity();
		
		//colour the top and bottom bar
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.layTabBar);
		utilities.colorizeApplication(this, top_bar, tab_bar);
	}
	
	/**
	 * Maps the "tab" extra to a tab index and checks the matching bar button. For example,
	 * "single_diary" selects the diary tab just as "diary" does, and an unrecognised value leaves
	 * the current tab. No value maps to index 3, search.
	 */
	public void ifReturnFromFormsActivity() {
		Bundle extras = getIntent().getExtras();
		// select the tab requested by the caller
		if (extras != null) {
			String tab = extras.getString("tab");
			// load the articles tab
			if (tab.compareTo("articles") == 0) {
				// Indexes here follow the order in which setTabHost adds the tabs.
				getTabHost().setCurrentTab(0);
				RadioButton rbDiary = (RadioButton) this.findViewById(R.id.first);
				rbDiary.setChecked(true);

			}
			// load the diary tab
			if (tab.compareTo("diary") == 0) {
				getTabHost().setCurrentTab(1);
				RadioButton rbDiary = (RadioButton) this.findViewById(R.id.second);
				rbDiary.setChecked(true);

			}
			// load the diary tab
			if (tab.compareTo("single_diary") == 0) {
				getTabHost().setCurrentTab(1);
				RadioButton rbDiary = (RadioButton) this.findViewById(R.id.second);
				rbDiary.setChecked(true);

			}
			// load the locations tab
			if (tab.compareTo("locations") == 0) {
				getTabHost().setCurrentTab(2);
				RadioButton rbDiary = (RadioButton) this.findViewById(R.id.third);
				rbDiary.setChecked(true);

			}
	
			// load the more tab
			if (tab.compareTo("more") == 0) {
				getTabHost().setCurrentTab(4);
				RadioButton rbDiary = (RadioButton) this.findViewById(R.id.fifth);
				rbDiary.setChecked(true);

			}
		}
	}
	
	/**
	 * Reads six optional extras and defaults each absent one to 0 or "", so every value put on the
	 * tab intents below is set. For example, an intent carrying only diary_id=7 gives diary 7 and
	 * zeros or empty strings for the rest. It then adds the five tabs in index order and wires up
	 * the bar through setupUI.
	 */
	public void setTabHost() {
		Bundle extras = getIntent().getExtras();
		Integer diary_id=null,article_id=null,category_id=null,from_search=null,subsectionId=null;
		String category_name = null;
		if (extras != null) {
			if (extras.containsKey("diary_id")) {
				diary_id = extras.getInt("diary_id");
			}
			if (!(extras.containsKey("diary_id"))) {
				diary_id = 0;
			}
			if (extras.containsKey("article_id")) {
				article_id = extras.getInt("article_id");
			}
			if (!(extras.containsKey("article_id"))) {
				article_id = 0;
			}
			if (extras.containsKey("category_id")) {
				category_id = extras.getInt("category_id");
			}
			if (!(extras.containsKey("category_id"))) {
				category_id = 0;
			}
			if (extras.containsKey("category_name")) {
				category_name = extras.getString("category_name");
			}
			if (!(extras.containsKey("category_name"))) {
				category_name = "";
			}
			if (extras.containsKey("from_search")) {
				from_search = extras.getInt("from_search");
			}
			if (!(extras.containsKey("from_search"))) {
				from_search = 0;
			}
			if (extras.containsKey("subsection_id")) {
				subsectionId = extras.getInt("subsection_id");
			}
			if (!(extras.containsKey("subsection_id"))) {
				subsectionId = 0;
			}
		} else {
			diary_id = 0;
			article_id = 0;
			category_id = 0;
			from_search = 0;
			category_name = "";
			subsectionId = 0;
		}

		TabHost tabHost = getTabHost();

		// Tab for Home
		try {

			// The home tab receives the article, category, search and subsection extras; only the
			// diary tab receives diary_id.
			TabHost.TabSpec articlespec = tabHost
					.newTabSpec("home")
					.setIndicator("home")
					.setContent(
							new Intent(this, ArticlesActivity.class)
							.putExtra("article_id", article_id)
							.putExtra("category_id", category_id)
							.putExtra("category_name", category_name)
							.putExtra("from_search", from_search)
							.putExtra("subsection_id", subsectionId)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(articlespec);

			// Tab for Diary
			TabHost.TabSpec diaryspec = tabHost
					.newTabSpec("diary")
					.setIndicator("diary")
					.setContent(new Intent(this, DiaryActivity.class).putExtra("diary_id",diary_id).
							addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(diaryspec);

			// Tab for Locations
			TabHost.TabSpec calorisspec = tabHost
					.newTabSpec("locations")
					.setIndicator("locations")
					.setContent(
							new Intent(this, MapsActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(calorisspec);

			// Tab for Search
			TabHost.TabSpec searchspec = tabHost
					.newTabSpec("search")
					.setIndicator("search")
					.setContent(new Intent(this, SearchActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(searchspec);

			// Tab for info
			TabHost.TabSpec infospec = tabHost
					.newTabSpec("more")
					.setIndicator("more")
					.setContent(new Intent(this, MoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			tabHost.addTab(infospec);
		}

		catch (Exception ex) {
			// If building any tab throws, the articles screen is opened as a plain activity
			// instead; tabs added before the failure remain in the host.
			try {
				Intent theIntent = new Intent(
						MainActivity.this,
						ArticlesActivity.class);
				startActivityForResult(theIntent, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs whether or not tab creation succeeded.
		this.setupUI();
	}

	/**
	 * Gives each bar button its icon, and makes checking a button switch to the tab at the same
	 * position, first to fifth being 0 to 4. Both bars are recoloured after each switch.
	 */
	public void setupUI() {

		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.layTopBar);
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.layTabBar);

		RadioButton rbFirst = (RadioButton) findViewById(R.id.first);
		RadioButton rbSecond = (RadioButton) findViewById(R.id.second);
		RadioButton rbThird = (RadioButton) findViewById(R.id.third);
		RadioButton rbFourth = (RadioButton) findViewById(R.id.fourth);
		RadioButton rbFifth = (RadioButton) findViewById(R.id.fifth);
		rbFirst.setButtonDrawable(R.drawable.home);
		rbSecond.setButtonDrawable(R.drawable.diary);
		rbThird.setButtonDrawable(R.drawable.locations);
		rbFourth.setButtonDrawable(R.drawable.search);
		rbFifth.setButtonDrawable(R.drawable.more);

		// rg is the same view as tab_bar, since both are looked up by R.id.layTabBar.
		RadioGroup rg = (RadioGroup) findViewById(R.id.layTabBar);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.first:
					getTabHost().setCurrentTab(0);
					utilities.colorizeApplication(mainContext, top_bar,
							tab_bar);
					break;
				case R.id.second:
					getTabHost().setCurrentTab(1);
					utilities.colorizeApplication(mainContext, top_bar,
							tab_bar);
					break;
				case R.id.third:
					getTabHost().setCurrentTab(2);
					utilities.colorizeApplication(mainContext, top_bar,
							tab_bar);
					break;
				case R.id.fourth:
					getTabHost().setCurrentTab(3);
					utilities.colorizeApplication(mainContext, top_bar,
							tab_bar);
					break;
				case R.id.fifth:
					getTabHost().setCurrentTab(4);
					utilities.colorizeApplication(mainContext, top_bar,
							tab_bar);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Returns a new empty LinearLayout for any tag; the tabs added in setTabHost take their
	 * content from intents, not from this factory.
	 */
	public View createTabContent(String tag) {
		LinearLayout layTabContent = new LinearLayout(this);
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.compareTo("home") == 0) {

				}
				if (tabId.compareTo("diary") == 0) {

				}
				if (tabId.compareTo("locations") == 0) {

				}
				if (tabId.compareTo("search") == 0) {

				}

				if (tabId.compareTo("more") == 0) {

				}

			}
		});
		if (tag.equals("home") || tag.equals("diary") || tag.equals("locations")
				|| tag.equals("search") || tag.equals("more")) {
		}
		return layTabContent;
	}
}
