/*
 * Robolectric tests of bookmarks, driven through the real screens. They cover saving from the
 * catalog and from search results, reading the bookmarks back from storage, grouping lessons by
 * rabbi, opening groups, lessons and folders, deleting through the context menu, and the video
 * filter with Hebrew labels. Each test starts from StandIn.freshApp() and StandIn.start().
 * Navigation and row reading come from CatalogTest's static helpers.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.ixroto.kiosk.CatalogTest.loaded;
import static com.ixroto.kiosk.CatalogTest.row;
import static com.ixroto.kiosk.CatalogTest.start;
import static com.ixroto.kiosk.CatalogTest.tap;
import static com.ixroto.kiosk.CatalogTest.text;
import static com.ixroto.kiosk.CatalogTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest
{
	/**
	 * The English rabbi name that lesson() gives every lesson, so all of those lessons fall into
	 * one group.
	 */
	private static final String LEVI = "Rabbi Yaakov Levi";

	private MyApp myApp;

	@Before
	public void setUp() throws Exception
	{
		myApp = StandIn.freshApp();
		StandIn.start();
	}

	@Test
	public void bookmarksFromTheCatalogAndASearchAreKeptGroupedAndOpened() throws Exception
	{
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		mainMenu.findViewById(R.id.catalog_button).performClick();
		// Start the catalog from the main menu's button, as a user would.
		FolderBrowser roots = start(FolderBrowser.class, shadowOf(mainMenu).getNextStartedActivity());
		// Row 2 of the roots is Series and its row 1 is Parashat HaShavua, which leads to the
		// screen listing Bereshit and Noach.
		FolderBrowser parasha = start(FolderBrowser.class, tap(start(FolderBrowser.class, tap(roots, 2)), 1));
		// Row 1 is Noach, a level-two folder, so its bookmark image is shown and a click saves it.
		row(parasha, 1).findViewById(R.id.bookmark_image).performClick();

		mainMenu.findViewById(R.id.search_button).performClick();
		SearchMenu searchMenu = start(SearchMenu.class, shadowOf(mainMenu).getNextStartedActivity());
		searchMenu.findViewById(R.id.topic).performClick();
		GetSearchText getText = start(GetSearchText.class, shadowOf(searchMenu).getNextStartedActivity());
		EditText searchText = (EditText) getText.findViewById(R.id.searchText);
		searchText.setText("shabbat");
		((CheckBox) getText.findViewById(R.id.includeFiles)).setChecked(true);
		// The search keyboard action submits the query, which GetSearchText passes on to the
		// results screen.
		searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchResultsBrowser results = loaded(start(SearchResultsBrowser.class, shadowOf(getText).getNextStartedActivity()));
		// the topic Shabbat, Rabbi Friedman's lesson, then Rabbi Levi's three lessons as one group
		row(results, 0).findViewById(R.id.bookmark_image).performClick();
		row(results, 1).findViewById(R.id.bookmark_image).performClick();
		// After the tap on the group row, the two clicks that follow add two lessons by the LEVI
		// rabbi, as the "2 bookmarks" row below requires.
		tap(results, 2);
		row(results, 0).findViewById(R.id.bookmark_image).performClick();
		row(results, 2).findViewById(R.id.bookmark_image).performClick();

		// as at a restart
		myApp.Bookmarks().clear();
		myApp.readBookmarks();
		mainMenu.findViewById(R.id.bookmarks_button).performClick();
		BookmarkBrowser browser = start(BookmarkBrowser.class, shadowOf(mainMenu).getNextStartedActivity());
		assertEquals("Bookmarks", text(browser.getWindow().getDecorView(), R.id.title_text));
		// One row per name: folders show their PathDesc, a single lesson shows its title, and the
		// two grouped lessons show a count.
		Map<String, String> shown = new HashMap<String, String>();
		shown.put("Noach", "Series->Parashat HaShavua->Noach");
		shown.put("Shabbat", "Topics->Gemara->Shabbat");
		shown.put("Rabbi Moshe Friedman", "Chassidic stories for the Shabbat table");
		shown.put(LEVI, "2 bookmarks");
		assertEquals(shown, rows(browser));

		// Tapping a group row opens another bookmark screen limited to that group by the GroupName
		// extra.
		Intent group = tap(browser, find(browser, LEVI));
		assertEquals(LEVI, group.getStringExtra("GroupName"));
		BookmarkBrowser levi = start(BookmarkBrowser.class, group);
		assertEquals(Collections.singleton(LEVI), new HashSet<String>(texts(levi, R.id.search_name)));
		List<String> titles = texts(levi, R.id.search_details);
		// Compared as sets, because the order inside a group is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("Muktzeh on Shabbat in practice", "Bereshit - the first Shabbat")),
				new HashSet<String>(titles));
		// Row 1 of the group opens FileDetails, whose title must equal that row's details text.
		FileDetails details = start(FileDetails.class, tap(levi, 1));
		assertEquals(titles.get(1), text(details.getWindow().getDecorView(), R.id.title));

		Intent folder = tap(browser, find(browser, "Noach"));
		assertEquals(FileBrowser.class.getName(), folder.getComponent().getClassName());
		// The folder bookmark opens the lesson list at the folder's saved path.
		assertEquals("/Series/Parasha/Noach", folder.getStringExtra("ParentPath"));
	}

	@Test
	public void aLongPressDeletesARowOrAGroupAndTheLastDeletionClosesTheScreen()
	{
		// Four bookmarks: two lessons that share one rabbi and so form one group, and two
		// different folders that share the name Noach.
		lesson("30202", "The blessing over bread (Hamotzi)", true);
		lesson("30203", "Which blessing comes first", false);
		folder("/Series/Parasha/Noach", "נח", "Noach", true);
		folder("/Topics/Noach", "נח", "Noach", false);
		BookmarkBrowser browser = open();
		Intent groupIntent = tap(browser, find(browser, LEVI));
		BookmarkBrowser group = start(BookmarkBrowser.class, groupIntent);
		// Deleting one lesson from the group screen leaves one row there and three bookmarks in
		// all.
		delete(group, 0);
		assertEquals("Bookmark was deleted ", ShadowToast.getTextOfLatestToast());
		assertEquals(1, group.getListAdapter().getCount());
		assertEquals(3, myApp.Bookmarks().size());

		// Returning from the group screen makes the main list reload. The group, now down to one
		// lesson, shows that lesson's title as its details.
		shadowOf(browser).receiveResult(groupIntent, Activity.RESULT_OK, null);
		String left = text(row(group, 0), R.id.search_details);
		assertEquals(left, rows(browser).get(LEVI));

		delete(group, 0);
		assertEquals(0, group.getListAdapter().getCount());
		// Emptying the group shows no alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(browser).receiveResult(groupIntent, Activity.RESULT_OK, null);
		// A second MyApp instance is used for this check, not myApp, and only the two folder paths
		// are left.
		assertEquals(new HashSet<String>(Arrays.asList("/Series/Parasha/Noach", "/Topics/Noach")), new MyApp().Bookmarks().keySet());
		// The two folders share the name Noach, so they still appear as a single row.
		assertEquals(Arrays.asList("Noach"), texts(browser, R.id.search_name));
		assertFalse(browser.isFinishing());
		// Deleting that row removes both folders and leaves no bookmarks, and the screen then
		// finishes.
		delete(browser, 0);
		assertTrue(myApp.Bookmarks().isEmpty());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void theVideoButtonHidesAudioOnlyBookmarksInHebrew()
	{
		myApp.setLanguage("H");
		lesson("30202", "The blessing over bread (Hamotzi)", true);
		lesson("30203", "Which blessing comes first", false);
		folder("/Series/Parasha/Noach", "נח", "Noach", true);
		folder("/Series/Moadim", "מועדים", "Moadim", false);
		BookmarkBrowser browser = open();
		// Three rows in Hebrew numbering, with the dot first: the rabbi's group and the two
		// folders.
		assertEquals(Arrays.asList(".1", ".2", ".3"), texts(browser, R.id.file_number));
		assertEquals("2 סימניות", rows(browser).get("הרב יעקב לוי"));

		// Video only hides the audio-only lesson and the Moadim folder. The group then holds one
		// lesson and shows its title, and the Noach folder shows empty details, since its PathDesc
		// was never set.
		browser.findViewById(R.id.video_button).performClick();
		assertTrue(myApp.VideoOnly());
		Map<String, String> shown = new HashMap<String, String>();
		shown.put("הרב יעקב לוי", "The blessing over bread (Hamotzi)");
		shown.put("נח", null);
		assertEquals(shown, rows(browser));
		// Now a single lesson, the rabbi's row opens FileDetails directly with the video lesson.
		FileInfo opened = tap(browser, find(browser, "הרב יעקב לוי")).getParcelableExtra("FileInfo");
		assertEquals("30202", opened.data.FileName);

		browser.findViewById(R.id.video_button).performClick();
		// Switching back restores all three rows.
		assertEquals(3, browser.getListAdapter().getCount());
	}

	private BookmarkBrowser open()
	{
		// setup() takes the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(BookmarkBrowser.class, new Intent(myApp, BookmarkBrowser.class).putExtra("Title", "Bookmarks"))
				.setup().get();
	}

	/**
	 * Lesson bookmarks are keyed by file name, and every lesson gets the same Hebrew and English
	 * rabbi names.
	 */
	private void lesson(String fileName, String title, boolean video)
	{
		FileData data = new FileData();
		data.FileName = fileName;
		data.Title = title;
		data.Video = video;
		data.Name = "הרב יעקב לוי";
		data.Name_English = LEVI;
		myApp.Bookmarks().put(fileName, new BookmarkItem(null, data));
	}

	/**
	 * Folder bookmarks are keyed by path, like saveFolderBookmark does.
	 */
	private void folder(String path, String hebrew, String english, boolean video)
	{
		FolderData data = new FolderData();
		data.Path = path;
		data.PromptDesc = hebrew;
		data.PromptDescEnglish = english;
		data.Video = video;
		myApp.Bookmarks().put(path, new BookmarkItem(data, null));
	}

	/** Each row's name and details. */
	private static Map<String, String> rows(BookmarkBrowser browser)
	{
		// The map is keyed by the row name, so two rows with the same name would collapse into one
		// entry; the tests keep names distinct.
		Map<String, String> rows = new HashMap<String, String>();
		for (int i = 0; i < browser.getListAdapter().getCount(); i++)
		{
			String details = text(row(browser, i), R.id.search_details);
			// Empty details are stored as null, which lets tests expect a row with no details.
			rows.put(text(row(browser, i), R.id.search_name), details.isEmpty() ? null : details);
		}
		return rows;
	}

	private static int find(BookmarkBrowser browser, String name)
	{
		// Gives -1 when no row has that name, which makes the following tap fail.
		return texts(browser, R.id.search_name).indexOf(name);
	}

	/** A long press on the row, then Delete in its context menu. */
	private static void delete(BookmarkBrowser browser, int position)
	{
		// Builds the menu info a long press on the row would carry, then selects Delete with it.
		// The assertion requires that the screen reports the item as handled.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(browser, position), position,
				browser.getListAdapter().getItemId(position));
		assertTrue(browser.onContextItemSelected(new RoboMenuItem(R.id.bookmark_delete)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		}));
	}
}
