/*
 * Fetches a URL into a file in one of two ways: by streaming it on the caller's thread with a
 * ProgressDialog counting bytes, or by handing it to the system DownloadManager. startDownload
 * reads the HTTP GET body in 1 KB chunks and checks the public doWork flag between chunks, so
 * another thread can stop it; any failure deletes the partial file and returns false.
 * addFileToDownloadManager enqueues a request. The two static receivers, while an activity has
 * them registered, pass completion and notification-click broadcasts to the static handlers. The
 * static useHebrew flag picks the language of every toast.
 */
package com.ixroto.kiosk;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	/**
	 * Checked once per chunk. Setting it false from another thread, as a Cancel button does, makes
	 * startDownload throw and delete the file; nothing here sets it back to true, so later
	 * downloads on this instance stop too.
	 */
	public Boolean doWork = true;
	/**
	 * Static, so it is shared by every instance and by the static broadcast handlers.
	 */
	public static boolean useHebrew = false;
	
	/**
	 * Passes externalStorage as true, so destinationFileDir is taken relative to the external
	 * storage root.
	 */
	public boolean startDownload(String address, String destinationFileDir, String destinationFileName, ProgressDialog progressDialog) 	
	{
		return startDownload(address, destinationFileDir, destinationFileName, progressDialog, true);
	}
	
	/**
	 * Returns true only after the whole body is written. On any exception it logs, deletes
	 * whatever was written and returns false. Progress calls go to the dialog from whatever thread
	 * runs this.
	 */
	public boolean startDownload(String address, String destinationFileDir, String destinationFileName, ProgressDialog progressDialog, boolean externalStorage) 	
	{
		FileOutputStream fileOutputStream = null;
		File destinationFile = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try {

			URL url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			// -1 when the reply has no length, as with chunked transfer.
			progressDialog.setMax(connection.getContentLength());

			// For example, the dir "Music/A" becomes the external root + "/Music/A/". Otherwise
			// the given path is used unchanged.
			if ( externalStorage )
			{
				destinationFileDir = Environment.getExternalStorageDirectory() + "/" + destinationFileDir + "/";
			}
			Log.i("Download", "PATH: " + destinationFileDir);
			File destDir = new File(destinationFileDir);
			// The result is ignored; if the folder can't be made, the FileOutputStream constructor
			// throws and the catch returns false.
			destDir.mkdirs();
			destinationFile = new File(destDir, destinationFileName);
			fileOutputStream = new FileOutputStream(destinationFile);
			inputStream = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			int total = 0;
			// total is the running byte count shown as progress. For example, reads of 1024, 1024
			// and 952 bytes show 1024, 2048 and then 3000.
			while ((count = inputStream.read(buffer)) != -1) {
				// The check runs after a read has returned data, so that chunk is dropped
				// unwritten. Throwing an IOException sends cancellation through the same
				// delete-and-return-false path.
				if ( !doWork )
				{
					fileOutputStream.close();
					throw new IOException("The download was canceled.");
				}
				total += count;
				fileOutputStream.write(buffer, 0, count);
				progressDialog.setProgress(total);
			}
			// finally closes these streams again; closing an already closed stream has no effect
			// under the Closeable contract.
			fileOutputStream.close();
			inputStream.close();

			return true;
		}

		catch (IOException e) {
			Log.d("log_tag", "Error: " + e);
			// destinationFile is set only after the folder is prepared, so a bad URL or a failed
			// connect leaves nothing to delete.
			if ( destinationFile != null && destinationFile.exists() )
				destinationFile.delete();
			return false;
		}
		catch (Exception e) {
			Log.d("log_tag", "Error: " + e);
			if ( destinationFile != null && destinationFile.exists() )
				destinationFile.delete();
			return false;
		}
		finally {
			try {
				if ( fileOutputStream != null )
					fileOutputStream.close();
				if ( inputStream != null )
					inputStream.close();
			}
			catch (IOException e) {
				Log.d("log_tag", "Error: " + e);
			}
			if ( connection != null )
				connection.disconnect();
		}

	}
	
	
    /**
     * Registered and unregistered by FileDetails in onResume and onPause. Being static, it is the
     * same object for every activity.
     */
    public static BroadcastReceiver m_DownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	onDownloadMangerFinishNotification(context, intent);
        }
    };      
    
    public static BroadcastReceiver m_DownloadClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	onDownloadMangerClickNotification(context, intent);
        }
    }; 
	
    /**
     * Creates the target folder, then enqueues. With external, the file goes to the public folder
     * sourceDir/desSourceDir/desFilename; otherwise it goes to the app's external files folder
     * under sourceDir. Returns true once enqueued. Returns false, with a log entry, if the service
     * is missing or anything throws. The title and description set here come back in
     * onDownloadMangerFinishNotification's toast.
     */
    @SuppressWarnings("deprecation")
	public static boolean addFileToDownloadManager(String url, String sourceDir, String desSourceDir, String desFilename, String desFileTitle, String desFileDesc, Context context, boolean external)
    {
    	try {
        	DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        	if ( downloadManager == null )
        		return false;
        	
        	String destextDir;
        	
        	if ( external)
        	{
        		destextDir = Environment.getExternalStorageDirectory() + "/" + sourceDir + "/" + desSourceDir;
        	}
        	else
        	{
        		// If no external storage is available this returns null, getPath throws, and the
        		// method returns false.
        		destextDir = context.getExternalFilesDir(sourceDir).getPath();
        	}
        	
        	File dirFile = new File(destextDir );
			dirFile.mkdirs();
				
			
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			if ( external )
			{
	    		request.setDestinationInExternalPublicDir(sourceDir, desSourceDir + "/" + desFilename);
			}
			else
			{
	    		request.setDestinationInExternalFilesDir(context, sourceDir, desFilename);
			}

			request.setAllowedOverRoaming(false);
			request.setTitle(desFileTitle);
			request.setDescription(desFileDesc);
			downloadManager.enqueue(request);
	        Toast.makeText(context, useHebrew ? "הקובץ נכנס לתור להורדה" : "The file has entered the download queue", Toast.LENGTH_SHORT).show();
	        return true;
        }
        catch ( Exception ex )
        {
        	Log.i("Download", "Enqueue error: " + ex.getLocalizedMessage());
        }
        
        return false;
	
    }
	
    
    /**
     * Opens the system downloads list for any click; the intent's contents are not read.
     */
    public static void onDownloadMangerClickNotification ( Context context, Intent intent )	
    {
        Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        context.startActivity(showDownloads);
        return;

    }
    
     /**
      * Looks up the finished download by the ID in the broadcast. A successful ".sqlite" file goes
      * to DataBaseHelper.replaceFolderListDB with no toast, and a successful file whose local URI
      * lacks "KolHalashon" is ignored. Any other success toasts the stored title and description.
      * Every non-success status toasts the error text. The finally closes the cursor on every
      * return.
      */
     public static void onDownloadMangerFinishNotification ( Context context, Intent intent )	
     {
    	Cursor cursor = null;
    	try {
        	DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        	if ( downloadManager == null )
        		return;
        	
        	// Defaults to 0 when the extra is absent.
        	Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
        	DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        	cursor = downloadManager.query(query); 
        	if ( cursor == null )
        		return;
        	
        	cursor.moveToFirst();
        	int status = cursor.getInt( cursor.getColumnIndex( DownloadManager.COLUMN_STATUS ) );	
        	String description = useHebrew ? "ההורדה הסתיימה בהצלחה." : "Download successfully finished";
        	String desSourceDir = "";
        	String desFileTitle = "";
        	
        	switch ( status )
        	{
    			case DownloadManager.STATUS_SUCCESSFUL:
    			{
		        	String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)); 
		        	if ( uriString == null )
		        	{
		        		return;
		        	}
		        	
		        	if ( uriString.endsWith(".sqlite") )
		        	{
		        		DataBaseHelper.replaceFolderListDB(context, uriString.substring("file://".length()));
		            	return;
		        	}

		        	if ( uriString.contains("KolHalashon") == false )
		        	{
		        		return;
		        	}

		        	// desSourceDir gets the request's title and desFileTitle its description, as
		        	// set in addFileToDownloadManager.
		        	desSourceDir = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
		        	desFileTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
    				break;
    			}
    			
    			default:
    				description = useHebrew ? "קרה דבר לא צפוי בהורדה" : "Unexpected event occued during download";
    				break;
        	}
        	
        	// Three lines: the status text, then the description column, then the title column.
        	// Both columns are empty on failure.
        	Toast.makeText(context, description + "\n" + desFileTitle + "\n" + desSourceDir, Toast.LENGTH_LONG).show();             
        }
        catch ( Exception ex )
        {
        	Log.i("Download", "Uknown error: " + (ex != null ? ex.getLocalizedMessage() : ""));
        }    	
        finally
        {
        	if ( cursor != null )
        		cursor.close();
        }
     
     }

}
