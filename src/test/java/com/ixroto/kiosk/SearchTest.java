/*
 * Robolectric tests of the search screens. Every search reaches SearchResultsBrowser as an intent
 * whose extras give the search type, text, exact match, include-files, short-files and language
 * filters. search() builds such intents directly, while other tests reach them through MainMenu,
 * SearchMenu and GetSearchText. results() opens the browser, waits for loading to end, and fixes
 * the width and last touch position that decide what a tap does. rows() flattens the list into
 * "name: details" lines, so each result is checked as one string.
 */
package com.ixroto.kiosk;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private MyApp myApp;

	@Before
	public void setUp() throws Exception
	{
		myApp = StandIn.freshApp();
		StandIn.start();
	}

	@Test
	public void aTopicSearchFromTheMenuOpensALessonAndQueuesItsDownload() throws Exception
	{
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		mainMenu.findViewById(R.id.search_button).performClick();
		SearchMenu menu = Robolectric.buildActivity(SearchMenu.class, shadowOf(mainMenu).getNextStartedActivity()).setup().get();
		menu.findViewById(R.id.topic).performClick();
		GetSearchText get = Robolectric.buildActivity(GetSearchText.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		EditText text = (EditText) get.findViewById(R.id.searchText);
		shadowOf(get).setCurrentFocus(text);
		text.setText("blessing");
		((CheckBox) get.findViewById(R.id.includeFiles)).setChecked(true);
		// Include files is checked, so lessons come back and not only folders.
		get.findViewById(R.id.searchButton).performClick();

		SearchResultsBrowser results = results(shadowOf(get).getNextStartedActivity());
		assertEquals("Topic Search: blessing", ((TextView) results.findViewById(R.id.title_text)).getText().toString());
		// Two matching lessons by one teacher collapse into a single "2 files" row.
		assertEquals("Rabbi Yaakov Levi: 2 files", rows(results));
		tap(results, 0);
		assertEquals("Rabbi Yaakov Levi: The blessing over bread (Hamotzi)\nRabbi Yaakov Levi: Which blessing comes first", rows(results));
		// Back on an expanded group collapses it instead of closing the screen.
		results.findViewById(R.id.back_button).performClick();
		assertFalse(results.isFinishing());
		assertEquals("Rabbi Yaakov Levi: 2 files", rows(results));
		// The first tap expands the group again; the second opens its first lesson.
		tap(results, 0);
		tap(results, 0);

		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(FileDetails.class.getName(), next.getComponent().getClassName());
		FileDetails details = Robolectric.buildActivity(FileDetails.class, next).setup().get();
		assertEquals("The blessing over bread (Hamotzi)", ((TextView) details.findViewById(R.id.title)).getText().toString());
		details.findViewById(R.id.downloadImage).performClick();
		DownloadManager dm = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
		// A lesson reached through search queues a download just as one reached by browsing does.
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("The file has entered the download queue", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicResultsListFoldersFirstThenLessonsByRabbiAndExactMatchNarrows() throws Exception
	{
		SearchResultsBrowser results = results(search("TOPIC", "shabbat", false, true, false, "ALL"));
		// Folders come first, then lessons by teacher. A teacher with one match shows the title;
		// one with three shows a count.
		assertEquals("Shabbat: Topics->Gemara->Shabbat\nRabbi Moshe Friedman: Chassidic stories for the Shabbat table\n"
				+ "Rabbi Yaakov Levi: 3 files", rows(results));
		tap(results, 0);
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(FileBrowser.class.getName(), next.getComponent().getClassName());
		assertEquals("/Topics/Gemara/Shabbat", next.getStringExtra("ParentPath"));
		assertEquals("Topics->Gemara->Shabbat", next.getStringExtra("ParentPathDesc"));

		// Exact match, or leaving files out, leaves only the folder. Short files with "blessing"
		// leave one lesson, and English only finds nothing for "Berachot".
		assertEquals("Shabbat: Topics->Gemara->Shabbat", rows(results(search("TOPIC", "shabbat", true, true, false, "ALL"))));
		assertEquals("Shabbat: Topics->Gemara->Shabbat", rows(results(search("TOPIC", "shabbat", false, false, false, "ALL"))));
		assertEquals("Rabbi Yaakov Levi: The blessing over bread (Hamotzi)",
				rows(results(search("TOPIC", "blessing", false, false, true, "ALL"))));
		assertEmpty(search("TOPIC", "Berachot", false, false, false, "EN"));
	}

	@Test
	public void aRabbiSearchListsTheRabbiAndExactMatchNeedsTheWholeName() throws Exception
	{
		Intent intent = search("RABBI", null, false, false, false, "ALL").putExtra("Title", "Rabbis Search");
		GetSearchText get = Robolectric.buildActivity(GetSearchText.class, intent).setup().get();
		// The rabbi search has no include-files checkbox.
		assertNull(get.findViewById(R.id.includeFiles));
		EditText text = (EditText) get.findViewById(R.id.searchText);
		shadowOf(get).setCurrentFocus(text);
		text.setText("Levi");
		((CheckBox) get.findViewById(R.id.exactSearch)).setChecked(true);
		get.findViewById(R.id.searchButton).performClick();
		// With exact match, part of a name finds nothing.
		assertEmpty(shadowOf(get).getNextStartedActivity());

		// The whole name finds the teacher's folder row, and tapping it opens FolderBrowser.
		SearchResultsBrowser results = results(search("RABBI", "Rabbi Yaakov Levi", true, false, false, "ALL"));
		assertEquals("Rabbi Yaakov Levi: Rabbis->Rabbi Yaakov Levi", rows(results));
		tap(results, 0);
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(FolderBrowser.class.getName(), next.getComponent().getClassName());
		assertEquals(12, next.getIntExtra("ParentID", 0));
		assertEquals(3, next.getIntExtra("Level", 0));
	}

	@Test
	public void eachSeriesButtonListsItsSeriesAndShortLessonsOnlyWhereOffered() throws Exception
	{
		SearchMenu menu = Robolectric.buildActivity(SearchMenu.class).setup().get();
		assertEquals("Daf Yomi: Series->Daf Yomi\nRabbi Avraham Cohen: 2 files\nRabbi Yaakov Levi: Daf Yomi - Menachot 54",
				rows(results(click(menu, R.id.dafyomi))));
		assertEquals("Pesach: Series->Moadim->Pesach\nRabbi Avraham Cohen: הלכות ליל הסדר\n"
				+ "Rabbi David Azoulay: Pesaj en familia\nRabbi Yaakov Levi: 2 files", rows(results(click(menu, R.id.moadim))));

		((CheckBox) menu.findViewById(R.id.shortFiles)).performClick();
		// After the short-files checkbox is clicked, the following series buttons search short
		// lessons.
		assertEquals("Rabbi Avraham Cohen: פרשת נח - דור המבול\nRabbi Yaakov Levi: Bereshit - the first Shabbat",
				rows(results(click(menu, R.id.parasha))));
		assertEquals("Daily Hafetz Haim: Series->Daily Hafetz Haim\nRabbi Avraham Cohen: 2 files\n"
				+ "Rabbi Yaakov Levi: Daily Hafetz Haim - day 3", rows(results(click(menu, R.id.hh))));

		((ToggleButton) menu.findViewById(R.id.toggleHebrew)).setChecked(false);
		((ToggleButton) menu.findViewById(R.id.toggleYiddish)).setChecked(false);
		// With Hebrew and Yiddish off, the remaining language codes are joined with "|" and passed
		// as the "Language" extra.
		Intent intent = click(menu, R.id.moadim);
		assertEquals("EN|FR|ES|OT", intent.getStringExtra("Language"));
		assertEquals("Rabbi Yaakov Levi: Bedikat chametz step by step", rows(results(intent)));
		for (int id : new int[] { R.id.toggleEnglish, R.id.toggleFranch, R.id.toggleSpanish, R.id.toggleOther })
			((ToggleButton) menu.findViewById(id)).setChecked(false);
		// With every language off, the search finds nothing.
		assertEmpty(click(menu, R.id.dafyomi));
	}

	@Test
	public void theVideoButtonFiltersGroupsAndBookmarksSaveOnlySingleRows() throws Exception
	{
		SearchResultsBrowser results = results(search("PARASHA", null, false, false, false, "ALL"));
		// Seven rows before filtering; the video button cuts them to five and stores VideoOnly in
		// the app.
		assertEquals(7, results.getListAdapter().getCount());
		results.findViewById(R.id.video_button).performClick();
		assertEquals("Parashat HaShavua: Series->Parashat HaShavua\nNoach: Series->Parashat HaShavua->Noach\n"
				+ "Rabbi Avraham Cohen: 2 files\nRabbi David Azoulay: Noé et l'arche\nRabbi Yaakov Levi: 2 files", rows(results));
		assertTrue(myApp.VideoOnly());

		// The bookmark image on a grouped row saves nothing.
		row(results, 2).findViewById(R.id.bookmark_image).performClick();
		assertTrue(myApp.Bookmarks().isEmpty());
		// results() set the width to 800 and the last x to 100. A tap at x 780, near the right
		// edge, bookmarks the folder instead of opening it, so no activity starts.
		results.m_LastX = 780;
		tap(results, 1);
		assertEquals("/Series/Parasha/Noach", myApp.Bookmarks().get("/Series/Parasha/Noach").folderData.Path);
		assertEquals("Bookmark was saved Noach", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(results).getNextStartedActivity());
		// Bookmarking the same folder again is refused and the count stays at one.
		row(results, 1).findViewById(R.id.bookmark_image).performClick();
		assertEquals("This folder was already bookmarked Noach", ShadowToast.getTextOfLatestToast());
		assertEquals(1, myApp.Bookmarks().size());
	}

	@Test
	public void aWordInNoEntryEndsInNoShiurimFoundAndAnUnreachableServiceInANetworkError() throws Exception
	{
		Intent intent = search("TOPIC", null, false, false, false, "ALL").putExtra("Title", "Topic Search");
		GetSearchText get = Robolectric.buildActivity(GetSearchText.class, intent).setup().get();
		EditText text = (EditText) get.findViewById(R.id.searchText);
		text.setText("xylophone");
		// The search key on the keyboard starts the search just like the button.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchResultsBrowser results = assertEmpty(shadowOf(get).getNextStartedActivity());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the no-results alert finishes the empty results screen.
		StandIn.waitFor(results::isFinishing);

		// Saved so finally can restore it for later tests.
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and then closing it gives a port with nothing listening, so proxied
		// connections are refused and the search ends in a network error.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try
		{
			results = results(search("TOPIC", "Shabbat", false, false, false, "ALL"));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(0, results.getListAdapter().getCount());
		assertEquals("Network error.\nProbably no connection to Internet.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Builds a results intent with the six extras; text may be null for searches that need none.
	 */
	private static Intent search(String type, String text, boolean exact, boolean include, boolean isShort, String lang)
	{
		return new Intent().putExtra("SearchType", type).putExtra("SearchText", text).putExtra("ExactSearch", exact)
				.putExtra("IncludeFiles", include).putExtra("ShortFiles", isShort).putExtra("Language", lang);
	}

	private static Intent click(SearchMenu menu, int id)
	{
		menu.findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	private static SearchResultsBrowser results(Intent intent) throws Exception
	{
		// Intents from search() have no component, so the browser class is set here; intents from
		// the screens already name it.
		intent.setClassName("com.ixroto.kiosk", SearchResultsBrowser.class.getName());
		SearchResultsBrowser results = Robolectric.buildActivity(SearchResultsBrowser.class, intent).setup().get();
		// Loading runs behind a ProgressDialog, and the list is complete once the latest dialog is
		// no longer a showing ProgressDialog.
		StandIn.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		// Width 800 and last x 100 put default taps on the left side, where they open rows rather
		// than bookmark them.
		results.m_WindowWidth = 800;
		results.m_LastX = 100;
		return results;
	}

	private static SearchResultsBrowser assertEmpty(Intent intent) throws Exception
	{
		// An empty result means no rows plus the alert with the no-results message.
		SearchResultsBrowser results = results(intent);
		assertEquals(0, results.getListAdapter().getCount());
		assertEquals("No shiurim were found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		return results;
	}

	private static View row(SearchResultsBrowser results, int pos)
	{
		return results.getListAdapter().getView(pos, null, results.getListView());
	}

	private static void tap(SearchResultsBrowser results, int pos)
	{
		ListView list = results.getListView();
		list.performItemClick(row(results, pos), pos, pos);
	}

	/**
	 * One "name: details" line per row, joined by newlines with none at the end; an empty list
	 * gives "".
	 */
	private static String rows(SearchResultsBrowser results)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < results.getListAdapter().getCount(); i++)
		{
			View v = row(results, i);
			sb.append(i == 0 ? "" : "\n").append(((TextView) v.findViewById(R.id.search_name)).getText())
					.append(": ").append(((TextView) v.findViewById(R.id.search_details)).getText());
		}
		return sb.toString();
	}
}
