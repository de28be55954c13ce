/*
 * Shows FolderInfo items as rows, using a separate leaf layout for tree-edge folders that also
 * shows how many items they hold. setLayout copies the language and video-only settings from the
 * app into fields. getView uses those fields for the layout choice, the label text and which leaf
 * count to show. Callers set the public m_Level, which decides whether the bookmark image is
 * shown.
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

public class FolderInfoAdapter extends ArrayAdapter<FolderInfo> {

	private ArrayList<FolderInfo> items;
	private int layoutToUse = 0, layoutToUseLeaf = 0;
	private MyApp myApp = null;
	private Boolean useHebrew = false, videoOnly = false;
	private Context ctx;
	/**
	 * The current depth in the tree, read each time a row is built; at 1 or below the bookmark
	 * image is hidden.
	 */
	public Integer m_Level = 0;
	
	public FolderInfoAdapter(Context context, int index,
            ArrayList<FolderInfo> array) {
        super(context, index, array);
        this.items = array;
		ctx = context;
        myApp = (MyApp) ctx.getApplicationContext();
        setLayout();
	}
    public void setLayout() {
        useHebrew = myApp.UseHebrew();
        videoOnly = myApp.VideoOnly();
		layoutToUse = (useHebrew) ? R.layout.folder_info_layout_rtl : R.layout.folder_info_layout;
		layoutToUseLeaf = (useHebrew) ? R.layout.folder_mp3_info_layout_rtl : R.layout.folder_mp3_info_layout;
    }
	// This method is called by the system to display the list
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new view on every call, ignoring convertView, and tags it with its position.
		// Every row starts with the plain folder icon, and tree-edge rows swap it further down. An
		// out-of-range position gets the non-leaf layout with no text.
		LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FolderInfo folderInfo = null;
			if (position >= 0 && position < items.size())
				folderInfo = items.get(position);
			int layout = (folderInfo != null && folderInfo.data.TreeEdge) ? layoutToUseLeaf : layoutToUse;
			View v = vi.inflate(layout, null);
			v.setTag(position);
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			if (icon != null)
				icon.setImageResource(R.drawable.folder);
			if (m_Level <= 1) {
				ImageView bookmarkImage = (ImageView)v.findViewById(R.id.bookmark_image);
				if (bookmarkImage != null)
					bookmarkImage.setVisibility(View.INVISIBLE);
			}
			if (folderInfo != null) {
				TextView folderDescText = (TextView)v.findViewById(R.id.folder_desc);
				if (folderDescText != null) {
					folderDescText.setText(folderInfo.GetPromptDesc());
					// In Hebrew mode without right justification the description is forced to left
					// alignment, overriding the RTL layout.
					if (!myApp.RightJustify() && useHebrew) {
						folderDescText.setGravity(Gravity.LEFT);
					}
				}
				if (folderInfo.data.TreeEdge) {
					// mp3 files
					if (icon != null)
						icon.setImageResource(R.drawable.folder_and_mp3);
					TextView numberOfLeaves = (TextView)v.findViewById(R.id.number_of_leaves);
					// In video-only mode the count comes from NumberOfLeavesVideo, otherwise from
					// NumberOfLeaves, followed by a fixed word in the active language; for
					// example, 12 leaves gives "12" plus that word.
					String numberOfLeavesText = Integer.toString(videoOnly ? folderInfo.data.NumberOfLeavesVideo : folderInfo.data.NumberOfLeaves).concat(useHebrew ? " שיעורים" : " Shiurim");
					if (numberOfLeaves != null) {
						numberOfLeaves.setText(numberOfLeavesText);
						if (!myApp.RightJustify() && useHebrew) {
							numberOfLeaves.setGravity(Gravity.LEFT);
						}
					}
				}
			}
			return v;
	}
}
