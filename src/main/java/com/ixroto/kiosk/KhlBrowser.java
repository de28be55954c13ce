/*
 * Common base for the list screens. onCreate reads the shared language, video filter and bookmark
 * map from MyApp, sends item clicks to onItemClickFunc, and fills the custom title bar with the
 * Title extra and the back and video buttons. Subclasses call super.onCreate first and then read
 * m_Intent. They override toggleVideo to filter again after the base flips and saves the setting.
 * Every touch is recorded in dispatchTouchEvent before it reaches the views. Folder bookmarking
 * and the network error alert also live here for the subclasses.
 */
package com.ixroto.kiosk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

/**
 * Base of the list screens: the custom title bar (Title extra, back and video buttons), the
 * shared settings, and the last touch, which subclasses read when a row is tapped.
 */
public class KhlBrowser extends ListActivity implements View.OnClickListener
{
	/**
	 * Set in onCreate; subclasses may read extras only after super.onCreate has returned.
	 */
	protected Intent m_Intent;
	protected MyApp myApp = null;
	protected Boolean useHebrew = false;
	protected Boolean videoOnly = false;
	/**
	 * saveFolderBookmark adds to this map and then calls myApp.saveBookmarks to store it.
	 */
	protected Hashtable<String, BookmarkItem> bookmarks;
	/**
	 * The raw screen x of the latest touch and the window width at that moment, both refreshed on
	 * every touch event.
	 */
	protected float m_LastX = 0;
	protected int m_WindowWidth = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The feature must be requested before the content view exists, which getListView creates
		// just below.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		m_Intent = getIntent();
		myApp = (MyApp) getApplicationContext();
		useHebrew = myApp.UseHebrew();
		videoOnly = myApp.VideoOnly();
		bookmarks = myApp.Bookmarks();

		// getListView sets the content view, which must come before the title layout is set.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onItemClickFunc(parent, view, position, id);
			}
		});

		// The title text and the back and video buttons exist only when the custom title could be
		// installed.
		if (customTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_browser_title);

			TextView titleText = (TextView) findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(m_Intent.getStringExtra("Title"));

			Button backButton = (Button) findViewById(R.id.back_button);
			if (backButton != null)
			{
				backButton.setTag("back");
				backButton.setOnClickListener(this);
			}

			Button videoButton = (Button) findViewById(R.id.video_button);
			if (videoButton != null)
			{
				videoButton.setTag("video");
				videoButton.setOnClickListener(this);
				videoButton.setBackgroundResource(videoOnly ? R.drawable.video : R.drawable.video_and_audio);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Recorded before dispatch, so an item click handler sees the coordinates of the touch
		// that caused it.
		m_LastX = event.getRawX();
		m_WindowWidth = getWindow().getDecorView().getWidth();
		return super.dispatchTouchEvent(event);
	}

	public void onClick(View view)
	{
		String tag = (String) view.getTag();
		// Tags are compared by identity. They match because setTag above was given these same
		// string literals, so any new tag must also be set from a literal.
		if (tag == "back")
		{
			finish();
		}
		else if (tag == "video")
		{
			toggleVideo();
		}
	}

	protected void toggleVideo()
	{
		// The new value is saved in MyApp, so screens opened later start with it. Screens already
		// open keep their own copy until their button is pressed.
		videoOnly = !videoOnly;
		myApp.setVideoOnly(videoOnly);
		Button videoButton = (Button) findViewById(R.id.video_button);
		videoButton.setBackgroundResource(videoOnly ? R.drawable.video : R.drawable.video_and_audio);
	}

	/**
	 * Does nothing by default; subclasses that open rows override it.
	 */
	public void onItemClickFunc(AdapterView parent, View view, int position, long id)
	{
	}

	/**
	 * Folders are keyed by path in the same bookmark map as lessons.
	 */
	protected void saveFolderBookmark(FolderInfo folderInfo)
	{
		// A second bookmark for the same path only shows a toast; the map and the store stay
		// unchanged.
		if (bookmarks.containsKey(folderInfo.data.Path)) {
			Toast.makeText(this, (useHebrew ? " סימנייה זו כבר נשמרה" : "This folder was already bookmarked ") + folderInfo.GetPromptDesc(),
					   Toast.LENGTH_SHORT).show();
		} else {
			bookmarks.put(folderInfo.data.Path, new BookmarkItem(folderInfo.data, null));
			myApp.saveBookmarks();
			Toast.makeText(this, (useHebrew ? "הסימנייה נשמרה " : "Bookmark was saved ") + folderInfo.GetPromptDesc(),
						   Toast.LENGTH_SHORT).show();
		}
	}

	public void displayErrorAlert() {
		new AlertDialog.Builder(KhlBrowser.this)
			.setMessage(useHebrew ? "שגיאת רשת\nכנראה שאין חיבור לאינטרנט" : "Network error.\nProbably no connection to Internet.")
			.setPositiveButton(useHebrew ? "המשך" : "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming the alert also closes this screen.
					finish();
				}
			}).show();
	}
}
