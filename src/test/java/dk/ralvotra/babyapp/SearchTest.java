/*
 * Drives the search tab on a seeded user. Each test inserts diary or article rows straight into
 * the database, opens MainActivity and switches to the search tab. find types a query and waits
 * for the searching text to clear. list flattens a results container into pipe-separated text for
 * the assertions. The search field must be set from Host.tab before find or list is called.
 */
package dk.ralvotra.babyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends WithStubServer {
	SearchActivity search;

	/**
	 * Walks the view tree depth first. A TextView adds its text plus "|", and its children are not
	 * visited; any other leaf adds nothing. For example, a group holding labels "a" and "" yields
	 * "a||".
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	String list(int id) {
		return texts(search.findViewById(id));
	}

	void find(String keyword) throws Exception {
		Host.type(search, R.id.txtSearch, keyword);
		// This check runs right after typing, before any wait, so the query must show the
		// searching text at once. The wait that follows ends when the whole results area drops
		// that text, with 30000 as the limit.
		assertTrue(list(R.id.layArticlesResults).contains(search.getString(R.string.searching)));
		Host.settle(() -> !texts(search.findViewById(R.id.laySearchResults)).contains(search.getString(R.string.searching)), 30000);
	}

	@Test
	public void typingListsDiariesAndArticlesAndOpensAnArticle() throws Exception {
		int child = Host.userWithChild("sofie@example.dk", "Sofie", 2, "2014/01/02 10:00");
		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		db.insertIntoDiary(1, "", child, "2014/03/02", "søvnen er blevet meget bedre om natten");
		db.insertIntoDiary(1, "", child, "2014/04/10", "Første tand er kommet");
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		Host.click(main, R.id.fourth);
		search = (SearchActivity) Host.tab(main);

		find("søvn");
		// The entry text is cut to 25 characters plus "...", since "søvnen er blevet meget be" is
		// 25 long. The extra trailing "|" comes from a further TextView with empty text.
		assertEquals("Sofie: 1 måned old (2. marts 2014)|søvnen er blevet meget be...||", list(R.id.layDiaryResults));
		String articles = list(R.id.layArticlesResults);
		// "Amning de første uger" has no "søvn" in its title, yet it must be listed, while "Fra
		// mælk" must not be.
		assertTrue(articles, articles.contains("Nyfødtes søvn|") && articles.contains("Søvnrytme for det halvårige barn|"));
		assertTrue(articles, articles.contains("Amning de første uger|"));
		assertFalse(articles, articles.contains("Fra mælk"));

		find("tand");
		assertTrue(list(R.id.layDiaryResults), list(R.id.layDiaryResults).contains("Første tand er kommet"));

		find("xyz");
		assertEquals(search.getString(R.string.noResult) + "|", list(R.id.layDiaryResults));
		assertEquals(search.getString(R.string.noResult) + "|", list(R.id.layArticlesResults));

		Host.type(search, R.id.txtSearch, "");
		// An empty query hides both headings and both lists rather than showing noResult.
		for (int id : new int[] { R.id.lblDiary, R.id.layDiaryResults, R.id.lblArticles, R.id.layArticlesResults })
			assertEquals(View.GONE, search.findViewById(id).getVisibility());

		find("søvn");
		ViewGroup rows = search.findViewById(R.id.layArticlesResults);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).startsWith("Amning"))
				rows.getChildAt(i).performClick();
		Intent open = Host.nextIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("articles", open.getStringExtra("tab"));
		// getIntExtra falls back to 0, so a missing article_id or from_search fails these checks.
		assertEquals(3, open.getIntExtra("article_id", 0));
		assertEquals(1, open.getIntExtra("from_search", 0));
	}

	@Test
	public void articleSearchKeepsToItsRoom() throws Exception {
		Host.userWithChild("soeg@example.dk", "Sofie", 2, "2014/01/02 10:00");
		DataBaseHelper db = new DataBaseHelper(Host.app());
		db.openDataBase();
		for (int i = 1; i <= 500; i++)
			db.insertIntoArticles(0, 1, 1000 + i, 1, "Leg " + i, 0, 1825, "", "", "", i);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		Host.click(main, R.id.fourth);
		search = (SearchActivity) Host.tab(main);

		find("leg");
		// 500 articles titled "Leg 1" to "Leg 500" are inserted, yet the list must hold exactly
		// 998 child views (499 × 2). The test pins this count, so the list must not grow to fit
		// every inserted title.
		assertEquals(499 * 2, ((ViewGroup) search.findViewById(R.id.layArticlesResults)).getChildCount());
	}
}
