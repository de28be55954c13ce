/*
 * Runs the search chosen in the menu against a SOAP web service on a worker thread and lists the
 * results grouped by rav. onCreate reads the search type, languages and flags from the intent. The
 * worker then calls getSearchInfos, which fetches topic or rabbi entries plus file rows, links
 * entries to files by file name, and asks the service for each entry's folder. returnRes then runs
 * on the UI thread and groups the entries into the list the adapter shows. Tapping a group with
 * several entries shows those entries one per row, and back restores the groups; a single entry
 * opens file details or a folder, or is bookmarked by an edge tap.
 */
package com.ixroto.kiosk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SearchResultsBrowser extends KhlBrowser {
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Holds the groups shown in the list. The adapter keeps this same object, so it is cleared and
     * refilled in place, never replaced.
     */
    private ArrayList<ArrayList<SearchInfo>> m_SearchInfos = null;
    /**
     * Holds every fetched entry, flat and ungrouped. Regrouping always starts from this list.
     */
    private ArrayList<SearchInfo> m_AllSearchInfos = null;
    private SearchInfoAdapter m_adapter;
    /**
     * Group keys are the rav name with a "0" prefix for folder-only entries or "1" for entries
     * with a file, so the sorted map lists folder groups first.
     */
    private TreeMap<String, ArrayList<SearchInfo>> m_SearchInfoGroups;
    private Runnable getFileInfoRunnable;
    private Boolean m_Error = false;
    private String m_SearchText;
    private String m_LangString;
    private String m_SearchType;
    private Boolean m_ExactSearch = false;
    private Boolean m_IncludeFiles = false;
    private Boolean m_ShortFiles = false;
    /**
     * Maps file name to file row. A later row with the same name replaces the earlier one.
     */
    private Hashtable<String, FileInfo> m_FileInfos = new Hashtable<String, FileInfo>();
    /**
     * When true, the list shows the entries of the group at m_SubsetIndex, one per row.
     */
    private boolean m_Subset = false;
    private int m_SubsetIndex = 0;
    private boolean ravSearch;
    


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list adapter is bound to the grouped list, and that list is filled in place on the
		// UI thread once the worker thread has fetched the results.
		super.onCreate(savedInstanceState);

		m_SearchInfos = new ArrayList<ArrayList<SearchInfo>>();
		m_AllSearchInfos = new ArrayList<SearchInfo>();
		m_adapter = new SearchInfoAdapter(this, 0, m_SearchInfos);
		setListAdapter(m_adapter);

		m_LangString = m_Intent.getStringExtra("Language");
		m_ShortFiles = m_Intent.getBooleanExtra("ShortFiles", false);
		m_SearchType = m_Intent.getStringExtra("SearchType");
		if (m_SearchType.equalsIgnoreCase("RABBI") || m_SearchType.equalsIgnoreCase("TOPIC")) {
			m_ExactSearch = m_Intent.getBooleanExtra("ExactSearch", false);
			m_SearchText = m_Intent.getStringExtra("SearchText");
			// An empty or missing search text falls back to a fixed Hebrew term.
			if (m_SearchText == null || m_SearchText.length() == 0) m_SearchText = "ברכה";
		}
		if (m_SearchType.equalsIgnoreCase("TOPIC")) {
			m_IncludeFiles = m_Intent.getBooleanExtra("IncludeFiles", false);
		}
		// This assigns ravSearch and tests it in one step. Rabbi results show the rav name in each
		// row, and back from a subset restores that setting.
		if(ravSearch = m_SearchType.equalsIgnoreCase("RABBI")) {
			m_adapter.useRavName = true;
		}

		// Run on a background thread
		getFileInfoRunnable = new Runnable() {
			@Override
			public void run() {
				getSearchInfos();
				runOnUiThread(returnRes);
			}
		};
		Thread thread =  new Thread(null, getFileInfoRunnable, "MagentoBackground");
		thread.start();
		// returnRes is posted to the UI thread and cannot run before onCreate returns, so the
		// dialog it dismisses is already assigned.
		m_ProgressDialog = useHebrew ? ProgressDialog.show(SearchResultsBrowser.this, "אנא המתן", "שולף נתונים ...", true)
									: ProgressDialog.show(SearchResultsBrowser.this, "Please wait...", "Retrieving data ...", true);
	}

	/**
	 * The order matters. Files must be loaded before entries are linked by file name, and folder
	 * data must be merged before grouping, because grouping drops entries with neither a file nor
	 * a folder. Grouping is left to returnRes, on the UI thread, as it changes the adapter's list.
	 */
	private void getSearchInfos() {
		m_AllSearchInfos.clear();
		m_FileInfos.clear();
		String methodName = getMethodName();
		getDataSets(methodName);
		fillFileInfos();
		mergeWithFolderInfo();
	}

	private void subsetInfoItesm() {
		// m_SubsetIndex must be set before this call. For example, a group of three entries
		// becomes three rows holding one entry each.
		ArrayList<SearchInfo> infoItems = m_SearchInfos.get(m_SubsetIndex);
		m_SearchInfos.clear();
		for (int i = 0; i < infoItems.size(); i++) {
			ArrayList<SearchInfo> infoNew = new ArrayList<SearchInfo>();
			infoNew.add(infoItems.get(i));
			m_SearchInfos.add(infoNew);
		}
	}

	private String getMethodName() {
		String methodName = "";
		if (m_SearchType.equalsIgnoreCase("TOPIC")) {
			methodName = "SearchTopic";
		} else if (m_SearchType.equalsIgnoreCase("RABBI")) {
			methodName = "SearchRabbi";
		} else if (m_SearchType.equalsIgnoreCase("DAFYOMI")) {
			methodName = "SearchDafYomi";
		} else if (m_SearchType.equalsIgnoreCase("PARASHA")) {
			methodName = "SearchParasha";
		} else if (m_SearchType.equalsIgnoreCase("MOADIM")) {
			methodName = "SearchMoadim";
		} else if (m_SearchType.equalsIgnoreCase("HH")) {
			methodName = "SearchHH";
		}
		// Only topic, parasha and moadim have short variants. For example, PARASHA with short
		// files on calls "SearchParashaShort".
		if (m_ShortFiles && (methodName == "SearchTopic" || methodName == "SearchParasha" || methodName == "SearchMoadim")) {
			methodName += "Short";
		}
		return methodName;
	}

	private void getDataSets(String methodName) {
		WebService webService = new WebService();
		webService.setMethodName(methodName);
		if (m_SearchType.equalsIgnoreCase("TOPIC")) {
			webService.addParameter("TopicName", m_SearchText);
			webService.addParameter("IncludeFiles", m_IncludeFiles ? "1" : "0");
			webService.addParameter("ExactMatch", m_ExactSearch ? "1" : "0");
		} else if (m_SearchType.equalsIgnoreCase("RABBI")) {
			webService.addParameter("RavName", m_SearchText);
			webService.addParameter("ExactMatch", m_ExactSearch ? "1" : "0");
		}
		webService.addParameter("UseHebrew", useHebrew ? "1" : "0");
		webService.addParameter("SearchLanguage", m_LangString);
		SoapObject soapDataSets = webService.CallDataSetWebService();
		// The error flag is recorded before the null check, so a failed call still makes returnRes
		// show the error alert.
		m_Error = webService.networkError;
		if (soapDataSets == null) return;
		
		int propCount = soapDataSets.getPropertyCount();
		if (propCount == 0) return;
		
		for (int iProp = 0; iProp < soapDataSets.getPropertyCount(); iProp++) {
			SoapObject soapClass = (SoapObject)soapDataSets.getProperty(iProp);
			// A null property ends the whole scan, not just this item.
			if (soapClass == null) break;

			PropertyInfo propInfo = new PropertyInfo();
			soapDataSets.getPropertyInfo(iProp, propInfo);
			String propName = propInfo.getName();
			// Properties named SearchTopic or SearchRabbi become result entries. Any other
			// property is taken as a file row and stored by file name for fillFileInfos.
			if (propName.equalsIgnoreCase("SearchTopic")) {
				SearchTopicInfo searchTopicInfo = new SearchTopicInfo(soapClass, getApplicationContext());
				m_AllSearchInfos.add(new SearchInfo(searchTopicInfo));
			} else if (propName.equalsIgnoreCase("SearchRabbi")) {
				SearchTopicInfo searchTopicInfo = new SearchTopicInfo(soapClass, getApplicationContext(), true);
				m_AllSearchInfos.add(new SearchInfo(searchTopicInfo));
			} else {
				FileInfo fileInfo = new FileInfo(soapClass, getApplicationContext());
				m_FileInfos.put(fileInfo.data.FileName, fileInfo);
			}
		}
	}

	/**
	 * Links each result to the file with the same name, which takes the result's folder description.
	 * A result with no file name, or no matching file, keeps a null file.
	 */
	private void fillFileInfos() {
		for (int i = 0; i < m_AllSearchInfos.size(); i++) {
			if (m_AllSearchInfos.get(i).searchTopicInfo.data.FileName != null) {
				// An entry whose file name has no matching row gets a null file.
				m_AllSearchInfos.get(i).fileInfo = m_FileInfos.get(m_AllSearchInfos.get(i).searchTopicInfo.data.FileName);
				if (m_AllSearchInfos.get(i).fileInfo != null)
					m_AllSearchInfos.get(i).fileInfo.data.PathDesc = m_AllSearchInfos.get(i).searchTopicInfo.data.FolderDesc;
			}
		}
	}

	private void mergeWithFolderInfo() {
		myApp.MyDbHelper().getReadableDatabase();
		
		// Each entry costs one service call, made in sequence on the worker thread. If the lookup
		// returns nothing, the entry keeps a null folder.
		for (int i = 0; i < m_AllSearchInfos.size(); i++) {
			WebService webService = new WebService();
			webService.setMethodName("GetFolderRowFromPath");
			webService.addParameter("FolderPath", m_AllSearchInfos.get(i).searchTopicInfo.data.Folder);
			SoapObject soapDataSets = webService.CallSoapObjectWebService();
			if (soapDataSets != null && soapDataSets.getPropertyCount() != 0) {
				SoapObject soapClass = (SoapObject)soapDataSets.getProperty(0);
				if (soapClass == null) continue;
				
				FolderInfo folderInfo = new FolderInfo(soapClass, getApplicationContext());
				folderInfo.data.PathDesc = m_AllSearchInfos.get(i).searchTopicInfo.data.FolderDesc;
				m_AllSearchInfos.get(i).folderInfo = folderInfo;
			}
		}
	}

	private void groupSearchInfos() {
		m_SearchInfos.clear();
		m_SearchInfoGroups = new TreeMap<String, ArrayList<SearchInfo>>();
		for (int i = 0; i < m_AllSearchInfos.size(); i++) {
			SearchInfo searchInfo = m_AllSearchInfos.get(i);
			// Entries with neither a file nor a folder are dropped here.
			if (searchInfo.fileInfo != null || searchInfo.folderInfo != null) {
				String ravName;
				if (searchInfo.fileInfo == null) {
					// For example, a folder-only entry by rav "A" gets key "0A" and a file entry
					// by the same rav gets "1A", so they land in separate groups.
					ravName = "0" + searchInfo.searchTopicInfo.getRavName(useHebrew);
				} else {
					ravName = "1" + searchInfo.fileInfo.getRavName();
				}
				if (m_SearchInfoGroups.containsKey(ravName)) {
					m_SearchInfoGroups.get(ravName).add(searchInfo);
				} else {
					ArrayList<SearchInfo> infoGroup = new ArrayList<SearchInfo>();
					infoGroup.add(searchInfo);
					m_SearchInfoGroups.put(ravName, infoGroup);
				}
			}
		}
		Iterator<String> iterator = m_SearchInfoGroups.keySet().iterator();
		while (iterator.hasNext()) {
			String ravName = iterator.next();
			ArrayList<SearchInfo> infoGroup = m_SearchInfoGroups.get(ravName);
			// In video-only mode, a group is kept if at least one of its entries has a video file
			// or video folder.
			if (videoOnly) {
				boolean isVideo = false;
				for (int j = 0; j < infoGroup.size(); j++) {
					SearchInfo searchInfo = infoGroup.get(j);
					if (searchInfo.fileInfo != null && searchInfo.fileInfo.data.Video ||
						searchInfo.folderInfo != null && searchInfo.folderInfo.data.Video) {
						isVideo = true;
					}
				}
				if (! isVideo) continue;
			}
			m_SearchInfos.add(infoGroup);
		}
	}
	
	@Override
	protected void toggleVideo() {
		videoOnly = !videoOnly;
		// The list is regrouped from all fetched entries, then the choice is saved to the app and
		// the button image is switched.
		groupSearchInfos();
		m_adapter.notifyDataSetChanged();
		
		myApp.setVideoOnly(videoOnly);
		Button videoBtn = (Button)findViewById(R.id.video_button);
		videoBtn.setBackgroundResource(videoOnly? R.drawable.video : R.drawable.video_and_audio);
	}
	
	
	// Create runnable for posting
	final private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			m_ProgressDialog.dismiss();
			groupSearchInfos();
			m_adapter.notifyDataSetChanged();
			// An error alert takes precedence over the empty-result alert.
			if (m_Error) {
				displayErrorAlert();
			} else if (m_SearchInfos.size() == 0) {
				displayEmptyAlert();
			}
		}
	};

	public void displayEmptyAlert() {
		new AlertDialog.Builder(SearchResultsBrowser.this)
			.setMessage(useHebrew ? "לא נמצאו שיעורים" : "No shiurim were found.")
			.setPositiveButton(useHebrew ? "המשך" : "OK", new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			// Dismissing the empty-result alert closes the screen.
	    			finish();
	    		}
			}).show();
	}
	
	public void bookmarkClickHandler(View view) {
		LinearLayout topLayout = (LinearLayout)view.getParent();
		// The row layout's tag is read as the row's index into m_SearchInfos. Only single-entry
		// rows can be bookmarked.
		int index = (Integer)topLayout.getTag();
		ArrayList<SearchInfo> infoGroup = m_SearchInfos.get(index);
		if (infoGroup.size() == 1) {
			saveBookmark(infoGroup.get(0));
		}
	}

	/**
	 * Folders are keyed by path and files by file name, both in the same bookmark map. Listed
	 * entries always have a file or a folder, so the folder branch has a folder.
	 */
	private void saveBookmark(SearchInfo searchInfo) {
		FolderInfo folderInfo = searchInfo.folderInfo;
		if (searchInfo.fileInfo == null) {
			saveFolderBookmark(folderInfo);
		} else {
			FileInfo fileInfo = searchInfo.fileInfo;
			// The file name is the bookmark key. An existing key only shows a toast, and a new one
			// is stored and saved through the app.
			if (bookmarks.containsKey(fileInfo.data.FileName)) {
				Toast.makeText(this, (useHebrew ? " סימנייה זו כבר נשמרה" : "This shiur was already bookmarked ") + fileInfo.data.Title,
						   Toast.LENGTH_SHORT).show();
			} else {
				bookmarks.put(fileInfo.data.FileName, new BookmarkItem(null, fileInfo.data));
				myApp.saveBookmarks();
				Toast.makeText(this, (useHebrew ? "הסימנייה נשמרה " : "Bookmark was saved ") + fileInfo.data.Title,
							   Toast.LENGTH_SHORT).show();
			}
		}		
	}

	@Override
	public void onClick(View view) {
        if (view instanceof Button) {
    		Button btn = (Button)view;
	        String tag = (String) btn.getTag();
	        if (tag == "back") {
	        	// In subset view, back rebuilds the groups and scrolls to the group that was
	        	// opened. Otherwise it closes the screen.
	        	if (m_Subset) {
	        		m_Subset = false;
	        		m_adapter.useRavName = ravSearch;
	        		groupSearchInfos();
	        		m_adapter.notifyDataSetChanged();
	        		setSelection(m_SubsetIndex);
	        	} else {
	        		finish();
	        	}
	        } else if (tag == "video") {
	        	toggleVideo();
	        }
        }
	}

	@Override
	public void onItemClickFunc(AdapterView parent, View view, int index, long id) {
		ArrayList<SearchInfo> infoGroup = m_SearchInfos.get(index);
		if (infoGroup.size() == 1) {
			SearchInfo searchInfo = infoGroup.get(0);
			// An edge tap bookmarks the entry: the left 60 pixels in Hebrew, or the right 60
			// pixels otherwise. For example, with a width of 480 in English, a tap at x 430 is 50
			// from the edge and bookmarks.
			if (useHebrew && m_LastX <= 60 || ! useHebrew && m_WindowWidth - m_LastX < 60) {
				saveBookmark(searchInfo);
			} else if (searchInfo.fileInfo != null) {
				Intent intent = new Intent(view.getContext(), FileDetails.class);
				intent.putExtra("FileInfo", searchInfo.fileInfo);
				startActivityForResult(intent, 0);
			} else {
				Intent intent = searchInfo.folderInfo.CreateIntent(view, 2);
				startActivityForResult(intent, 0);
			}
		} else {
			// A group with several entries switches to subset view. Its rows then hide the rav
			// name.
			m_Subset = true;
			m_SubsetIndex = index;
			m_adapter.useRavName = false;
			subsetInfoItesm();
			m_adapter.notifyDataSetChanged();
		}
	}
}
