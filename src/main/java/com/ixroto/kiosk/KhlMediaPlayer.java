/*
 * Plays one media item passed in by intent, either in a native VideoView, through a bound
 * background music service, or in a WebView page that hosts a web player. onCreate reads the
 * FileInfo extra and takes a start position from the recent-files table or a retained bundle, then
 * picks one of these paths. Custom seekbar controls are driven by a worker thread that posts time
 * updates to the UI thread every 250 ms. m_Position is shared by the UI thread, worker threads,
 * service calls and the JavaScript bridge. FinishPlayback and UpdatePositionResults return the
 * final position to the caller as the activity result and store it in the recent-files table.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class KhlMediaPlayer extends Activity implements
		View.OnClickListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		SeekBar.OnSeekBarChangeListener {
	private MyApp myApp=null;
	
	/**
	 * Set from the "IsVideo" extra. When false, the rav image is shown and onPause may hand
	 * playback over to the background service.
	 */
	private Boolean isVideo = false;
	/**
	 * Set by FinishPlayback or by the worker loops. It ends the worker threads' polling loops and
	 * makes onPause skip the handoff to the service.
	 */
	protected Boolean shutingDown = false;
	/**
	 * Set in onPause when the screen is off, so that the next onResume skips stopBackgroundMusic
	 * once and the service keeps playing.
	 */
	protected Boolean powerKey = false;

	/**
	 * True only when onCreate wires up the seekbar and buttons. onPrepared and setupControlUI use
	 * it to decide whether to run the progress loop.
	 */
	private Boolean m_UseCustomeControls = false;
	private ImageView m_Logo;
	private SeekBar m_SeekBar;
	/**
	 * Cleared while the user drags the seekbar, so the worker stops posting progress that would
	 * move the thumb under the finger.
	 */
	private boolean m_UpdateSeekBar = true;
	/**
	 * Makes onPrepared start the control thread only once, even if the player is prepared again.
	 */
	private boolean m_LiveLoopRunning = false;
	private VideoView m_Video;
	private WebView mWebView;
	private Hashtable<String, RecentFileItem> recentFiles;
	private boolean useNewLiveAudio;
	private Boolean useHebrew = false;
	private FileData m_FileData;
	private FileInfo m_FileInfo;
	private String m_SourceURL;
	private String m_SourceFileName;
	private Button m_PlayButton;
	private String Title;
	/**
	 * Playback starts on its own, so the button begins in the playing state; PlayPause flips it
	 * after each press.
	 */
	private boolean m_ButtonPlaying = true;
	private boolean m_UsingBackgroundMusic = false;
	private MediaController m_Ctlr = null;
	private TextView m_CurrentTime = null;
	private TextView m_TotalTime = null;

	/**
	 * Playback position in milliseconds. It is read and written by the UI thread, worker threads
	 * and onData.
	 */
	private int m_Position = 0;
	private int m_CurrTimeValue = 0;
	/**
	 * Stays -1 until setupControlUI learns the duration. FinishPlayback only applies its near-end
	 * reset when this is positive.
	 */
	private int m_Duration = -1;
	/**
	 * Elapsed-realtime seconds at creation. onCompletion compares against it to ignore early
	 * completion events.
	 */
	private int m_StartSeconds;
	/**
	 * Assigned by the connection callbacks and polled by worker threads, so it is volatile to keep
	 * those threads seeing fresh values.
	 */
	private volatile BackgroundMusicInterface mpInterface = null;
	private Boolean serviceIsBound = false;

	private Bitmap m_bmImg;
	/**
	 * Posted from the download thread, because views may only be changed on the UI thread.
	 */
	private Runnable updateRavImage= new Runnable() {
		public void run() {
			m_Logo.setImageBitmap(m_bmImg);
		}
	};

	private Runnable DisplaySvcErrorRunnable = new Runnable() {
		public void run() {
			DisplaySvcErrorDialog();
		}
	};

	private Runnable FinishBackgroundPlayback= new Runnable() {
		public void run() {
			FinishPlayback(true);
		}
	};


	/**
	 * Sets the seekbar maximum to the duration in milliseconds, so progress values line up
	 * directly with player positions.
	 */
	private Runnable updateTotalTime = new Runnable()
	{
		public void run()
		{
			if (m_UsingBackgroundMusic)
			{
				try
				{
					m_SeekBar.setMax(mpInterface.getDuration());
					m_TotalTime.setText(GetTimeAsString(mpInterface
							.getDuration()));
				}
				catch (Exception e)
				{
					Log.i("Background", e.toString());
				}
			}
			else
			{
				m_SeekBar.setMax(m_Video.getDuration());
				m_TotalTime.setText(GetTimeAsString(m_Video.getDuration()));
			}
		}
	};

	/**
	 * Reads the position from the service or the VideoView, depending on the mode. A failed remote
	 * call is only logged, so one missed tick does no harm.
	 */
	private Runnable updateCurrentTime = new Runnable()
	{
		public void run()
		{
			try
			{
				if (m_UsingBackgroundMusic)
					m_CurrTimeValue = mpInterface.getPosition();
				else
					m_CurrTimeValue = m_Video.getCurrentPosition();

				m_SeekBar.setProgress(m_CurrTimeValue);
				m_CurrentTime.setText(GetTimeAsString(m_CurrTimeValue));
			}
			catch (RemoteException e)
			{
				Log.i("Background", e.getMessage());
			}
			catch (Exception e)
			{
				Log.i("Background", e.getMessage());
			}
		}
	};

	/**
	 * Binding completes asynchronously, so mpInterface stays null until onServiceConnected runs.
	 * Code that uses it must cope with null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			mpInterface = BackgroundMusicInterface.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mpInterface = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		myApp = (MyApp)getApplicationContext();
		useHebrew = myApp.UseHebrew();
		recentFiles = myApp.RecentFiles();
		useNewLiveAudio = myApp.UseNewLiveAudio();
		m_StartSeconds=(int) (SystemClock.elapsedRealtime() / 1000);
		
		Bundle extras = intent.getExtras();
		// The FileInfo extra is a precondition here; every later step reads m_FileInfo or its
		// data.
		m_FileInfo = extras.getParcelable("FileInfo");
		isVideo = intent.getBooleanExtra("IsVideo", false);
		m_FileData = m_FileInfo.data;
		Title = FileInfo.getRavName(m_FileData, useHebrew)
				+ (m_FileData.Title == null ? "" : ", " + m_FileData.Title);
		m_SourceURL = m_FileInfo.getMediaUrl(myApp, isVideo, true);
		m_Position = intent.getIntExtra("Position", 0);
		Log.i("KHL Debug", "Intent Position: " + Integer.toString(m_Position));
		m_SourceFileName = m_FileInfo.data.FileName;
		// Only non-live files and live archives have a stored position, because a pure live stream
		// cannot resume.
		if (!m_FileData.IsLiveFile || m_FileData.IsLiveArchiveFile)
			searchInRecentFiles();
		
        // A bundle kept across a configuration change overrides the recent-files position, so
        // playback continues from where it was before the rotation.
        final Bundle data = (Bundle) getLastNonConfigurationInstance();
        if (data!=null) {
           m_Position=data.getInt("POSITION");
           Log.i("KHL Debug", "getLastNonConfigurationInstance Position: " + Integer.toString(m_Position));
        }
		
		// The native layout is used for local files, or for non-live files when the app setting
		// prefers the local player. Everything else goes to the web player.
		if (m_FileData.IsLocalFile
				|| (myApp.UseLocalMediaPlayer() && 
				!m_FileData.IsLiveFile)) {
			setContentView(R.layout.khl_media_player_layout);
			setTitle(intent.getExtras().getString("Title"));
			Log.i("Video", m_SourceURL + ", Position: "
					+ Integer.toString(m_Position));

			// Checks whether an external player package is installed, by its package name.
			PackageManager pm = getPackageManager();
			boolean app_installed = false;
			try {
				pm.getPackageInfo("org.videolan.vlc", PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}

			// For live audio streams without the external player, a web page is opened with
			// request code 0, and onActivityResult finishes this activity when it returns. With
			// the player installed, the stream is launched there with code 42, and setup here
			// continues.
			if (m_FileData.IsLiveFile && !m_FileData.IsLiveArchiveFile
					&& !m_FileData.Video) {
				if (app_installed == false) {
					String url = myApp.WebServer()
							+ "iPhone/AndroidPlayerLive.aspx?FileName="
							+ m_FileData.FileName + "&RavID=" + m_FileData.RavID
							+ "&Type=" + (m_FileData.Video ? "V" : "A");
					Intent livePlayerIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivityForResult(livePlayerIntent, 0);
					return;
				}

				Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
				vlcIntent.setPackage("org.videolan.vlc");
				vlcIntent.setDataAndType(Uri.parse(m_SourceURL), "audio/*");
				vlcIntent.putExtra("title", m_FileData.Name);
				startActivityForResult(vlcIntent, 42);
			}

			// The background service is used for audio when the setting is on. The exception is a
			// pure live file when the new live-audio mode is enabled.
			if (myApp.UseBackgroungMusic() && !isVideo
					&& (!useNewLiveAudio || !m_FileData.IsLiveFile || m_FileData.IsLiveArchiveFile)) {
				m_UsingBackgroundMusic = true;
			} else {
				m_Video = (VideoView) findViewById(R.id.video_view);
				if (m_FileData.IsLocalFile) {
					m_Video.setVideoPath(m_SourceURL);
				} else {
					m_Video.setVideoURI(Uri.parse(m_SourceURL));
				}
				// Pure live streams get no MediaController, since they have no seekable timeline.
				if (!m_FileData.IsLiveFile || m_FileData.IsLiveArchiveFile) {
					m_Ctlr = new MediaController(this);
					m_Ctlr.setMediaPlayer(m_Video);
					m_Video.setMediaController(m_Ctlr);
				}
				m_Video.requestFocus();
				m_Video.setOnPreparedListener(this);
				m_Video.setOnCompletionListener(this);
				// Seeking before start makes playback resume at the restored position.
				m_Video.seekTo(m_Position);
				m_Video.start();
				myApp.curPlayer = this;
			}

			if (!isVideo)
				setImage();
			
			m_PlayButton = (Button) findViewById(R.id.play_button);

			// Custom controls appear for archived live audio, or for non-live or archived content
			// played through the service.
			if ((m_FileData.IsLiveFile && m_FileData.Audio && m_FileData.IsLiveArchiveFile)
					|| (m_UsingBackgroundMusic && (!m_FileData.IsLiveFile || m_FileData.IsLiveArchiveFile)))
			{
				m_SeekBar = (SeekBar) findViewById(R.id.mediaSeekBar);
				m_SeekBar.setOnSeekBarChangeListener(this);
				m_UseCustomeControls = true;
				m_CurrentTime = (TextView) findViewById(R.id.current_time);
				m_TotalTime = (TextView) findViewById(R.id.total_time);

				m_PlayButton.setTag("PLAY");
				m_PlayButton.setOnClickListener(this);

				Button forwardButton = (Button) findViewById(R.id.forward_button);
				forwardButton.setTag("FORWARD");
				forwardButton.setOnClickListener(this);

				Button backwardButton = (Button) findViewById(R.id.backward_button);
				backwardButton.setTag("BACKWARD");
				backwardButton.setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.media_player_custom_controls).setVisibility(View.GONE);
				findViewById(R.id.media_player_custom_controls2).setVisibility(View.GONE);
				m_PlayButton.setVisibility(View.GONE);
			}
			
			// In service mode the control thread starts here. In VideoView mode it waits until
			// onPrepared reports that the duration is known.
			if (m_UsingBackgroundMusic)
				setupControlUI();
			Log.i("Times", "After onCreate");
		} else {
			// The web player receives the start position and the file kind as query parameters.
			setContentView(R.layout.khl_media_browser_layout);
			mWebView = (WebView) findViewById(R.id.media_browser);
			mWebView.setWebViewClient(new CustomWebViewClient());
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			String url = myApp.WebServer() + "New/Media/PhoneAppPlayer.aspx?FileID="
					+ m_FileData.FileName + "&Position="
					+ Integer.toString(m_Position)
					+ (isVideo ? "&FileType=Video" : "")
					+ (m_FileData.IsLiveFile ? "&Live=true" : "")
					+ (m_FileData.IsLiveArchiveFile ? "&LiveArchive=True" : "");

			Log.i("KHL Debug", "Loading URL: " + url);
			// Exposes onData to page scripts under the name "android", which stopWebViewPlayback
			// relies on.
			mWebView.addJavascriptInterface(this, "android");
			mWebView.loadUrl(url);

		}
	}

	/**
	 * Loads every link inside the same WebView rather than handing it to another app.
	 */
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
	}
	
	/**
	 * Sizes the image to the full display width and 60% of its height; for example, a height of
	 * 800 gives 480. The download runs on a background thread, and the bitmap is posted only if it
	 * decoded.
	 */
	private void setImage() {
		m_Logo = (ImageView) findViewById(R.id.khl_logo);
		if (m_Logo == null)
			return;

		double h = getWindowManager().getDefaultDisplay().getHeight();

		h = h * 0.6;
		int w = getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, (int) h);

		m_Logo.setLayoutParams(lp);
		m_Logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String IMG_URL = "http://www.media-host.example/imgs/Ravs/" + m_FileData.RavID + ".jpg";

				URL url = null;
				try {
					url = new URL(IMG_URL);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				try {
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setDoInput(true);
					con.connect();
					InputStream is = con.getInputStream();
					m_bmImg = BitmapFactory.decodeStream(is);
					is.close();
					con.disconnect();
					if (m_bmImg != null)
						runOnUiThread(updateRavImage);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Looks up the exact file name key first. For local files it then falls back to the first
	 * entry whose DisplayName matches Title ignoring case, in the hashtable's iteration order.
	 */
	private void searchInRecentFiles() {
		if (recentFiles.containsKey(m_SourceFileName)) {
			m_Position = recentFiles.get(m_SourceFileName).Position;
			Log.i("KHL Debug", "Found position: " + Integer.toString(m_Position));
			return;
		}
		if(m_FileData.IsLocalFile){
			for (String fileName:recentFiles.keySet()) {
				if ( recentFiles.get(fileName).DisplayName.equalsIgnoreCase(this.Title)) {
						m_Position = recentFiles.get(fileName).Position;
						Log.i("KHL Debug", "Found position: " + Integer.toString(m_Position));
						break;
				}
			}
		}
	}

	/**
	 * After a rotation the image is resized to the new display size.
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (! this.isVideo) 
		{
			setImage();
		}
	}

	/**
	 * For the web player, the page is asked for its position and the activity waits for onData.
	 * For the VideoView, the position is read directly.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (m_Video==null) {
			Log.i("KHL Debug", "onRetainNonConfigurationInstance");
			int oldPos = m_Position;
			m_Position=-1;
			stopWebViewPlayback();
			// Wait for java script to call back with the position of the web player.  
			while (m_Position<0) {
				try {
					Thread.sleep(500);
					if (m_Position<0)
					{
						m_Position=oldPos;
						Log.i("KHL Debug", "onRetainNonConfigurationInstance, did not get new position");
					}
				} catch (InterruptedException e) {
					m_Position=oldPos;
					Log.i("KHL Debug", "onRetainNonConfigurationInstance, exception on waiting for new position");
				}
        	}
		} else { 
			m_Position = m_Video.getCurrentPosition();
		}
		final Bundle data = new Bundle();
		Log.i("KHL Debug", "onRetainNonConfigurationInstance, save position = " + Integer.toString(m_Position));
        data.putInt("POSITION", m_Position);
        return data;
    }
    
	// Handle the playback controls forward\backward\play\pause.
	public void onClick(View v) {
		// Tags are the strings set on the buttons in onCreate.
		String tag = (String) v.getTag();
		
		if (tag == "back") {
			FinishPlayback(true);
		} else if (tag == "PLAY") {
			PlayPause();
		} else if (tag == "FORWARD") {
			JumpForward();
		} else if (tag == "BACKWARD") {
			JumpBackward();
		}
	}

	/**
	 * A timeout of 0 keeps the controller visible for audio, while video hides it after 5 seconds.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (m_Ctlr!=null)
			m_Ctlr.show(isVideo ? 5000 : 0);

		if (m_UseCustomeControls && !m_LiveLoopRunning)
		{
			m_LiveLoopRunning = true;
			setupControlUI();
		}

	}

	/**
	 * With custom controls, the thread learns the duration and then refreshes the UI every 250 ms.
	 * Without them, it only watches the service for completion.
	 */
	private void setupControlUI()
	{
		if (m_UseCustomeControls)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (m_UsingBackgroundMusic)
						{
							startBackgroundService();
							m_Duration = -1;
							// Spins until the service has connected and reports a non-negative
							// duration, or until shutdown is requested.
							while (m_Duration < 0 && !shutingDown)
							{
								if (mpInterface != null)
									m_Duration = mpInterface.getDuration();
							}
						}
						else
						{
							m_Duration = m_Video.getDuration();
						}
					}
					catch (Exception e)
					{
						Log.i("Background", e.getMessage());
					}
					runOnUiThread(updateTotalTime);

					// Keeps running while a player exists and no shutdown is set. Exceptions
					// inside one tick are logged and the loop continues.
					while ((m_Video != null || (m_UsingBackgroundMusic && mpInterface != null)) && !shutingDown)
					{
						try
						{
							if (m_UpdateSeekBar)
								runOnUiThread(updateCurrentTime);
							Thread.sleep(250);
							if (m_UsingBackgroundMusic)
							{
								// The service finishing or an incoming call ends playback. The
								// call flag is cleared so that it triggers only once.
								if (mpInterface.hasFinished())
									shutingDown = true;
								if(myApp.CallReceived())
								{
									shutingDown = true;
									myApp.setCallReceived(false);
								}
							}
						}
						catch (Exception e)
						{
							Log.i("", e.getMessage());
						}
					}

					// Finishing has to happen on the UI thread, so it is posted there.
					if (shutingDown && m_UsingBackgroundMusic)
						runOnUiThread(FinishBackgroundPlayback);
				}
			}).start();
		}
		else if (m_UsingBackgroundMusic)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						startBackgroundService();

						while (!shutingDown)
						{
							Thread.sleep(250);
							if (mpInterface != null && mpInterface.hasFinished())
								shutingDown = true;
						}
					}
					catch (Exception e)
					{
						Log.i("Background", e.getMessage());
					}

					if (shutingDown)
						runOnUiThread(FinishBackgroundPlayback);
				}
			}).start();

		}
	}

	/**
	 * Starts the service as well as binding it, so it keeps running after unbinding. The position
	 * it is given is the resume point.
	 */
	public void startBackgroundService()
	{
		try
		{
			Intent intent = new Intent(this, BackgroundMusic.class);
			intent.putExtra("SourceUri", m_SourceURL);
			intent.putExtra("FileInfo", m_FileInfo);
			intent.putExtra("Position", m_Position);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			serviceIsBound = true;
			startService(intent);
		}
		catch (Exception e)
		{
			DisplaySvcError();
		}
	}

	public void DisplaySvcError()
	{
		runOnUiThread(DisplaySvcErrorRunnable);
	}

	/**
	 * Only shows the message; the button just closes the dialog.
	 */
	public void DisplaySvcErrorDialog()
	{
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
				KhlMediaPlayer.this);
		myAlertDialog
				.setMessage(useHebrew ? "לא ניתן להשמיע - בעיה לא ידועה קרתה"
						: "Can't start playing - unknown error has occured");
		myAlertDialog.setPositiveButton(useHebrew ? "המשך" : "OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				});
		myAlertDialog.show();
	}

	/**
	 * Formats milliseconds as mm:ss, or hh:mm:ss once there is at least one hour. For example,
	 * 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "01:02:05"; 65,000 ms gives
	 * "01:05".
	 */
	public String GetTimeAsString(int duration)
	{
		int seconds = duration / 1000;
		final int hours = seconds / 3600;
		seconds -= 3600 * hours;
		final int minutes = seconds / 60;
		seconds -= 60 * minutes;
		if (hours > 0)
			return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
		else
			return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
	}

	/**
	 * In web mode, Back stops the page's player and finishes. Otherwise Back or Home records the
	 * position without closing, and the superclass then handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(mWebView!=null){
					Log.i("KHL Debug", "onKeyDown");
					stopWebViewPlayback();
					finish();
					return true;
				}
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			FinishPlayback(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The script call comes first so the page can report its position through onData before the
	 * blank page stops its audio.
	 */
	public void stopWebViewPlayback() {
		Log.i("KHL Debug", "Stopping playback");
		mWebView.loadUrl("javascript:"
				+ "android.onData(getPlayerPosition())");
		mWebView.loadUrl("about:blank");
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		// Ignore completion notifications that arrive within 2 seconds of start.
		if (SystemClock.elapsedRealtime() / 1000 - m_StartSeconds < 2) return;
		Log.i("Live", "onCompletion");
		FinishPlayback(true);
	}

	/**
	 * Positions within 10 s of the end are reset to 0 so the file restarts next time. For example,
	 * a duration of 600,000 ms and a position of 595,000 ms give 0.
	 */
	public void FinishPlayback(Boolean closeActivity)
	{
		myApp.curPlayer = null;
		shutingDown = true;
		try
		{
			// Before the service connects, the position stays where playback was to start.
			m_Position = m_UsingBackgroundMusic ? (mpInterface == null ? m_Position : mpInterface.getPosition())
													   : m_Video.getCurrentPosition();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		stopBackgroundMusic(false);
		if (m_Duration > 0 && m_Duration - m_Position <= 10000)
			m_Position = 0;
		UpdatePositionResults();
		if(closeActivity){
			finish();
		}
	}
	
	/**
	 * The result intent is updated each time, so the caller receives the latest position whenever
	 * the activity closes.
	 */
	public void UpdatePositionResults() {
		Intent data = new Intent();
		data.putExtra("Position", m_Position);
		setResult(Activity.RESULT_OK, data);
		Log.i("KHL Debug", "Update position: " + Integer.toString(m_Position));
		
		if (!m_FileData.IsLiveFile || m_FileData.IsLiveArchiveFile) {
			// Note, the key for recent files should *always* be the file name
			// and not the local path name.
			RecentFileItem rfi = new RecentFileItem();
			rfi.Position = m_Position;
			rfi.LastSaved = new Date();
			rfi.DisplayName = this.Title;
			recentFiles.put(m_SourceFileName, rfi);
			myApp.saveRecentFiles();
		}
	}
	
	/**
	 * Waits 250 ms before reading the service. When resuming the VideoView it rewinds 500 ms, so
	 * 12,000 becomes 11,500, while positions of 500 or less are kept as they are.
	 */
	private void stopBackgroundMusic(Boolean resumeVideo) {
		SystemClock.sleep(250);
		if (!isVideo && mpInterface != null && serviceIsBound) {
			try {
				m_Position = mpInterface.getPosition();
				mpInterface.stop();
				if(serviceIsBound)
					unbindService(mConnection);
				serviceIsBound=false;
				if (resumeVideo) {
					m_Video.seekTo(m_Position>500 ? m_Position-500 : m_Position);
					m_Video.start();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	// The seekbar handling code.
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user seek; progress set by the update loop is ignored.
		if (fromUser) {
			if (m_UpdateSeekBar && m_UseCustomeControls)
				updateSeekbarPosition(progress);
		}
	}

	public void liveJumpToNewPosition(int progress) {
		try {
			if (m_UsingBackgroundMusic)
				mpInterface.setPosition(progress); 
			else 
				m_Video.seekTo(progress);
		}
		catch (Exception e) {
		  Log.i("Background", e.getMessage());
		}
	}

	public void updateSeekbarPosition(int progress) {
		if (m_UseCustomeControls)
				liveJumpToNewPosition(progress);
	}

	/**
	 * Pauses seekbar refresh for the duration of the drag.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_UpdateSeekBar = false;
	}

	/**
	 * Seeks once to the final thumb position, then lets the loop refresh again.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		updateSeekbarPosition(m_SeekBar.getProgress());
		m_UpdateSeekBar = true;
	}

	// Handle play/pause, forward, and back.
	public void PlayPause()
	{
		if (m_UsingBackgroundMusic)
		{
			try
			{
				if (m_ButtonPlaying)
					mpInterface.pause();
				else
					mpInterface.play();
			}
			catch (Exception e)
			{
				Log.i("Background", e.getMessage());
			}
		}
		else if (m_ButtonPlaying)
		{
			m_Video.pause();
		}
		else
		{
			m_Video.start();
		}
		m_PlayButton.setBackgroundResource(m_ButtonPlaying ? R.drawable.play_icon2
				: R.drawable.pause_icon2);
		m_ButtonPlaying = !m_ButtonPlaying;
	}

	public void JumpForward()
	{
		// Jumps 25 s from the seekbar progress rather than from the player, so the step depends on
		// the last UI refresh.
		liveJumpToNewPosition(m_SeekBar.getProgress() + 25000);
	}

	public void JumpBackward()
	{
		liveJumpToNewPosition(m_SeekBar.getProgress() - 25000);
	}

	/**
	 * For non-live audio in a VideoView with the screen still on, playback is paused here and
	 * handed to the background service at the same position.
	 */
	protected void onPause() {
		Log.i("Times", "onPause");
		super.onPause();
		if (!m_UsingBackgroundMusic) {
		try {
			if (m_Video==null && mWebView!=null) {
				Log.i("KHL Debug", "onPause");
				return;
			}
			// Continue playback in the background service unless the screen
			// was turned off.
            powerKey = !((PowerManager) this.getSystemService(Context.POWER_SERVICE))
                    .isScreenOn();
			if ( (isVideo || shutingDown || powerKey
					|| m_FileData.IsLiveFile) ) {
				return;
			}

			m_Position = m_Video.getCurrentPosition();
			m_Video.pause();
			Intent intent = new Intent(this, BackgroundMusic.class);

			intent.putExtra("SourceUri", m_SourceURL);
			intent.putExtra("Position", m_Position);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			serviceIsBound=true;
			startService(intent);
		} catch (Exception e) {
			DisplaySvcError();
		}
		}
	}

	/**
	 * Unless the screen was only switched off, any handed-off service playback is stopped and the
	 * VideoView resumes from the service's position.
	 */
	protected void onResume() {
		super.onResume();
		if (powerKey) {
			powerKey = false;
		} else {
			// resume backgrounded video
			if (!m_UsingBackgroundMusic)
				stopBackgroundMusic(true);
		}
		Log.i("Times", "After onResume");
	}

	/**
	 * Only request code 0, the live web page, closes this activity on return. Code 42 does not.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			finish();
		}
	}

	/**
	 * Called from page script on a thread other than the UI thread. The write to m_Position is
	 * what ends the wait in onRetainNonConfigurationInstance.
	 */
	@JavascriptInterface
	public void onData(int position) {

		m_Position =position;
		Log.i("KHL Debug", "onData, position=" + Integer.toString(m_Position));
		UpdatePositionResults();
	}
}
