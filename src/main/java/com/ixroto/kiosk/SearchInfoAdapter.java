/*
 * Shows search results in which each list item is a group of SearchInfo entries, and the group's
 * first entry supplies the row's icon and names. A group of one shows that single file or folder
 * directly. A larger group shows a summary with a count of files or folders and hides the bookmark
 * image. The row layout, left-to-right or right-to-left, is chosen once from the app's Hebrew
 * setting at construction. The public useRavName flag switches the main label to the topic's rav
 * name.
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

public class SearchInfoAdapter extends ArrayAdapter<ArrayList<SearchInfo>> 
{
	private ArrayList<ArrayList<SearchInfo>> items;
	private Context ctx;
	private int layoutToUse = 0;
	private MyApp myApp = null;
	private Boolean useHebrew = false;
	public boolean useRavName = false;
	
    public SearchInfoAdapter(Context context, int textViewResourceId, ArrayList<ArrayList<SearchInfo>> objects) 
    {
		super(context, textViewResourceId, objects);
		items = objects;
		ctx = context;
        myApp = (MyApp)(context.getApplicationContext());
        useHebrew = myApp.UseHebrew();
		// Fixed at construction, so a later language change needs a new adapter to alter the
		// layout.
		layoutToUse = (useHebrew ? R.layout.search_info_layout_rtl: R.layout.search_info_layout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ArrayList<SearchInfo> infoGroup = items.get(position);
    	// Each group must hold at least one entry, because get(0) is taken before any check.
    	SearchInfo searchInfo = infoGroup.get(0);
        LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row; convertView is not used.
        View v = vi.inflate(layoutToUse, null);
        // The row carries its list position as an Integer tag for later lookup.
        v.setTag(Integer.valueOf(position));

        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        if( icon != null )
        {
        	if(infoGroup.size() == 1)
        	{
        		if(searchInfo.fileInfo != null)
        		{
        			icon.setImageResource(searchInfo.fileInfo.data.Video ? R.drawable.video_and_audio : R.drawable.mp3);
        		}
        		else
        		{
        			icon.setImageResource(searchInfo.folderInfo.data.TreeEdge ? R.drawable.folder_and_mp3 : R.drawable.folder);
        		}
        	}
        	else
        	{
        		// A group's icon type comes from its first entry alone: null fileInfo means a
        		// folder group.
        		icon.setImageResource(searchInfo.fileInfo == null ? R.drawable.results_folder : R.drawable.results_mp3);
        	}
        }
            	
        if(searchInfo != null)
        {
            TextView tt = (TextView) v.findViewById(R.id.search_name);
            TextView bt = (TextView) v.findViewById(R.id.search_details);
            TextView num = (TextView) v.findViewById(R.id.file_number);
            
            if(num != null)
            {
            	// Hebrew rows put the dot first, so position 2 shows ".3", while English shows
            	// "3.".
            	if(useHebrew)
            	{
            		num.setText(".".concat(Integer.toString(position + 1)));
            	}
            	else
            	{
            		num.setText(Integer.toString(position + 1).concat("."));
            	}
            }
            
            if ( tt != null && bt != null )
            {
            	if(infoGroup.size() == 1)
            	{
            		if(searchInfo.fileInfo != null)
            		{
		                tt.setText(searchInfo.fileInfo.getRavName());
		                bt.setText(searchInfo.fileInfo.data.Title);
            		}
            		else if(searchInfo.folderInfo != null)
            		{
		                // This branch reads searchTopicInfo for the detail line and, when
		                // useRavName is set, for the label too, so it must be non-null.
		                tt.setText(useRavName ? 
		                		searchInfo.searchTopicInfo.getRavName(useHebrew) : 
		                		FolderInfo.GetPromptDesc(searchInfo.folderInfo.data, useHebrew));
		                bt.setText(searchInfo.searchTopicInfo.data.FolderDesc);
            		}
            	}
            	else
            	{
            		String title = (searchInfo.fileInfo == null ? 
            				FolderInfo.GetPromptDesc(searchInfo.folderInfo.data, useHebrew) 
            				: searchInfo.fileInfo.getRavName());

            		tt.setText(useRavName ? searchInfo.searchTopicInfo.getRavName(useHebrew) : title);
            		// The suffix is picked by language and by whether the first entry is a folder
            		// or a file.
            		String f = (useHebrew ? 
            				(searchInfo.fileInfo==null ? " תיקיות" : " קבצים") 
            				: (searchInfo.fileInfo==null ? " folders" : " files"));
	                // For example, a group of 4 folder entries in English shows "4 folders".
	                bt.setText(Integer.toString(infoGroup.size()).concat(f));

	                ImageView bookmark = (ImageView)v.findViewById(R.id.bookmark_image);
	                if(bookmark != null)
	                {
	                	bookmark.setVisibility(View.INVISIBLE);
	                }
	        	}
            }
            	
            // In Hebrew with right-justify off, all three text views are forced to left alignment.
            if(!myApp.RightJustify() && useHebrew)
            {
            	tt.setGravity(Gravity.LEFT);
            	bt.setGravity(Gravity.LEFT);
            	num.setGravity(Gravity.LEFT);
            }
        }
		return v;
	}
}
