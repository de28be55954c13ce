package com.ixroto.kiosk;

import android.os.Looper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.LessonServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: starts the lesson-server stand-in once, on the port that surefire's proxy
 * settings name, clears the app's fixed-path files, and waits for work posted back to the UI.
 */
final class StandIn
{
	private static boolean started = false;

	static synchronized void start() throws Exception
	{
		if (started)
			return;
		try
		{
			LessonServer.start(Integer.getInteger("http.proxyPort"), Paths.get("stubs/server/catalog.tsv"));
		}
		catch (BindException e)
		{
			// already serving, from an earlier sandbox or the start command
		}
		started = true;
	}

	/**
	 * The app keeps its settings and database under a fixed path, and MyApp has read the last
	 * test's bookmarks and recent files before this runs.
	 */
	static MyApp freshApp()
	{
		File[] files = new File(DataBaseHelper.DB_PATH).listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		MyApp myApp = (MyApp) RuntimeEnvironment.getApplication();
		myApp.Bookmarks().clear();
		myApp.RecentFiles().clear();
		return myApp;
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
