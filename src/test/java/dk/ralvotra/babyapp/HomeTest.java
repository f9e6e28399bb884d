/*
 * Covers the articles tab and the tab bar: the home slideshow, reminders, category tiles and child
 * picker, category and article pages with WebView bodies and expandable subsections, link
 * handling, and tab selection in MainActivity. setUp signs up a user whose active child was born
 * ten days earlier. html reads the last HTML loaded into a WebView, link calls the page's
 * WebViewClient directly as a tapped link would, and fling sends a horizontal gesture. Many views
 * are found by numeric ids or tags the pages assign at runtime, such as 500 for an article body, 1
 * and 2 for subsection containers, and 5002 for the tile of category 2.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithStubServer {

	@Before
	public void setUp() throws Exception {
		// Locale.US keeps the digits in ASCII whatever the default locale is. The offset is ten
		// days in milliseconds.
		String dob = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - 10 * 86400000L));
		Host.userWithChild("emma@example.dk", "Emil", 1, dob);
	}

	static String html(Activity a, int id) {
		View v = a.findViewById(id);
		// When id names a container, the WebView is its first child. data is the HTML last passed
		// to loadDataWithBaseURL.
		return shadowOf((WebView) (v instanceof WebView ? v : ((ViewGroup) v).getChildAt(0))).getLastLoadDataWithBaseURL().data;
	}

	static boolean link(Activity a, int id, String url) {
		WebView view = a.findViewById(id);
		// Returns true when the page's client handles the URL itself instead of letting the
		// WebView load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Sends down, move and up events 40 ms apart at height 200. A smaller toX than fromX is a
	 * leftward fling.
	 */
	static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void homeShowsSlideshowRemindersAndCategoriesAndSwipes() throws Exception {
		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		// Adds a second child, with gender 2 and color 4, and one extra category. The picker then
		// has two entries, and a tile 5004 appears.
		db.insertIntoChildren(1, "", "Ida", 2, "2013/06/01 08:00", 3000.0, 50.0, 4);
		db.insertIntoCategories(1, "", 9, 0, "Leg", 0, 1825, "", "", 4);
		db.close();
		// With no extras, MainActivity selects the articles tab, whose activity is
		// ArticlesActivity.
		Activity home = Host.main(new Intent());
		assertTrue(home instanceof ArticlesActivity);
		assertEquals(View.VISIBLE, home.findViewById(R.id.laySlideShow1).getVisibility());
		int[] labels = {R.id.lblSlideShowMain1, R.id.lblSlideShowMain2, R.id.lblSlideShowMain3, R.id.lblSlideShowMain4, R.id.lblSlideShowMain5, R.id.lblSlideShowMain6};
		String slides = "";
		for (int id : labels) {
			assertTrue(slides, Host.text(home, id).length() > 0);
			slides += Host.text(home, id) + "|";
		}
		// Each of the six slide labels is non-empty, and together they include the child's name
		// and an article title. The message shows the joined labels.
		assertTrue(slides, slides.contains("Emil|") && slides.contains("Sovestilling|"));
		// A leftward fling advances to slide 2 and hides slide 1; a rightward fling returns to
		// slide 1.
		fling(home, 300, 50);
		assertEquals("2", Host.text(home, R.id.lblCurrSlide));
		assertEquals(View.VISIBLE, home.findViewById(R.id.laySlideShow2).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.laySlideShow1).getVisibility());
		fling(home, 50, 300);
		assertEquals("1", Host.text(home, R.id.lblCurrSlide));

		LinearLayout reminders = home.findViewById(R.id.layTabReminder);
		// Exactly one reminder is shown, and clicking it opens article 1.
		assertEquals(1, reminders.getChildCount());
		assertEquals("Læs om din nyfødtes søvn", ((TextView) reminders.getChildAt(0)).getText().toString());
		reminders.getChildAt(0).performClick();
		Intent open = Host.nextIntent();
		assertEquals("articles", open.getStringExtra("tab"));
		assertEquals(1, open.getIntExtra("article_id", 0));

		// In a tile, child 0 is the image and child 2 the label. No tile 5005 exists.
		assertEquals("Leg", ((TextView) ((ViewGroup) home.findViewById(5004)).getChildAt(2)).getText().toString());
		assertEquals(null, home.findViewById(5005));
		ViewGroup tile = home.findViewById(5002);
		assertEquals("Mad og amning", ((TextView) tile.getChildAt(2)).getText().toString());
		assertNotNull(((ImageView) tile.getChildAt(0)).getDrawable());
		tile.performClick();
		Intent category = Host.nextIntent();
		assertEquals(2, category.getIntExtra("category_id", 0));
		assertEquals("Mad og amning", category.getStringExtra("category_name"));
		// The picker is the first top control and starts on the active child.
		Spinner picker = (Spinner) ((ViewGroup) home.findViewById(R.id.layTopControls)).getChildAt(0);
		assertEquals("Emil", picker.getSelectedItem());
		// This property makes Robolectric's spinner deliver the selection to the listener. Idling
		// 100 ms runs the posted callback, and the property is cleared so later tests are
		// unaffected.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		picker.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// Picking position 1 makes the second child (id 2) active. The top bar and tab bar switch
		// to the red drawables, while the default child gets orange in the last test.
		assertEquals("2", Host.prefs().getString("active_child", ""));
		assertEquals(R.drawable.topbar_red, shadowOf(home.findViewById(R.id.layTopBar).getBackground()).getCreatedFromResId());
		// The tab bar belongs to the parent MainActivity, not to the tab's own activity.
		assertEquals(R.drawable.tabbar_red, shadowOf(home.getParent().findViewById(R.id.layTabBar).getBackground()).getCreatedFromResId());

		((ArticlesActivity) home).onDestroy();
		Host.settle();
		String slide = Host.text(home, R.id.lblCurrSlide);
		Thread.sleep(15500);
		Host.settle();
		assertEquals(slide, Host.text(home, R.id.lblCurrSlide));
	}

	@Test
	public void categoryPageExpandsSubcategoryAndOpensArticleWithSubsections() throws Exception {
		// Opens category 3 with its name in the header; the reminder area is hidden.
		Activity page = Host.main(new Intent().putExtra("tab", "articles").putExtra("category_id", 3).putExtra("category_name", "Sundhed"));
		assertEquals("Sundhed", Host.text(page, R.id.lblHome));
		assertEquals(View.GONE, page.findViewById(R.id.layReminder).getVisibility());
		View hidden = page.findViewById(1);
		assertEquals(View.GONE, hidden.getVisibility());
		((View) page.findViewById(101).getParent()).performClick();
		assertEquals(View.VISIBLE, hidden.getVisibility());
		View row = ((ViewGroup) ((ViewGroup) ((ViewGroup) hidden).getChildAt(0)).getChildAt(0)).getChildAt(0);
		// The first row of the expanded list loads an article. Its body goes into WebView 500, and
		// subsection 2 stays hidden until the header tagged 503 is clicked.
		row.performClick();
		Host.settle();
		assertEquals("Børnevaccinationsprogrammet", Host.text(page, R.id.lblJustImageMain));
		assertTrue(html(page, 500).contains("gratis vaccinationer"));
		assertEquals(View.GONE, page.findViewById(2).getVisibility());
		((ViewGroup) page.findViewById(R.id.layTabContent)).findViewWithTag(503).performClick();
		assertEquals(View.VISIBLE, page.findViewById(2).getVisibility());
		assertTrue(html(page, 2).contains("Anden vaccination"));
		View back = ((ViewGroup) page.findViewById(R.id.layTopControls)).getChildAt(0);
		// The first back press collapses the open subsection. The second leaves the article with
		// an intent carrying category 3 and article 5.
		back.performClick();
		assertEquals(View.GONE, page.findViewById(2).getVisibility());
		back.performClick();
		Intent up = Host.nextIntent();
		assertEquals(3, up.getIntExtra("category_id", 0));
		assertEquals(5, up.getIntExtra("article_id", 0));
	}

	@Test
	public void articleLinksOpenArticlesSubsectionsAndVideo() throws Exception {
		Activity article = Host.main(new Intent().putExtra("tab", "articles").putExtra("article_id", 3));
		assertEquals("Amning de første uger", Host.text(article, R.id.lblJustImageMain));
		assertTrue(html(article, 500).contains("8-12 gange"));
		// The header label changes to the article title asynchronously, so the test waits up to 5
		// seconds.
		Host.settle(() -> Host.text(article, R.id.lblHome).equals("Amning de første uger"), 5000);
		assertTrue(html(article, 1).contains("Når han åbner"));
		// Subsection 1 already holds its HTML but starts collapsed.
		assertEquals(View.GONE, article.findViewById(1).getVisibility());

		String video = "http://www.videos.example/video/ammestillinger.mp4";
		assertTrue(html(article, 500).contains("href=\"" + video));
		// The page itself handles a link to an .mp4 file: it opens StandAloneActivity playing that
		// path, and completion finishes the player.
		assertTrue(link(article, 500, video));
		WebView body = article.findViewById(500);
		// The body WebView allows neither file-URL access setting.
		assertFalse(body.getSettings().getAllowFileAccessFromFileURLs() || body.getSettings().getAllowUniversalAccessFromFileURLs());
		StandAloneActivity player = Host.next(StandAloneActivity.class);
		VideoView view = player.findViewById(R.id.viewVideo);
		assertEquals(video, shadowOf(view).getVideoPath());
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		// Other web links, and mailto links inside subsections, are handled by starting an
		// activity with the URL as intent data.
		assertTrue(link(article, 500, "http://www.babyapp.example:8080"));
		assertEquals("http://www.babyapp.example:8080", Host.nextIntent().getDataString());
		WebView section = (WebView) ((ViewGroup) article.findViewById(1)).getChildAt(0);
		assertTrue(shadowOf(section).getWebViewClient().shouldOverrideUrlLoading(section, "mailto:info@babyapp.example"));
		assertEquals("mailto:info@babyapp.example", Host.nextIntent().getDataString());

		// An /artikel/ link loads article 1 in the same page with subsection 2 already expanded,
		// and adds view 10000.
		link(article, 500, "http://www.babyapp.example/artikel/1:Om%20natten");
		assertEquals("Nyfødtes søvn", Host.text(article, R.id.lblJustImageMain));
		assertEquals(View.VISIBLE, article.findViewById(2).getVisibility());
		assertNotNull(article.findViewById(10000));
		ViewGroup content = article.findViewById(R.id.layTabContent);
		content.findViewWithTag(103).performClick();
		content.findViewWithTag(102).performClick();
		// Opening the section tagged 102 leaves the section tagged 103 open: child 1 holds a
		// section's content.
		assertEquals(View.VISIBLE, ((ViewGroup) content.findViewWithTag(103)).getChildAt(1).getVisibility());
		View back = ((ViewGroup) article.findViewById(R.id.layTopControls)).getChildAt(0);
		back.performClick();
		// Two back presses return to article 3 through an intent.
		back.performClick();
		assertEquals(3, Host.nextIntent().getIntExtra("article_id", 0));
	}

	@Test
	public void tabBarSwitchesTabsAndTabExtraSelectsOne() throws Exception {
		// Host.main returns the tab's activity; its parent is the MainActivity.
		MainActivity main = (MainActivity) Host.main(new Intent()).getParent();
		RadioGroup bar = main.findViewById(R.id.layTabBar);
		// The default child from setUp, stored with color 2, gets the orange tab bar.
		assertEquals(R.drawable.tabbar_orange, shadowOf(bar.getBackground()).getCreatedFromResId());
		// The second radio button selects tab 1, whose content is DiaryActivity.
		Host.click(main, R.id.second);
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals(DiaryActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		String[] tabs = {"articles", "diary", "single_diary", "locations", "more"};
		// diary and single_diary share tab 1, locations is tab 2 and more is tab 4; index 3 is not
		// reached by any extra here.
		int[] index = {0, 1, 1, 2, 4};
		for (int i = 0; i < tabs.length; i++) {
			MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", tabs[i])).setup().get();
			assertEquals(tabs[i], index[i], m.getTabHost().getCurrentTab());
		}
	}
}
