/*
 * Lists one level of the catalog from the local ZFOLDER table: the children of ParentID, in ZORDER
 * order. Each folder's PathDesc is the parent's description extended by the folder's own. The
 * video filter is applied over m_AllFolders into m_Folders, which the adapter shows. A tap opens
 * the folder's next screen, and a tap on a row's bookmark image saves it through the base class.
 */
package com.ixroto.kiosk;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Lists the child folders of ParentID from the catalog database. Level 2 and deeper rows can be
 * bookmarked through their bookmark image.
 */
public class FolderBrowser extends KhlBrowser
{
	private ArrayList<FolderInfo> m_AllFolders = new ArrayList<FolderInfo>();
	private ArrayList<FolderInfo> m_Folders = new ArrayList<FolderInfo>();
	private FolderInfoAdapter m_adapter;
	/**
	 * The default of 0 lists the root folders, which is how MainMenu opens the catalog.
	 */
	private int m_ParentID = 0;
	private int m_Level = 0;
	private String m_ParentPathDesc = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_ParentID = m_Intent.getIntExtra("ParentID", 0);
		m_Level = m_Intent.getIntExtra("Level", 0);
		m_ParentPathDesc = m_Intent.getStringExtra("ParentPathDesc");

		loadFolders();
		filterFolders();
		m_adapter = new FolderInfoAdapter(this, 0, m_Folders);
		m_adapter.m_Level = m_Level;
		setListAdapter(m_adapter);
	}

	private void loadFolders()
	{
		DataBaseHelper dbHelper = myApp.MyDbHelper();
		// When the database is not open, the list simply stays empty and no error is shown.
		if (!myApp.DataBaseIsOpen())
			return;

		Cursor cs = dbHelper.myDataBase.rawQuery("SELECT * FROM ZFOLDER WHERE ZPARENTID = ? ORDER BY ZORDER",
				new String[] { Integer.toString(m_ParentID) });
		while (cs.moveToNext())
		{
			// For example, the parent "Series->Parashat HaShavua" and the folder "Noach" give
			// "Series->Parashat HaShavua->Noach". At the root, ParentPathDesc is null, so the
			// folder's own description stands alone.
			FolderInfo folderInfo = new FolderInfo(cs, this);
			// FileDetails names downloads after the last segment.
			folderInfo.data.PathDesc = (m_ParentPathDesc == null ? "" : m_ParentPathDesc + "->") + folderInfo.GetPromptDesc();
			m_AllFolders.add(folderInfo);
		}
		// The cursor is closed only after every row has been turned into a FolderInfo.
		cs.close();
	}

	private void filterFolders()
	{
		m_Folders.clear();
		for (FolderInfo folderInfo : m_AllFolders)
		{
			if (!videoOnly || folderInfo.data.Video)
				m_Folders.add(folderInfo);
		}
	}

	@Override
	protected void toggleVideo()
	{
		super.toggleVideo();
		filterFolders();
		// The adapter is reset before the refresh, so the redrawn rows reflect the new video
		// setting.
		m_adapter.setLayout();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClickFunc(AdapterView parent, View view, int position, long id)
	{
		// The position indexes the filtered list, and the current level is handed on to build the
		// next screen's intent.
		startActivity(m_Folders.get(position).CreateIntent(view, m_Level));
	}

	/**
	 * The row's root holds the row index as its tag.
	 */
	public void bookmarkClickHandler(View view)
	{
		int index = (Integer) ((View) view.getParent()).getTag();
		// The index is looked up in the filtered m_Folders, the same list the rows were drawn
		// from.
		saveFolderBookmark(m_Folders.get(index));
	}
}
