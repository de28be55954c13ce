/*
 * Shows a list of FileInfo items, one row per item, with the item's position number, title and
 * length as hh:mm:ss. setLayout picks the row layout from the app's language setting, once in the
 * constructor and again whenever a caller invokes it, so views inflated afterwards use the new
 * choice.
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

public class FileInfoAdapter extends ArrayAdapter<FileInfo> {
	
	/**
	 * The same list handed to ArrayAdapter; getView range-checks positions against it.
	 */
	private ArrayList<FileInfo> items;
	private int layoutToUse = 0;
	private MyApp myApp = null;
	private Boolean useHebrew = false;
	private Context ctx;

	public FileInfoAdapter(Context context, int textViewResourceId,
            ArrayList<FileInfo> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        ctx = context;
        myApp = (MyApp) ctx.getApplicationContext();
        setLayout();
	}
    public void setLayout() {
        useHebrew = myApp.UseHebrew();
        layoutToUse = (useHebrew) ? R.layout.file_info_layout_rtl : R.layout.file_info_layout;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FileInfo fileInfo = null;
			if (position >= 0 && position < items.size())
				fileInfo = items.get(position);
			View v = vi.inflate(layoutToUse, null);
			v.setTag(position);
			ImageView img = (ImageView)v.findViewById(R.id.icon);
			if (img != null && fileInfo.data.Video)
				img.setImageResource(R.drawable.video_and_audio);

			if (fileInfo != null) {
				TextView fileDetails = (TextView)v.findViewById(R.id.file_details);
				TextView fileNumber = (TextView)v.findViewById(R.id.file_number);
				TextView fileLength = (TextView)v.findViewById(R.id.file_length);
                TextView fileLengthText = (TextView)v.findViewById(R.id.file_length_text);
				// The dot goes on the leading side in Hebrew, so position 2 shows ".3" there and
				// "3." otherwise.
				if (fileNumber != null) {
					if (useHebrew)
						fileNumber.setText(".".concat(Integer.toString(position + 1)));
					else
						fileNumber.setText(Integer.toString(position + 1).concat("."));
				}
				if (fileDetails != null) {
					fileDetails.setText(fileInfo.data.Title);
				}
				if (fileLength != null) {
					// FileLength is treated as seconds by getTimeString.
					fileLength.setText(fileInfo.getTimeString(fileInfo.data.FileLength));
				}
                // In Hebrew mode without right justification, all four text fields are forced to
                // left alignment, overriding the RTL layout's own alignment.
                if (!myApp.RightJustify() && useHebrew) {
                    fileDetails.setGravity(Gravity.LEFT);
                    fileLength.setGravity(Gravity.LEFT);
                    fileNumber.setGravity(Gravity.LEFT);
                    fileLengthText.setGravity(Gravity.LEFT);
                }
		}
		return v;
	}
}
