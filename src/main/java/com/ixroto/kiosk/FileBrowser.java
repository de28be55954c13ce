/*
 * Shows the lessons of one folder, fetched from the GetFolderFiles web service. onCreate binds the
 * adapter to m_Files, starts a worker thread that fills m_AllFiles, and shows a progress dialog.
 * The worker then posts returnRes to the UI thread, which dismisses the dialog, copies the lessons
 * that match the video filter into m_Files and refreshes the list. A failed call leaves the list
 * empty and shows the network error alert.
 */
package com.ixroto.kiosk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Lists the lessons of the tree-edge folder ParentPath, loaded from the web service off the UI
 * thread.
 */
public class FileBrowser extends KhlBrowser
{
	/**
	 * Written only by the worker thread; the UI thread reads it only after returnRes has been
	 * posted.
	 */
	private ArrayList<FileInfo> m_AllFiles = new ArrayList<FileInfo>();
	/**
	 * The adapter holds this list object, so it is cleared and refilled in place, never replaced.
	 */
	private ArrayList<FileInfo> m_Files = new ArrayList<FileInfo>();
	private FileInfoAdapter m_adapter;
	private ProgressDialog m_ProgressDialog = null;
	private String m_ParentPath;
	private String m_ParentPathDesc;
	private boolean m_Error = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_ParentPath = m_Intent.getStringExtra("ParentPath");
		m_ParentPathDesc = m_Intent.getStringExtra("ParentPathDesc");
		m_adapter = new FileInfoAdapter(this, 0, m_Files);
		setListAdapter(m_adapter);

		// runOnUiThread from the worker posts returnRes behind the running onCreate, so
		// m_ProgressDialog is already set when returnRes dismisses it.
		new Thread(null, new Runnable()
		{
			public void run()
			{
				getFileInfos();
				runOnUiThread(returnRes);
			}
		}, "FileBrowserBackground").start();
		m_ProgressDialog = useHebrew ? ProgressDialog.show(FileBrowser.this, "אנא המתן", "שולף נתונים ...", true)
									: ProgressDialog.show(FileBrowser.this, "Please wait...", "Retrieving data ...", true);
	}

	private void getFileInfos()
	{
		WebService webService = new WebService();
		webService.setMethodName("GetFolderFiles");
		webService.addParameter("FolderPath", m_ParentPath);
		SoapObject soapFiles = webService.CallDataSetWebService();
		// A null answer means the call failed; returnRes then shows the error alert over an empty
		// list.
		if (soapFiles == null)
		{
			m_Error = true;
			return;
		}
		for (int i = 0; i < soapFiles.getPropertyCount(); i++)
		{
			FileInfo fileInfo = new FileInfo((SoapObject) soapFiles.getProperty(i), getApplicationContext());
			// Each lesson is stamped with this folder's path and description, so the FileInfo
			// passed on to FileDetails carries them.
			fileInfo.data.Path = m_ParentPath;
			fileInfo.data.PathDesc = m_ParentPathDesc;
			m_AllFiles.add(fileInfo);
		}
	}

	private void filterFiles()
	{
		m_Files.clear();
		for (FileInfo fileInfo : m_AllFiles)
		{
			// With videoOnly set, only lessons flagged Video are kept; otherwise every lesson is
			// kept.
			if (!videoOnly || fileInfo.data.Video)
				m_Files.add(fileInfo);
		}
	}

	final private Runnable returnRes = new Runnable()
	{
		public void run()
		{
			m_ProgressDialog.dismiss();
			filterFiles();
			m_adapter.notifyDataSetChanged();
			if (m_Error)
				displayErrorAlert();
		}
	};

	@Override
	protected void toggleVideo()
	{
		super.toggleVideo();
		filterFiles();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClickFunc(AdapterView parent, View view, int position, long id)
	{
		Intent intent = new Intent(view.getContext(), FileDetails.class);
		// The position indexes the filtered list, which is the one on screen.
		intent.putExtra("FileInfo", m_Files.get(position));
		startActivity(intent);
	}
}
