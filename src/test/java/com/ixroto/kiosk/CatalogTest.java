/*
 * Robolectric tests of the catalog screens. They walk from the main menu through the folder levels
 * to a lesson's details, and check the video filter on folders, leaf counts and lessons, including
 * that taps follow the filtered list. They also check that only level-two folders can be
 * bookmarked and that the bookmark is stored. The last test checks the network error alert in
 * English and Hebrew. The static helpers at the end start a screen, wait for its background load,
 * read row texts and tap rows, and BookmarksTest reuses them.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest
{
	private MyApp myApp;

	@Before
	public void setUp() throws Exception
	{
		myApp = StandIn.freshApp();
		StandIn.start();
	}

	@Test
	public void mainMenuWalksDownToALessonsDetails() throws Exception
	{
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		mainMenu.findViewById(R.id.catalog_button).performClick();
		FolderBrowser roots = start(FolderBrowser.class, shadowOf(mainMenu).getNextStartedActivity());
		// The roots appear in ZORDER order, and tests rely on Series being row 2.
		assertEquals(Arrays.asList("Rabbis", "Topics", "Series"), texts(roots, R.id.folder_desc));

		// Series, then its row 1, leads to the level-two folder of weekly portions.
		FolderBrowser parasha = start(FolderBrowser.class, tap(start(FolderBrowser.class, tap(roots, 2)), 1));
		assertEquals(Arrays.asList("Bereshit", "Noach"), texts(parasha, R.id.folder_desc));
		// The Noach row shows its leaf count.
		assertEquals("3 Shiurim", text(row(parasha, 1), R.id.number_of_leaves));

		// loaded waits until the web service lessons have been loaded before the rows are read.
		FileBrowser noach = loaded(start(FileBrowser.class, tap(parasha, 1)));
		assertEquals("Noach", text(noach.getWindow().getDecorView(), R.id.title_text));
		// English numbering puts the dot after the number.
		assertEquals(Arrays.asList("1.", "2.", "3."), texts(noach, R.id.file_number));
		assertEquals(Arrays.asList("פרשת נח - דור המבול", "Noach - the rainbow covenant", "Noé et l'arche"),
				texts(noach, R.id.file_details));
		assertEquals(Arrays.asList("00:15:00", "00:26:40", "00:16:40"), texts(noach, R.id.file_length));

		Intent details = tap(noach, 1);
		FileInfo fileInfo = details.getParcelableExtra("FileInfo");
		assertEquals("30322", fileInfo.data.FileName);
		// The lesson carries the folder path and description that FileBrowser stamped on it.
		assertEquals("/Series/Parasha/Noach", fileInfo.data.Path);
		assertEquals("Series->Parashat HaShavua->Noach", fileInfo.data.PathDesc);
		FileDetails fileDetails = start(FileDetails.class, details);
		assertEquals("Noach - the rainbow covenant", text(fileDetails.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void theVideoButtonNarrowsFoldersCountsAndLessonsAndTapsFollowTheNarrowedList() throws Exception
	{
		// Opens the children of folder 3 directly at level 1, with Series as the parent
		// description.
		FolderBrowser series = folders(3, 1, "Series");
		series.findViewById(R.id.video_button).performClick();
		assertTrue(myApp.VideoOnly());
		// In video-only mode one of the four Series children is hidden.
		assertEquals(Arrays.asList("Daf Yomi", "Parashat HaShavua", "Daily Hafetz Haim"), texts(series, R.id.folder_desc));
		// The same row shows 2 here and 3 once the filter is off, so the leaf count follows the
		// filter.
		assertEquals("2 Shiurim", text(row(series, 0), R.id.number_of_leaves));

		// Row 2 of the filtered list is Hafetz Haim, which shows that taps index the visible rows.
		Intent intent = tap(series, 2);
		assertEquals("/Series/HafetzHaim", intent.getStringExtra("ParentPath"));
		FileBrowser hafetzHaim = loaded(start(FileBrowser.class, intent));
		assertEquals(Arrays.asList("Daily Hafetz Haim - day 3"), texts(hafetzHaim, R.id.file_details));
		assertEquals("30343", ((FileInfo) tap(hafetzHaim, 0).getParcelableExtra("FileInfo")).data.FileName);

		// Switching off here clears the shared setting. The series screen keeps its own copy until
		// its own button flips it back.
		hafetzHaim.findViewById(R.id.video_button).performClick();
		assertFalse(myApp.VideoOnly());
		assertEquals(3, hafetzHaim.getListAdapter().getCount());
		series.findViewById(R.id.video_button).performClick();
		assertEquals(4, series.getListAdapter().getCount());
		assertEquals("3 Shiurim", text(row(series, 0), R.id.number_of_leaves));
	}

	@Test
	public void onlyLevelTwoFoldersCanBeBookmarkedAndTheBookmarkIsKept() throws Exception
	{
		// Rows at levels 0 and 1 keep their bookmark image invisible.
		assertEquals(View.INVISIBLE, row(folders(0, 0, null), 0).findViewById(R.id.bookmark_image).getVisibility());
		assertEquals(View.INVISIBLE, row(folders(3, 1, "Series"), 0).findViewById(R.id.bookmark_image).getVisibility());

		FolderBrowser parasha = folders(32, 2, "Series->Parashat HaShavua");
		View bookmark = row(parasha, 1).findViewById(R.id.bookmark_image);
		assertEquals(View.VISIBLE, bookmark.getVisibility());
		bookmark.performClick();
		assertEquals("Bookmark was saved Noach", ShadowToast.getTextOfLatestToast());
		bookmark.performClick();
		// A second click on the same folder is reported as a duplicate, and the map still holds
		// one bookmark.
		assertEquals("This folder was already bookmarked Noach", ShadowToast.getTextOfLatestToast());
		assertEquals(1, myApp.Bookmarks().size());

		// Read through a new MyApp instance: the stored folder keeps its path description and
		// flags.
		FolderData saved = new MyApp().Bookmarks().get("/Series/Parasha/Noach").folderData;
		assertEquals("Series->Parashat HaShavua->Noach", saved.PathDesc);
		assertTrue(saved.TreeEdge && saved.Video);
	}

	@Test
	public void aFolderTheServiceDoesNotAnswerIsReportedInBothLanguages() throws Exception
	{
		for (String language : new String[] { "E", "H" })
		{
			myApp.setLanguage(language);
			// The service has no such folder, so the call fails and the error alert is shown.
			Intent intent = new Intent(myApp, FileBrowser.class).putExtra("ParentPath", "/Series/NoSuchFolder");
			FileBrowser browser = loaded(Robolectric.buildActivity(FileBrowser.class, intent).setup().get());
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(language.equals("E") ? "Network error.\nProbably no connection to Internet." : "שגיאת רשת\nכנראה שאין חיבור לאינטרנט",
					shadowOf(alert).getMessage().toString());
			assertEquals(0, browser.getListAdapter().getCount());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The main looper must run its queued work before finishing can be observed.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(browser.isFinishing());
		}
	}

	private FolderBrowser folders(int parentId, int level, String parentPathDesc)
	{
		Intent intent = new Intent(myApp, FolderBrowser.class).putExtra("ParentID", parentId).putExtra("Level", level)
				.putExtra("ParentPathDesc", parentPathDesc);
		return Robolectric.buildActivity(FolderBrowser.class, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// Fails early if the intent targets a different screen than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the screen's progress dialog is dismissed. */
	static <T extends Activity> T loaded(T activity) throws InterruptedException
	{
		// The screen must have shown a ProgressDialog; if none was shown, shown stays null and the
		// wait fails.
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				progress = dialog;
		Dialog shown = progress;
		// The lambda needs an effectively final variable, which is why progress is copied into
		// shown.
		StandIn.waitFor(() -> !shown.isShowing());
		return activity;
	}

	static View row(ListActivity list, int position)
	{
		// Builds a fresh row through the adapter, with no convertView, instead of reading the
		// ListView's on-screen child.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> texts(ListActivity list, int id)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			texts.add(text(row(list, i), id));
		return texts;
	}

	static Intent tap(ListActivity list, int position)
	{
		// The position is also passed as the row id. The returned intent is the next activity
		// started, or null if the tap started none.
		list.getListView().performItemClick(row(list, position), position, position);
		return shadowOf(list).getNextStartedActivity();
	}
}
