/*
 * Entry screen. It loads the saved settings, wires the three buttons by tag and sets their labels
 * in the chosen language. It then asks MyApp for the database helper and warns if the catalog
 * could not be opened. A button opens the catalog root, the search menu or the bookmarks, each
 * with the button's own text as its Title. The options menu is rebuilt before each showing. It
 * offers three language choices and two on/off settings, all stored through MyApp, and a language
 * change relabels the screen at once.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * The launcher: applies the saved settings, opens the catalog database and leads to the catalog,
 * the search menu and the bookmarks. The options menu changes the saved settings.
 */
public class MainMenu extends Activity implements View.OnClickListener
{
	/**
	 * Menu item ids 0 to 2 index this array to pick the code passed to setLanguage.
	 */
	private static final String[] LANGUAGES = { "A", "H", "E" };
	/**
	 * The ids and order positions that follow the three language items.
	 */
	private static final int MENU_RIGHT_JUSTIFY = 3;
	private static final int MENU_LOCAL_PLAYER = 4;

	private MyApp myApp = null;
	private Boolean useHebrew = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myApp = (MyApp) getApplicationContext();
		myApp.setMainMenu(this);
		// Settings must be loaded before setLabels reads the language.
		myApp.getSettings();

		setContentView(R.layout.main_menu);
		// These tags are what onClick compares, by identity, to choose the next screen.
		findViewById(R.id.catalog_button).setTag("CATALOG");
		findViewById(R.id.search_button).setTag("SEARCH");
		findViewById(R.id.bookmarks_button).setTag("BOOKMARKS");
		findViewById(R.id.catalog_button).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);
		findViewById(R.id.bookmarks_button).setOnClickListener(this);
		setLabels();

		try
		{
			// The returned helper is not used here; the check below reads the outcome from MyApp.
			myApp.MyDbHelper();
		}
		catch (SQLException e)
		{
			// The result below is still 0; only the open failed.
		}
		// The alert is shown if the build result is negative or the database is not open. Its
		// button only dismisses it, and the menu stays usable.
		if (myApp.getDataBaseBuildResult() < 0 || !myApp.DataBaseIsOpen())
		{
			new AlertDialog.Builder(this)
				.setMessage(useHebrew ? "לא ניתן לפתוח את רשימת השיעורים" : "The list of shiurim could not be opened.")
				.setPositiveButton(useHebrew ? "המשך" : "OK", null)
				.show();
		}
	}

	private void setLabels()
	{
		// useHebrew is refreshed here, so after a language change the labels and the next options
		// menu both follow it.
		useHebrew = myApp.UseHebrew();
		setTitle(useHebrew ? "קיוסק שיעורים" : "Lesson Kiosk");
		((Button) findViewById(R.id.catalog_button)).setText(useHebrew ? "רשימת השיעורים" : "Shiurim Catalog");
		((Button) findViewById(R.id.search_button)).setText(useHebrew ? "חיפוש" : "Search");
		((Button) findViewById(R.id.bookmarks_button)).setText(useHebrew ? "סימניות" : "Bookmarks");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		myApp.setMainMenuActive(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		myApp.setMainMenuActive(false);
	}

	public void onClick(View view)
	{
		String tag = (String) view.getTag();
		Intent intent;
		// Any tag other than CATALOG or SEARCH falls through to the bookmarks screen.
		if (tag == "CATALOG")
		{
			intent = new Intent(this, FolderBrowser.class);
			// ParentID 0 and Level 0 open the root folders.
			intent.putExtra("ParentID", 0);
			intent.putExtra("Level", 0);
		}
		else if (tag == "SEARCH")
		{
			intent = new Intent(this, SearchMenu.class);
		}
		else
		{
			intent = new Intent(this, BookmarkBrowser.class);
		}
		// The next screen shows this text in its title bar, so the title matches the current
		// language.
		intent.putExtra("Title", ((Button) view).getText().toString());
		startActivity(intent);
	}

	/**
	 * Built anew each time, so the titles follow the current language.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first keeps the old items from piling up, since this runs before every showing.
		menu.clear();
		menu.add(0, 0, 0, useHebrew ? "שפה: לפי המכשיר" : "Language: as the device");
		menu.add(0, 1, 1, useHebrew ? "שפה: עברית" : "Language: Hebrew");
		menu.add(0, 2, 2, useHebrew ? "שפה: אנגלית" : "Language: English");
		menu.add(0, MENU_RIGHT_JUSTIFY, MENU_RIGHT_JUSTIFY, useHebrew ? "יישור לימין" : "Right justify")
			.setCheckable(true).setChecked(myApp.RightJustify());
		menu.add(0, MENU_LOCAL_PLAYER, MENU_LOCAL_PLAYER, useHebrew ? "נגן מקומי" : "Local media player")
			.setCheckable(true).setChecked(myApp.UseLocalMediaPlayer());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// With three languages, ids 0 to 2 select one, and 3 and 4 fall through to the checks
		// below.
		if (id < LANGUAGES.length)
		{
			myApp.setLanguage(LANGUAGES[id]);
			setLabels();
		}
		else if (id == MENU_RIGHT_JUSTIFY)
		{
			// The saved value is flipped; the check mark follows it the next time the menu is
			// prepared.
			myApp.setRightJustify(!myApp.RightJustify());
		}
		else if (id == MENU_LOCAL_PLAYER)
		{
			myApp.setLocalMediaPlayer(!myApp.UseLocalMediaPlayer());
		}
		else
		{
			// Ids not added here go to the default handling.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
