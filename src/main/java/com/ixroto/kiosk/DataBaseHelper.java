package com.ixroto.kiosk;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies a prebuilt SQLite database from assets on first run and opens it read-only. onCreate and
 * onUpgrade are empty, so schema changes are not handled here.
 */
public class DataBaseHelper extends SQLiteOpenHelper
{
	//The Android's default system path of your application database.
	public static String DB_PATH = "/data/data/com.ixroto.kiosk/databases/";
	public String debugString = "";

    public static String DB_NAME = "AndroidKhlDb.sqlite";
    public static String DB_ASSETS_NAME = "AndroidKhlDb.mp3";

    public static Integer updateFileSize;

    public SQLiteDatabase myDataBase;

	private final Context myContext;

	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 */
	DataBaseHelper(Context context)
	{ 	
		super(context, DB_NAME, null, 2);
        this.myContext = context;
	}
	
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public int createDataBase() throws IOException
    {
    	// Any file that opens read-only counts as present and is never recopied.
    	boolean dbExist = checkDataBase();
    	if(dbExist)
    	{
    		//do nothing - database already exist
    		return 0;
    	}
    	else
    	{
    		//By calling this method and empty database will be created into the default system path
        	//of your application so we are going to be able to overwrite that database with our database.
        	this.getReadableDatabase();

    		try
        	{
    			// Returns 0 on success and -1 when copying fails; the error text is appended to
    			// debugString.
    			return copyDataBase();
        	}
        	catch (IOException e)
        	{
        		debugString += "Error copying database: " + e.getMessage();
        		return -1;
        	}
    	}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;
    	try
    	{
    		// An open failure is taken to mean the database does not exist yet.
    		checkDB= SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    	}
    	catch(SQLiteException e)
    	{
    		//database does't exist yet.
    	}
 
    	if(checkDB != null)
    	{
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private int copyDataBase() throws IOException
    {
		// Asset names and the numbered steps below are appended to debugString, which shows how
		// far the copy got.
		String[] assetNames = myContext.getAssets().list("");
		for (int index=0; index<assetNames.length; index++)
		{
			debugString += ", " + assetNames[index];
		}

		debugString += "1. ";

        new File(DB_PATH).mkdirs();
    	debugString += "2. ";
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_ASSETS_NAME);
    	debugString += "3. ";
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	debugString += "5. ";
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	debugString += "6. ";
    	// Starts at 1 so the loop is entered. read returns -1 at end of stream, which ends the
    	// loop.
    	int length = 1;
    	while (length > 0)
    	{
    		length = myInput.read(buffer);
    		if (length > 0)
    		{
    			myOutput.write(buffer, 0, length);
    		}
    	}

    	debugString += "9. ";
    	//Close the streams
    	myOutput.flush();
    	debugString += "10. ";
    	myOutput.close();
    	debugString += "11. ";
    	myInput.close();
    	debugString += "12. ";
    	return 0;
    }
 
    public void openDataBase() throws SQLException
    {    	 
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// Read-only, so writes through myDataBase fail.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
 
    @Override
	public synchronized void close()
    {
    	if(myDataBase != null)
    	    myDataBase.close();
    	// Cleared so a later close or openDataBase starts fresh.
    	myDataBase = null;

    	super.close();
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public static void replaceFolderListDB(Context context)
    {
        // By default the new list is DB_NAME plus ".new" in the same directory.
        replaceFolderListDB(context, DB_PATH + DB_NAME + ".new");
    }

    public static void replaceFolderListDB(Context context, String szNewListPath)
    {
        MyApp myApp = (MyApp) context.getApplicationContext();
        boolean bUseHebrew = myApp.UseHebrew(), bDbIsOpen = myApp.DataBaseIsOpen();
        String szUpdateSuccessParam = bUseHebrew ? "העדכון הורד בהצלחה" : "The update was successfully downloaded.";

        try
        {
            new File(DataBaseHelper.DB_PATH).mkdirs();

            File DbOld = new File(DataBaseHelper.DB_PATH + DataBaseHelper.DB_NAME);
            File DbNew = new File(szNewListPath);

            DataBaseHelper DbHelper = null;
            // An open database is closed before its file is overwritten and reopened afterwards.
            if (bDbIsOpen)
            {
                DbHelper = myApp.MyDbHelper();
                DbHelper.close();
            }

            try
            {
                moveFile(DbNew, DbOld);
            }
            finally
            {
                // Reopened whether or not the move worked, so queries keep a handle.
                if (bDbIsOpen)
                    DbHelper.openDataBase();
            }

            Toast.makeText(context, szUpdateSuccessParam,
                    Toast.LENGTH_LONG).show();
        }
        catch(Exception e)
        {
            // getMessage may be null; an empty string is shown in that case.
            String szMsg = e.getMessage();
            if (szMsg == null)
                szMsg = "";

            Toast.makeText(context,
                    (bUseHebrew ? "העדכון נכשל: " : "The update failed: ") + szMsg,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies srcFile over dstFile, truncating it first, then deletes srcFile. A failure during the
     * copy leaves the source in place.
     */
    public static void moveFile(File srcFile, File dstFile) throws IOException {
        FileChannel source = new FileInputStream(srcFile).getChannel();
        FileChannel destination = new FileOutputStream(dstFile).getChannel();

        try {
            source.transferTo(0, source.size(), destination);
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }

        try
        {
            // File.delete reports failure by returning false, so this catch sees only exceptions
            // such as SecurityException.
            srcFile.delete();
        }
        catch(Exception e)
        {
            String szMsg = e == null ? "" : e.getMessage();
            Log.i("Update", "ERROR: Deleting new sql list - " + szMsg);
        }
    }
}
