/*
 * Shows saved bookmarks as a list, grouped under a tag built from the folder prompt description or
 * from FileInfo.getRavName. groupBookmarks rebuilds the rows from the inherited bookmarks map,
 * applying the video filter. Without a GroupName extra, each row is one whole group. With it, each
 * bookmark of that group is its own single-item row. Clicking a single-item row opens the file or
 * folder; clicking a larger row starts another BookmarkBrowser for that group. Deleting, toggling
 * the filter or returning from a child activity rebuilds the rows in place and notifies the
 * adapter.
 */
package com.ixroto.kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BookmarkBrowser extends KhlBrowser
{
	/**
	 * One entry per row; the adapter holds this same list, so it is cleared and refilled, never
	 * replaced.
	 */
	private ArrayList<ArrayList<BookmarkItem>> m_BookmarkLists = null;
	/**
	 * Tag to bookmarks; Hashtable iteration order is not defined, so top-level rows come out in no
	 * sorted order.
	 */
	private Hashtable <String, ArrayList<BookmarkItem> > m_BookmarkGroups = new Hashtable <String, ArrayList<BookmarkItem> >();

	private BookmarksAdapter m_adapter;
	/**
	 * Null shows every group; a value shows only that group's bookmarks, one per row.
	 */
	private String m_BookmarkGroup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (m_Intent.getExtras() != null)
		{
			// GroupName is the extra that onItemClickFunc sets when a group row opens a nested
			// browser.
			m_BookmarkGroup = m_Intent.getExtras().getString("GroupName");
		}

		// Created before groupBookmarks, which clears it, and before the adapter, which keeps a
		// reference to it.
		m_BookmarkLists = new ArrayList<ArrayList<BookmarkItem>>();
		groupBookmarks();

		m_adapter = new BookmarksAdapter (this, 0, m_BookmarkLists);
		this.setListAdapter(m_adapter);

		registerForContextMenu(this.getListView());
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmarks_context_menu, menu);

		MenuItem menuItem = menu.findItem(R.id.bookmark_delete);
		// Condensed and full titles both get the text chosen by useHebrew.
		menuItem.setTitleCondensed(useHebrew ? "מחק סימנייה" : "Delete Bookmark");
		menuItem.setTitle(!useHebrew ? "Delete Bookmark" : "מחק סימנייה");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// deleteBookmark uses info.id as the index into m_BookmarkLists.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.bookmark_delete:
				deleteBookmark(info);
				return true;
			default:
				return super.onContextItemSelected(item);
			}
	}

	public void deleteBookmark(AdapterView.AdapterContextMenuInfo info)
	{
		// Removes every bookmark in the row, so deleting a group row drops the whole group; each
		// entry is keyed by its file name, or by the folder path when fileData is null.
		for (int nIndex = 0; nIndex < m_BookmarkLists.get((int)info.id).size(); nIndex++)
		{
			BookmarkItem bookmarkItem = m_BookmarkLists.get((int)info.id).get(nIndex);
			String szFileName = bookmarkItem.fileData != null ? bookmarkItem.fileData.FileName :
																bookmarkItem.folderData.Path;
			bookmarks.remove(szFileName);
		}

		myApp.saveBookmarks();
		Toast.makeText(this, useHebrew ? "הסימנייה נמחקה " : "Bookmark was deleted ",
				Toast.LENGTH_SHORT).show();

		// With nothing left the screen closes; a parent BookmarkBrowser then rebuilds its own list
		// in onActivityResult.
		if (bookmarks.size() == 0)
		{
			finish();
			return;
		}

		groupBookmarks();
		m_adapter.notifyDataSetChanged();
	}

	private void groupBookmarks()
	{
		try
		{
			// Both are cleared first so repeated calls do not duplicate rows.
			m_BookmarkLists.clear();
			m_BookmarkGroups.clear();

			for (String key: bookmarks.keySet())
			{
				BookmarkItem bookmarkItem = bookmarks.get(key);
				// With videoOnly set, skips any bookmark whose file or folder is not marked as
				// video.
				if (videoOnly && ( (bookmarkItem.fileData != null && !bookmarkItem.fileData.Video) ||
						           (bookmarkItem.folderData != null && !bookmarkItem.folderData.Video)
				                )
				   )
				{
					continue;
				}

				// onItemClickFunc builds the same expression, so the GroupName it passes matches a
				// key here.
				String szGroupTag = bookmarkItem.fileData == null ?
						FolderInfo.GetPromptDesc(bookmarkItem.folderData, useHebrew) :
						FileInfo.getRavName(bookmarkItem.fileData, useHebrew);

				ArrayList<BookmarkItem> values;
				if (m_BookmarkGroups.containsKey(szGroupTag) )
				{
					values = m_BookmarkGroups.get(szGroupTag);
				}
				else
				{
					values = new ArrayList <BookmarkItem>();
					m_BookmarkGroups.put(szGroupTag, values);
				}

				values.add(bookmarkItem);
			}

			// Example: three bookmarks tagged A and one tagged B give two rows sized 3 and 1; with
			// GroupName A they give three rows of one each.
			if (m_BookmarkGroup == null)
			{
				for (String key: m_BookmarkGroups.keySet())
				{
					m_BookmarkLists.add(m_BookmarkGroups.get(key));
				}
			}
			else
			{
				// The group is gone once its last bookmark is deleted or hidden by the video filter.
				ArrayList<BookmarkItem> sortedLists = m_BookmarkGroups.containsKey(m_BookmarkGroup) ?
						m_BookmarkGroups.get(m_BookmarkGroup) : new ArrayList<BookmarkItem>();
				// Wrapping each bookmark in a one-element list makes onItemClickFunc open it
				// directly.
				for(int i =0; i < sortedLists.size(); i++ )
				{
					ArrayList <BookmarkItem> dispList = new ArrayList <BookmarkItem>();
					dispList.add(sortedLists.get(i));
					m_BookmarkLists.add(dispList);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is reported in a dialog, leaving the rows as far as they were filled.
			new AlertDialog.Builder(this).setMessage((useHebrew ?
				"קרתה שגיאה בסימניות - " : "An error occured with your bookmarks - ") + e.getLocalizedMessage())
				.setPositiveButton(useHebrew ? "המשך" : "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				}).show();
		}
	}

	@Override
	protected void toggleVideo()
	{
		// Flips the filter, rebuilds the rows, stores the setting through myApp, then swaps the
		// button image.
		videoOnly = !videoOnly;
		groupBookmarks();
		m_adapter.notifyDataSetChanged();
		myApp.setVideoOnly(videoOnly);
		Button videoButton = (Button) findViewById(R.id.video_button);
		videoButton.setBackgroundResource(
				videoOnly ? R.drawable.video : R.drawable.video_and_audio);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Rebuilds after any child activity returns, since bookmarks may have changed there; both
		// request codes are treated the same.
		super.onActivityResult(requestCode, resultCode, data);
		groupBookmarks();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClickFunc(AdapterView parent, View view, int position, long id)
	{
		Intent myIntent;
		List<BookmarkItem> item = m_BookmarkLists.get(position);
		// Row size decides the action, so a top-level group holding a single bookmark opens that
		// item instead of a nested browser.
		if (item.size() == 1)
		{
			// Click on a single item
			if (item.get(0).fileData != null)
			{
				myIntent = new Intent(view.getContext(), FileDetails.class);
				myIntent.putExtra("FileInfo", new FileInfo(item.get(0).fileData));
				startActivityForResult(myIntent, 0);
			}
			else
			{
				myIntent = new FolderInfo(item.get(0).folderData, useHebrew)
					.CreateIntent(view, 2);
				startActivityForResult(myIntent, 0);
			}
		}
		else
		{
			// Click on a group
			String szGroupTag = item.get(0).fileData == null ?
					FolderInfo.GetPromptDesc(item.get(0).folderData, useHebrew) :
					FileInfo.getRavName(item.get(0).fileData, useHebrew);

			myIntent = new Intent(view.getContext(), BookmarkBrowser.class);
			myIntent.putExtra("GroupName", szGroupTag);
			myIntent.putExtra("Title", szGroupTag);
			startActivityForResult(myIntent, 1);
		}
	}
}
