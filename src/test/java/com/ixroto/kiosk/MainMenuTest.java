/*
 * Robolectric tests of the start screen. Starting MainMenu writes and opens the catalog database,
 * options-menu items change and save the language and display settings, and a catalog that cannot
 * be written is reported in an alert.
 */
package com.ixroto.kiosk;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	private MyApp myApp;

	@Before
	public void setUp()
	{
		myApp = StandIn.freshApp();
	}

	@Test
	public void startOpensTheCatalogAndTheOptionsMenuSwitchesToHebrew()
	{
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();

		// Start-up has written the catalog file at DB_PATH + DB_NAME and opened it without showing
		// an alert.
		assertTrue(new File(DataBaseHelper.DB_PATH + DataBaseHelper.DB_NAME).exists());
		assertTrue(myApp.DataBaseIsOpen());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Button catalog = (Button) mainMenu.findViewById(R.id.catalog_button);
		assertEquals("Shiurim Catalog", catalog.getText().toString());

		// Menu item 1 switches to Hebrew at once: button labels change and the setting is stored
		// as "H".
		assertTrue(shadowOf(mainMenu).clickMenuItem(1));
		assertEquals("רשימת השיעורים", catalog.getText().toString());
		assertEquals("סימניות", ((Button) mainMenu.findViewById(R.id.bookmarks_button)).getText().toString());
		assertTrue(myApp.UseHebrew());
		assertEquals("H", myApp.getLanguageSetting());

		catalog.performClick();
		Intent intent = shadowOf(mainMenu).getNextStartedActivity();
		assertEquals(FolderBrowser.class.getName(), intent.getComponent().getClassName());
		// The catalog opens at the root, parent id 0 and level 0, titled with the label in the
		// current language.
		assertEquals(0, intent.getIntExtra("ParentID", -1));
		assertEquals(0, intent.getIntExtra("Level", -1));
		assertEquals("רשימת השיעורים", intent.getStringExtra("Title"));
	}

	@Test
	public void savedSettingsApplyAtStartAndTogglesAreSaved()
	{
		myApp.setLanguage("E");
		myApp.setLocalMediaPlayer(true);
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertFalse(myApp.UseHebrew());
		assertTrue(myApp.UseLocalMediaPlayer());

		// Items 3 and 4 each flip a saved setting. Calling getSettings again reloads them from
		// storage, showing both changes were saved and not only held in memory.
		shadowOf(mainMenu).clickMenuItem(4);
		shadowOf(mainMenu).clickMenuItem(3);
		assertFalse(myApp.UseLocalMediaPlayer());
		assertTrue(myApp.RightJustify());
		myApp.getSettings();
		assertFalse(myApp.UseLocalMediaPlayer());
		assertTrue(myApp.RightJustify());
	}

	@Test
	public void aCatalogThatCannotBeCopiedIsReported()
	{
		String path = DataBaseHelper.DB_PATH;
		// DB_PATH is static and shared by every test, so it is pointed under /proc, where no
		// folder can be made, and restored in finally.
		DataBaseHelper.DB_PATH = "/proc/no-such-folder/";
		try
		{
			Robolectric.buildActivity(MainMenu.class).setup();
			// A failed copy leaves a build result of -1 and the database closed.
			assertEquals(-1, myApp.getDataBaseBuildResult());
			assertFalse(myApp.DataBaseIsOpen());
			assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("The list of shiurim could not be opened.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		finally
		{
			DataBaseHelper.DB_PATH = path;
		}
	}
}
