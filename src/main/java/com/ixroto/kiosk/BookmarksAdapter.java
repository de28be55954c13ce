/*
 * Builds the list rows for bookmark groups, where each list item is a group of BookmarkItem. A
 * group of one shows a lesson's rabbi name, title and media icon, or a folder's description, path
 * and folder icon. A larger group shows its first item's name and a count. The row numbering, the
 * layout and the alignment follow MyApp's language and justify settings. Each row's tag is its
 * position.
 */
package com.ixroto.kiosk;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of BookmarkBrowser. A one-item row shows that bookmark; a larger row is a group and shows
 * its name and how many bookmarks it holds.
 */
public class BookmarksAdapter extends ArrayAdapter<ArrayList<BookmarkItem>>
{
	/**
	 * The same list that was given to the superclass; getView reads groups from it by position.
	 */
	private ArrayList<ArrayList<BookmarkItem>> items;
	private Context ctx;
	private int layoutToUse = 0;
	private MyApp myApp = null;
	private Boolean useHebrew = false;

	public BookmarksAdapter(Context context, int textViewResourceId, ArrayList<ArrayList<BookmarkItem>> objects)
	{
		super(context, textViewResourceId, objects);
		items = objects;
		ctx = context;
		myApp = (MyApp) (context.getApplicationContext());
		useHebrew = myApp.UseHebrew();
		// The layout is chosen once, at construction, so a language change takes effect only in a
		// new adapter.
		layoutToUse = (useHebrew ? R.layout.search_info_layout_rtl : R.layout.search_info_layout);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ArrayList<BookmarkItem> group = items.get(position);
		// Every group must hold at least one item; an empty group would throw here.
		BookmarkItem first = group.get(0);

		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused. The position tag
		// lets click and menu handlers map a row view back to its index.
		View v = vi.inflate(layoutToUse, null);
		v.setTag(Integer.valueOf(position));

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView name = (TextView) v.findViewById(R.id.search_name);
		TextView details = (TextView) v.findViewById(R.id.search_details);
		TextView num = (TextView) v.findViewById(R.id.file_number);

		// Hebrew puts the dot first: position 0 shows ".1" in Hebrew and "1." otherwise.
		num.setText(useHebrew ? ".".concat(Integer.toString(position + 1)) : Integer.toString(position + 1).concat("."));

		if (group.size() == 1)
		{
			if (first.fileData != null)
			{
				// A lesson with the Video flag gets the video-and-audio icon; any other lesson
				// gets the mp3 icon.
				icon.setImageResource(first.fileData.Video ? R.drawable.video_and_audio : R.drawable.mp3);
				name.setText(FileInfo.getRavName(first.fileData, useHebrew));
				details.setText(first.fileData.Title);
			}
			else
			{
				icon.setImageResource(first.folderData.TreeEdge ? R.drawable.folder_and_mp3 : R.drawable.folder);
				name.setText(FolderInfo.GetPromptDesc(first.folderData, useHebrew));
				details.setText(first.folderData.PathDesc);
			}
		}
		else
		{
			// The group's name is the tag BookmarkBrowser groups by.
			icon.setImageResource(first.fileData == null ? R.drawable.results_folder : R.drawable.results_mp3);
			name.setText(first.fileData == null ? FolderInfo.GetPromptDesc(first.folderData, useHebrew) :
												  FileInfo.getRavName(first.fileData, useHebrew));
			// For example, a group of 2 shows "2 bookmarks", or "2 סימניות" in Hebrew.
			details.setText(Integer.toString(group.size()).concat(useHebrew ? " סימניות" : " bookmarks"));
		}

		// The row is already a bookmark, and this screen has no handler for the image.
		v.findViewById(R.id.bookmark_image).setVisibility(View.GONE);

		// Hebrew text is left-aligned unless the right-justify setting is on.
		if (!myApp.RightJustify() && useHebrew)
		{
			name.setGravity(Gravity.LEFT);
			details.setGravity(Gravity.LEFT);
			num.setGravity(Gravity.LEFT);
		}
		return v;
	}
}
