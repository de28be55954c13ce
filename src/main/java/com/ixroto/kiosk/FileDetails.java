/*
 * Shows one media item passed in as the "FileInfo" parcelable, giving its title, audio length and
 * size, and the video size when there is a video, with tap targets to play or download each.
 * onCreate tags each tappable view with a string, and onClick dispatches on that tag. A download
 * is enqueued through Downloader's DownloadManager path when the app setting asks for it.
 * Otherwise, or if enqueuing fails, it runs Downloader.startDownload on a worker thread behind a
 * ProgressDialog whose Cancel button clears the downloader's doWork flag. The worker reports back
 * through the returnRes and exceptionMessage runnables posted to the UI thread. Playback starts
 * KhlMediaPlayer and keeps the position it returns for the next launch.
 */
package com.ixroto.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FileDetails extends Activity  implements View.OnClickListener{

	private Boolean useHebrew = false;
	private String Title;
	private String FileName;
	private String RavName;
	private String Mp3Length;
	private String VideoLength;
	private Thread m_DownloadThread;
	private Runnable m_downloadFileRunnable;
	private MyApp myApp = null;
	private FileData m_FileData;
	/**
	 * Holds this activity, used as the dialog context inside the anonymous runnable.
	 */
	private FileDetails m_MySelf;
	/**
	 * Set just before posting exceptionMessage, possibly from the worker thread.
	 */
	private String m_ExceptionMessage;
	private FileInfo m_FileInfo;
	private ProgressDialog	m_ProgressDialog = null;
	/**
	 * Written by the worker thread and read by returnRes once runOnUiThread posts it.
	 */
	private boolean m_Success = false;
	/**
	 * Created by the worker in downloadFile and read by the Cancel button. When it is null, before
	 * the worker reaches it or after a success, Cancel changes nothing.
	 */
	private Downloader m_Downloader = null;
	/**
	 * The playback position last returned by the player; sent back on the next play.
	 */
	private int Position = 0;

	
	/**
	 * Builds a dialog, so it must run on the UI thread; callers post it with runOnUiThread.
	 */
	private Runnable exceptionMessage = new Runnable(){

	    public void run() {
	    	
	        new AlertDialog.Builder(m_MySelf)
	               .setMessage( ( useHebrew ? "קרתה שגיאה בהורדה - " : "An error occured while downloading - " )+ m_ExceptionMessage)
	               .setPositiveButton(useHebrew ? "המשך" : "OK", new DialogInterface.OnClickListener() 
	               {
	                   public void onClick(DialogInterface dialog, int which){}
	               })
	               .show();
	  }
	};
	
	/**
	 * Dismisses the dialog in every outcome but toasts only on success, so a false return from
	 * downloadFile without an exception shows no message.
	 */
	private Runnable returnRes = new Runnable() {

        public void run() {
        	m_ProgressDialog.dismiss();
            if(m_Success){
            	showDoneMessage();
            }
        }
	}; 
	

	

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       // Must come before setContentView. Its result decides at the end whether the custom title
       // bar is filled in.
       boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       
       Intent i = getIntent();
       myApp = (MyApp)getApplicationContext();
       useHebrew = myApp.UseHebrew();
       m_MySelf = this;
       m_FileInfo = i.getExtras().getParcelable("FileInfo");
       m_FileData = m_FileInfo.data;
       
       FileName = m_FileData.FileName;
       RavName = FileInfo.getRavName(m_FileData, useHebrew);
       
       
       setContentView(R.layout.file_details_layout);
        
       
       Title = m_FileData.Title;
       TextView title = (TextView)findViewById(R.id.title);
       if ( title!=null)
    	   title.setText(Title);
       
       // Integer division truncates twice: 5,500,000 bytes gives 5371, then 5 MB.
       Mp3Length = m_FileInfo.getTimeString(m_FileData.FileLength) + "\n" + Integer.toString(m_FileData.FileSize/1024/1024) + " MB";
       TextView file_length = (TextView)findViewById(R.id.file_length);
       if (  file_length  !=null )
    	   file_length.setText(Mp3Length);


       ImageView downloadImage = (ImageView)findViewById(R.id.downloadImage);
       if ( downloadImage != null )
       {
    	   downloadImage.setOnClickListener(this);
    	   downloadImage.setTag("DownloadMp3");
       }

       ImageView playImage = (ImageView)findViewById(R.id.playImage);
       if ( playImage != null )
       {
    	   playImage.setOnClickListener(this);
    	   playImage.setTag("PlayMp3");
       }


       // Without video, the video row is made INVISIBLE rather than GONE, so it still takes its
       // space.
       if ( m_FileData.Video )
       {
           VideoLength = Integer.toString(m_FileData.FileSizeVideo/1024/1024) + " MB";
           TextView videoFile_length = (TextView)findViewById(R.id.file_length_video);
           if (  videoFile_length  !=null )
        	   videoFile_length.setText(VideoLength);

           ImageView downloadImageVideo = (ImageView)findViewById(R.id.downloadImageVideo);
           if ( downloadImageVideo != null )
           {
        	   downloadImageVideo.setOnClickListener(this);
        	   downloadImageVideo.setTag("DownloadVideo");
           }

           ImageView playImageVideo = (ImageView)findViewById(R.id.playImageVideo);
           if ( playImageVideo != null )
           {
        	   playImageVideo.setOnClickListener(this);
        	   playImageVideo.setTag("PlayVideo");
           }
       }
       else
       {
    	   LinearLayout videoLayout = (LinearLayout)findViewById(R.id.videoLinearLayout);
    	   if ( videoLayout != null )
    		   videoLayout.setVisibility(View.INVISIBLE);
       }
       

       // The custom title shows the speaker name from FileInfo.getRavName, wires the back tag and
       // hides the video button.
       if ( customTitleSupported )
       {
           getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_browser_title);
           TextView titleTextView = (TextView) findViewById(R.id.title_text);
           if (titleTextView != null)  
        	   titleTextView.setText(FileInfo.getRavName(m_FileData, useHebrew));

           Button back =(Button) findViewById ( R.id.back_button);
           if ( back != null )
           {
        	   back.setOnClickListener(this);
        	   back.setTag("back");
           }
           
           Button videoButton = (Button) findViewById ( R.id.video_button);
           if ( videoButton != null )
           {
        	   videoButton.setVisibility(View.INVISIBLE);
           }
           
       }
       else
       {
           setTitle ( Title );      	   
       }
    }
    
    
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The receivers are live only between onResume and onPause, and only senders holding this
    	// permission can reach them. Broadcasts that arrive while the activity is paused are not
    	// handled here.
    	registerReceiver(Downloader.m_DownloadReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null);
    	registerReceiver(Downloader.m_DownloadClickReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"), "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null);
    }
    

    @Override
    protected void onPause()
    {
    	super.onPause();
    	unregisterReceiver(Downloader.m_DownloadReceiver);
    	unregisterReceiver(Downloader.m_DownloadClickReceiver);
    }


    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {   
        super.onConfigurationChanged(newConfig);
    }
    
    
    
    
    /**
     * Buttons are checked only for the "back" tag. Every other clicked view is cast to ImageView
     * and matched against the tags set in onCreate.
     */
    public void onClick(View v) {
    	
    	if ( v instanceof Button )
    	{
    		Button btn = (Button)v;
    		String tag = (String)btn.getTag();
        	if ( tag == "back" )
        	{
        		finish();
        	}
    	}
    	else
    	{
    		ImageView img= (ImageView)v;
    		String tag = (String)img.getTag();
    		if ( tag == "PlayMp3")
    		{
    			playMedia(false);
    		}
    		else if ( tag == "DownloadMp3")
    		{
    			downloadMp3OrVideo(false);
    		}
    		else if ( tag == "PlayVideo")
    		{
    			playMedia(true);
    		}
    		else if ( tag == "DownloadVideo")
    		{
    			downloadMp3OrVideo(true);
    		}
    	}
    	
    };
    
    
    
    
    /**
     * Builds the name from FileName, the last "->" segment of PathDesc and the title. For example,
     * FileName "12", PathDesc "A->B" and Title "T" give "12, B, T.mp3"; with no "->" it is "12,
     * T.mp3". This overwrites the FileName field, which downloadFile later reads.
     */
    public void downloadMp3OrVideo(final boolean isVideo)
    {
    	try
    	{
    		
    		// Build file name and paths
        	String dirFilename = "";
        	int lastIndexOf = m_FileInfo.data.PathDesc.lastIndexOf("->");
        	if ( lastIndexOf >= 0)
        	{
        		dirFilename = m_FileInfo.data.PathDesc.substring(lastIndexOf+2) + ", ";
        	}
        	FileName = m_FileData.FileName + ", " + dirFilename + (m_FileInfo.data.Title==null ? "" : m_FileInfo.data.Title) +  (isVideo ? ".mp4" : ".mp3" );
   	
    		// Quote characters are removed from the speaker name before it becomes a folder name.
    		String relativePath = (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC ) + "/KolHalashon/" + RavName.replace("\"", "");
    		String fullPath =  Environment.getExternalStorageDirectory() + "/" + relativePath + "/" + FileName;
    		// An existing file is never overwritten; the user gets a toast and nothing is
    		// downloaded.
    		if ( new File(fullPath).exists() )
    		{
    			String message = useHebrew ? "קובץ זה כבר קיים" : "This file already exists";
    			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        		return;
    		}
    		
    		if ( myApp.UseDownloadManager() )
    		{
    			boolean ret = Downloader.addFileToDownloadManager(	m_FileInfo.getMediaUrl(myApp, isVideo, false), 
																isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC,
																"KolHalashon/" + RavName.replace("\"", ""), 
																FileName, 
																m_FileInfo.data.Title, 
																RavName, 
																this,
																true );
    			// On a false return it falls through to the in-app download below.
    			if ( ret )
    				return;
    		}
    	
    		m_downloadFileRunnable = new Runnable() 
	    	{
		        public void run() 
		        {
		        	m_Success = downloadFile(isVideo);
		        	runOnUiThread(returnRes);
		        }
			};
			m_DownloadThread = new Thread(m_downloadFileRunnable, "Download Thread");
	    	m_ProgressDialog = new ProgressDialog(this);
	    	m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setMessage(useHebrew ? "מוריד..." : "Downloading...");
			// The back key can't close the dialog; only Cancel, which stops the download through
			// doWork.
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, useHebrew ? "בטל" : "Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				    if ( m_Downloader != null )
				    {
				    	m_Downloader.doWork = false;
				    }
			    }
			});
			
			// Shown before the thread starts, so startDownload's setMax and setProgress act on a
			// visible dialog.
			m_ProgressDialog.show();
			m_DownloadThread.start();
		}
    	catch ( Exception ex ) 
    	{
    		m_ExceptionMessage= ex.getLocalizedMessage();
    		runOnUiThread(exceptionMessage);
    	}
	}
    
    
    
    /**
     * Runs on the worker thread. Returns false for a null URL or for a failed or canceled
     * download; after a failure m_Downloader stays set.
     */
    private boolean downloadFile( boolean isVideo )
    {
    	try
    	{
    		m_Downloader = new Downloader();
    		
            String fileUrl = m_FileInfo.getMediaUrl(myApp, isVideo, false);
            // The same relative path as the existence check. startDownload's default
            // externalStorage adds the external storage root.
            String filePath = (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC ) + "/KolHalashon/" + RavName.replace("\"", "");
            if ( fileUrl == null )
            {
            	return false;
            }
            
            if ( !m_Downloader.startDownload(fileUrl, filePath, FileName, m_ProgressDialog) )
            {
            	return false;
            }
            
    		// Cleared after a success, so a late Cancel press does nothing.
    		m_Downloader = null;
    		String fullPath = 	Environment.getExternalStorageDirectory() + "/" + filePath + "/" + FileName;
            // Asks the media scanner to index the new file so media apps can list it; the
            // completion callback is empty.
            MediaScannerConnection.scanFile(this, new String[] {fullPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
    			   public void onScanCompleted(String path, Uri uri) {
    		}});
            
            return true;
    	}
    	catch ( Exception ex )
    	{
    		m_ExceptionMessage = ex.getLocalizedMessage();
    		runOnUiThread(exceptionMessage);
    		return false;
    	}
    }

  private void showDoneMessage()
  {
		String message = useHebrew ? "הקובץ הורד בהצלחה וניתן לשמיעה בנגן המדיה" : "The file was successfully downloaded and can be hread in the \"Music\" app";
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }



	/**
	 * Sends the FileInfo, the video flag and the saved Position. Request code 0 is what
	 * onActivityResult matches.
	 */
	private void playMedia(boolean isVideo )
	{

		Intent intent = new Intent(this, KhlMediaPlayer.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("FileInfo", m_FileInfo);
		bundle.putBoolean("IsVideo", isVideo);
		bundle.putInt("Position", Position);
		intent.putExtras(bundle);

		startActivityForResult(intent,0);
    }

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data)
 	{
 	   super.onActivityResult(requestCode, resultCode, data);
 	   // Position changes only when the player returns an intent. If that intent lacks the extra,
 	   // Position resets to 0.
 	   if ( requestCode == 0 && data != null )
 	   {
 		   Position = data.getIntExtra("Position", 0);
 	   }
 	}
    
    

	
	
};
