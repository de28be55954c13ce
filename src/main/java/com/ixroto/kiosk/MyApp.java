/*
 * Holds process-wide state that activities reach by casting getApplicationContext() to this class.
 * That state covers the language and justification preferences, the media server address roots and
 * connectivity flags, and a lazily created database helper. The constructor stores itself in a
 * static field for getContext, then loads the recent-files and bookmark tables from serialized
 * files under a fixed folder. Callers change those tables through the returned references and
 * persist them with saveRecentFiles or saveBookmarks. Preferences go to a private
 * SharedPreferences file and are loaded into fields by getSettings. setLanguage also copies the
 * Hebrew flag into Downloader.
 */
package com.ixroto.kiosk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class MyApp extends Application
{
	/**
	 * One preference file holds language, rightJustify and localMP, and is shared by every
	 * preference getter and setter here.
	 */
	public static final String PREFS_NAME = "KhlPrefsFile";

	private boolean noConnectivity;
	private boolean connectivityWifi;
	private boolean connectivity3G;
	
	private Boolean useHebrew = false;
	private Boolean rightJustify = false;
	private Boolean videoOnly = false;
	
	private boolean useBackgroungMusic = true;
	private boolean useDownloadManager = true;
	
	private String webServer = "http://api.audio-lessons.example/";
	/**
	 * These roots are built once, at construction, from webServer's initial value.
	 */
	private String mp3Root = webServer + "mp3/";
	private String mp3LiveRoot = mp3Root + "live/";
	
	private String mp4Root = "http://mp4.lesson-media.example/";

	/**
	 * The roots without a scheme are completed by their accessors with "http" or "rtsp", depending
	 * on useHttpLiveStreaming.
	 */
	private String LiveVideoRoot = "://www.lesson-media.example:1935/live/";
	private String LiveArchiveVideoRoot = "http://mp4.lesson-media.example/live/";
	private String LiveAudioRoot = "://www.lesson-media.example:1935/LiveAudio/";
	private String LiveArchiveAudioRoot = "http://www.lesson-media.example/MP3/live/";
	private String WowzaAudioRoot = "://www.lesson-media.example:1935/KHL_Mp3/mp3:";
	private String WowzaVideoRoot = "://www.lesson-media.example:1935/KHL_Video/_definst_/mp4:";
	private String WowzaLiveArchiveVideoRoot = "://www.lesson-media.example:1935/KHL_LiveVideo/_definst_/mp4:";
	private boolean useWowzaForAudio =  false;
	private boolean useWowzaForVideo =  false;
	private boolean useHttpLiveStreaming =  false;
	private boolean useNewLiveAudio = true;
	private boolean useLocalMediaPlayer = true;
	
	/**
	 * Absolute path used for both serialized tables and the log file, so reading them needs no
	 * Context.
	 */
	private final String BaseSettingsFolder = "/data/data/com.ixroto.kiosk/databases/";
	
	/**
	 * Replaced wholesale when readRecentFiles succeeds; otherwise it stays the empty table created
	 * here.
	 */
	private Hashtable<String, RecentFileItem> recentFiles = new Hashtable<String, RecentFileItem>();
	private Hashtable<String, BookmarkItem> bookmarks = new Hashtable<String, BookmarkItem>();
	
	/**
	 * Stays 0 until MyDbHelper first runs. After that it is -2 after an IOException, -3 after any
	 * other exception, or else createDataBase's return value.
	 */
	private int dataBaseBuildResult = 0;
	private DataBaseHelper myDbHelper = null;
	
	private boolean updateCheckDone = false;
	
	private boolean callReceived = false;
	
	private static MyApp instance;
	
	public KhlMediaPlayer curPlayer = null;
	
	private MainMenu mainMenu = null;
	private boolean mainMenuActive = false;
	
	/**
	 * Runs before the framework calls onCreate, so the two tables are filled before any activity
	 * starts.
	 */
	public MyApp()
	{
		instance = this;
		readRecentFiles();
		readBookmarks();
	}

	public Boolean UseHebrew()
	{
		return useHebrew;
	}

	public Boolean RightJustify()
	{
		return rightJustify;
	}

	public Boolean VideoOnly()
	{
		return videoOnly;
	}

	public void setVideoOnly(Boolean videoOnly)
	{
		this.videoOnly = videoOnly;
	}

	public boolean UseBackgroungMusic()
	{
		return useBackgroungMusic;
	}		
	public boolean UseDownloadManager()
	{
		return useDownloadManager;
	}
	public String WebServer()
	{
		return webServer;
	}	
	public String Mp3Root()
	{
		return mp3Root;
	}	
	public String Mp4Root()
	{
		return mp4Root;
	}	

	public String Mp3LiveRoot()
	{
		return mp3LiveRoot;
	}	

	public String Mp3WowzaRoot()
	{
		// With useHttpLiveStreaming false this returns "rtsp" followed by WowzaAudioRoot.
		return (UseHttpLiveStreaming() ? "http" : "rtsp") + WowzaAudioRoot;
	}	

	public String Mp4WowzaRoot()
	{
		return (UseHttpLiveStreaming() ? "http" : "rtsp") + WowzaVideoRoot;
	}	

	public String liveVideoRoot()
	{
		return (UseHttpLiveStreaming() ? "http" : "rtsp") + LiveVideoRoot;
	}	

	public String liveArchiveVideoRoot()
	{
		return LiveArchiveVideoRoot;
	}	

	public String liveAudioRoot()
	{
		return (UseHttpLiveStreaming() ? "http" : "rtsp") + LiveAudioRoot;
	}	

	public String liveArchiveAudioRoot()
	{
		return LiveArchiveAudioRoot;
	}	

	public String wowzaLiveArchiveVideoRoot()
	{
		return (UseHttpLiveStreaming() ? "http" : "rtsp") + WowzaLiveArchiveVideoRoot;
	}	

	public boolean UseWowzaForAudio()
	{
		return useWowzaForAudio;
	}		
	
	public boolean UseWowzaForVideo()
	{
		return useWowzaForVideo;
	}		
	
	public boolean UseHttpLiveStreaming()
	{
		return useHttpLiveStreaming;
	}		
	
	public boolean UseNewLiveAudio()
	{
		return useNewLiveAudio;
	}		
	
	public boolean UseLocalMediaPlayer()
	{
		return useLocalMediaPlayer;
	}		
	/**
	 * Returns the live table itself, so changes made by callers are what saveRecentFiles writes
	 * out.
	 */
	public Hashtable<String, RecentFileItem> RecentFiles()
	{
		return recentFiles;
	}	
	public Hashtable<String, BookmarkItem> Bookmarks()
	{
		return bookmarks;
	}		
	
	public int getDataBaseBuildResult()
	{
		return dataBaseBuildResult;
	}
	
	public boolean DataBaseIsOpen()
	{
		// Only inspects state, unlike MyDbHelper, which would create and open the helper.
		return (myDbHelper != null && myDbHelper.myDataBase != null && myDbHelper.myDataBase.isOpen());
	}
	
	/**
	 * Builds the helper on first call only; later calls return the same object without retrying.
	 * After a build exception the helper is returned unopened with a negative result. A result of
	 * 0 or more opens the database, and an SQLException from that propagates to the caller.
	 */
	public DataBaseHelper MyDbHelper()
	{
		if(myDbHelper == null)
		{
			myDbHelper = new DataBaseHelper(this.getApplicationContext());
 
			try
			{
				dataBaseBuildResult = myDbHelper.createDataBase();
			}
			catch (IOException ioe)
			{
				dataBaseBuildResult = -2;
				return myDbHelper;
			}
			catch(Exception e)
			{
				dataBaseBuildResult = -3;
				return myDbHelper;
			}
			
			if(dataBaseBuildResult >= 0)
			{
				try
				{
					myDbHelper.openDataBase();
				}
				catch (SQLException sqle)
				{
					throw sqle;
				}
			}
		}
		
		return myDbHelper;
	}

	public boolean NoConnectivity() {
		return noConnectivity;
	}

	public void setNoConnectivity(boolean noConnectivity) {
		this.noConnectivity = noConnectivity;
	}

	public boolean ConnectivityWifi() {
		return connectivityWifi;
	}

	public void setConnectivityWifi(boolean connectivityWifi) {
		this.connectivityWifi = connectivityWifi;
	}

	public boolean Connectivity3G() {
		return connectivity3G;
	}

	public void setConnectivity3G(boolean connectivity3g) {
		connectivity3G = connectivity3g;
	}

	public boolean UpdateCheckDone() {
		return updateCheckDone;
	}

	public void setUpdateCheckDone(boolean updateCheckDone) {
		this.updateCheckDone = updateCheckDone;
	}

	public boolean CallReceived() {
		return callReceived;
	}

	public void setCallReceived(boolean callReceived) {
		this.callReceived = callReceived;
	}

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public void setMainMenu(MainMenu mainMenu) {
		this.mainMenu = mainMenu;
	}

	public boolean getMainMenuActive() {
		return mainMenuActive;
	}

	public void setMainMenuActive(boolean mainMenuActive) {
		this.mainMenuActive = mainMenuActive;
	}

	/** Returns the application context. */
	public static Context getContext()
	{
		return instance;
	}
	
	public void setLanguage(String langString)
	{
		setLanguage(langString, true);
	}
	
	/**
	 * "H" forces Hebrew and "E" forces English. "A" and any unrecognised code follow the device
	 * locale, so Hebrew is chosen only when its language code is "iw".
	 */
	public void setLanguage(String langString, boolean save)
	{
		Locale loc = Locale.getDefault();
				
		if(langString.equalsIgnoreCase("A"))
		{
			useHebrew = (loc.getLanguage().compareToIgnoreCase("iw") == 0 ? true : false);
		}
		else if(langString.equalsIgnoreCase("H"))
		{
			useHebrew = true;
		}
		else if(langString.equalsIgnoreCase("E"))
		{
			useHebrew = false;
		}
		else
		{
			useHebrew = (loc.getLanguage().compareToIgnoreCase("iw") == 0 ? true : false);
		}
		
		// getSettings passes false, so loading the stored value does not write it back.
		if(save)
		{
			saveLanguage(langString);
		}
		
		// Keeps Downloader's static Hebrew flag in step with this one on every call.
		Downloader.useHebrew = useHebrew;
	}
	
	public void saveLanguage(String langString)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
				
		editor.putString("language", langString);
	
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public String getLanguageSetting()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored language, "A" (follow the device) is returned.
		return settings.getString("language", "A");
	}
	
	public void setRightJustify(boolean rightSet)
	{
		rightJustify = rightSet;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("rightJustify", rightJustify);
		editor.commit();
	}	
	
	public void setLocalMediaPlayer(boolean set)
	{
		useLocalMediaPlayer = set;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("localMP", useLocalMediaPlayer);
		editor.commit();
	}	
	
	/**
	 * Loads the stored preferences into the fields. A missing localMP key yields false here, even
	 * though the field starts as true.
	 */
	public void getSettings()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		rightJustify = settings.getBoolean("rightJustify", false);
		setLanguage(settings.getString("language", "A"), false);
		useLocalMediaPlayer =  settings.getBoolean("localMP", false);
	}

	@SuppressWarnings("unchecked")
	public void readRecentFiles()
	{
		// A missing file or a failed read is only logged, and recentFiles keeps its previous
		// contents.
		try (FileInputStream fis = new FileInputStream(BaseSettingsFolder + "recent_files.xml");
			 ObjectInputStream objectIn = new ObjectInputStream(fis))
		{
			recentFiles = (Hashtable<String, RecentFileItem>)objectIn.readObject();
		} 
		catch (FileNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (IOException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (ClassNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
	}
	
	public void saveRecentFiles()
	{
		try 
		{
			Date nowDate = new Date();
			ArrayList<String> removeList = new ArrayList<String>();
			for(String key : recentFiles.keySet())
			{
				// Entries last saved 30 days or more ago are dropped; 30*24*60*60 is 2,592,000
				// seconds, compared in whole seconds.
				if(nowDate.getTime()/1000 - recentFiles.get(key).LastSaved.getTime()/1000 >= 30*24*60*60)
				{
					removeList.add(key);
				}
			}
			// Keys are removed in a second pass, because removing them while iterating keySet
			// would throw ConcurrentModificationException.
			for(int i = 0; i < removeList.size(); i++)
			{
				recentFiles.remove(removeList.get(i));
			}
			
			File theFolder = new File(BaseSettingsFolder);
			theFolder.mkdirs();
			
			try (FileOutputStream fos = new FileOutputStream(BaseSettingsFolder + "recent_files.xml");
				 ObjectOutputStream objectOut = new ObjectOutputStream (fos))
			{
				// The whole Hashtable is written with Java serialization, replacing the file's
				// previous contents despite its .xml name.
				objectOut.writeObject( recentFiles );
			}
		} 
		catch (FileNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (IOException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch(Exception e)
		{
			Log.i("XML", "Error:" + e);
		}
	}

	@SuppressWarnings("unchecked")
	public void readBookmarks()
	{
		try (FileInputStream fis = new FileInputStream(BaseSettingsFolder + "bookmarks.xml");
			 ObjectInputStream objectIn = new ObjectInputStream(fis))
		{
			bookmarks = (Hashtable<String, BookmarkItem>)objectIn.readObject();
		} 
		catch (FileNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (IOException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (ClassNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
	}

	/**
	 * Unlike saveRecentFiles, no entries are pruned before writing.
	 */
	public void saveBookmarks()
	{
		try 
		{
			File theFolder = new File(BaseSettingsFolder);
			theFolder.mkdirs();
			
			try (FileOutputStream fos = new FileOutputStream(BaseSettingsFolder + "bookmarks.xml");
				 ObjectOutputStream objectOut = new ObjectOutputStream (fos))
			{
				objectOut.writeObject( bookmarks );
			}
		} 
		catch (FileNotFoundException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
		catch (IOException e) 
		{
			Log.i("XML", "Error:" + e);
		} 
	}

	/**
	 * Appends one line to kiosk.log: the current Date's toString, a colon and space, then the
	 * message. Every failure is logged to logcat and swallowed.
	 */
	public void logMessage(String message)
	{
		try 
		{
			File theFolder = new File(BaseSettingsFolder);
			theFolder.mkdirs();
			
			// Creates an empty file.
		    File outputFile = new File(BaseSettingsFolder + "kiosk.log");
		    if (!outputFile.exists()) 
		    {
		        try 
		        {
		        	outputFile.createNewFile();
		        } 
		        catch (IOException e) 
		        {
					Log.i("LOG", "Error:" + e);
		        }
		    }
		    
		    // Appends a line to the file.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, true)))
			{
				Date now = new Date();
				writer.append(now.toString() + ": ");
				writer.append(message);
				writer.newLine();
			} catch (IOException e) 
			{
				Log.i("LOG", "Error:" + e);
			}
		}
		catch(Exception e)
		{
			Log.i("LOG", "Error:" + e);
		}
	}
}
