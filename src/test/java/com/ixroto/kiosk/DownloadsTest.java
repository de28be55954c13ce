/*
 * Robolectric tests of lesson downloads started from FileDetails. Each test clicks a download
 * image or sends a broadcast, then checks the request handed to the shadow DownloadManager, the
 * toast shown, or the activity the broadcast opens. One test removes the download service, so the
 * app's own Downloader fetches the file over HTTP and reports progress in a ProgressDialog. setUp
 * places the public media folders directly under the external storage root. That way the paths
 * built by stored() match both the queued destinations and the files the Downloader writes under
 * relative folders such as "Music/...".
 */
package com.ixroto.kiosk;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	/**
	 * Prefix of every lesson download URI. The lesson's file name is appended, plus
	 * "&FileType=video" for the video copy.
	 */
	private static final String DM = "http://api.audio-lessons.example/Downloads/DownloadByFileID.aspx?FileID=";
	private MyApp myApp;
	/**
	 * Shadow of the application's DownloadManager. It keeps every enqueued Request in order, so
	 * getRequest(0) is the first request queued in a test.
	 */
	private ShadowDownloadManager downloads;

	@Before
	public void setUp() throws Exception
	{
		myApp = StandIn.freshApp();
		myApp.getSettings(); // as MainMenu does at start; it also resets Downloader's language
		StandIn.start();
		downloads = shadowOf((DownloadManager) myApp.getSystemService(Context.DOWNLOAD_SERVICE));
		// as on a device: public folders under the external storage root; the download provider sends the broadcasts
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// complete() sends ACTION_DOWNLOAD_COMPLETE from the application itself, so the
		// application is given the permission that the sender of these broadcasts holds.
		shadowOf(myApp).grantPermissions("android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS");
	}

	/**
	 * Runs FileDetails through its full create/start/resume cycle for the given lesson, passed as
	 * the "FileInfo" extra.
	 */
	private static FileDetails details(FileData d)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDetails.class).putExtra("FileInfo", new FileInfo(d));
		return Robolectric.buildActivity(FileDetails.class, intent).setup().get();
	}

	private static String text(FileDetails activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Expected location of a lesson file: the named public folder, then the lesson subfolder and
	 * the per-teacher subfolder these lessons use.
	 */
	private static File stored(String dir, String name)
	{
		return new File(Environment.getExternalStoragePublicDirectory(dir), "KolHalashon/Rabbi Yaakov Levi/" + name);
	}

	@Test
	public void aVideoLessonFromItsFolderShowsItsDetailsAndQueuesAudioThenVideo() throws Exception
	{
		Intent browse = new Intent(myApp, FileBrowser.class).putExtra("ParentPath", "/Topics/Gemara/Berachot")
				.putExtra("ParentPathDesc", "Topics->Gemara->Berachot").putExtra("Title", "Berachot");
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		ListView list = browser.getListView();
		// The folder fills in asynchronously, so the test waits for all four rows and then finds
		// lesson 30202 by file name rather than by a fixed row index.
		StandIn.waitFor(() -> list.getAdapter().getCount() == 4);
		int pos = 0;
		while (!"30202".equals(((FileInfo) list.getAdapter().getItem(pos)).data.FileName))
			pos++;
		// performItemClick needs a row view; getView with a null convertView builds a fresh one.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent intent = shadowOf(browser).getNextStartedActivity();
		FileDetails details = Robolectric.buildActivity(FileDetails.class, intent).setup().get();

		assertEquals("The blessing over bread (Hamotzi)", text(details, R.id.title));
		assertEquals("00:14:00\n3 MB", text(details, R.id.file_length));
		assertEquals("50 MB", text(details, R.id.file_length_video));
		assertEquals("Rabbi Yaakov Levi", text(details, R.id.title_text));
		assertEquals(View.VISIBLE, details.findViewById(R.id.videoLinearLayout).getVisibility());

		// The saved name joins the file name, the folder name and the title with ", ". The audio
		// copy gets .mp3 in Music and the video copy .mp4 in Movies.
		String name = "30202, Berachot, The blessing over bread (Hamotzi)";
		details.findViewById(R.id.downloadImage).performClick();
		assertEquals("The file has entered the download queue", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.downloadImageVideo).performClick();
		// Each click queues one request: audio at index 0, video at index 1.
		assertEquals(2, downloads.getRequestCount());
		DownloadManager.Request audio = downloads.getRequest(0), video = downloads.getRequest(1);
		assertEquals(DM + "30202", shadowOf(audio).getUri().toString());
		assertEquals(stored(Environment.DIRECTORY_MUSIC, name + ".mp3").getPath(), shadowOf(audio).getDestination().getPath());
		assertEquals(DM + "30202&FileType=video", shadowOf(video).getUri().toString());
		assertEquals(stored(Environment.DIRECTORY_MOVIES, name + ".mp4").getPath(), shadowOf(video).getDestination().getPath());
	}

	private static FileData audioLesson()
	{
		FileData d = new FileData();
		d.FileName = "30203";
		d.Title = "Which blessing comes first";
		d.RavID = "102";
		d.Name = "הרב יעקב לוי";
		d.Name_English = "Rabbi Yaakov Levi";
		d.FileLength = 1700;
		d.FileSize = 6801511;
		d.Audio = true;
		d.Path = "/Topics/Gemara/Berachot";
		d.PathDesc = "Topics->Gemara->Berachot";
		return d;
	}

	private void complete(long id)
	{
		myApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAudioLessonHidesTheVideoRowAndAFileAlreadyThereIsNotQueued() throws Exception
	{
		FileDetails details = details(audioLesson());
		// FileLength is in seconds: 1700 = 28 × 60 + 20, so the text is 00:28:20. It is followed
		// on a new line by the size, 6801511 bytes shown as 6 MB.
		assertEquals("00:28:20\n6 MB", text(details, R.id.file_length));
		// Audio without the Video flag only makes the video row INVISIBLE, so it still takes its
		// space in the layout.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.videoLinearLayout).getVisibility());

		File there = stored(Environment.DIRECTORY_MUSIC, "30203, Berachot, Which blessing comes first.mp3");
		// An empty file at the exact destination is enough to stop the click from queuing
		// anything.
		there.getParentFile().mkdirs();
		there.createNewFile();
		details.findViewById(R.id.downloadImage).performClick();
		assertEquals("This file already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloads.getRequestCount());
	}

	@Test
	public void downloadBroadcastsReportTheLessonAndOpenTheDownloadsView() throws Exception
	{
		FileDetails details = details(audioLesson());
		details.findViewById(R.id.downloadImage).performClick();
		// The first request the shadow queues gets id 0, which is why complete(0) refers to it.
		DownloadManager.Request request = downloads.getRequest(0);
		// The status set on the shadow request decides which toast the completion broadcast
		// produces.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(0);
		assertEquals("Download successfully finished\nRabbi Yaakov Levi\nWhich blessing comes first", ShadowToast.getTextOfLatestToast());
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		complete(0);
		// A failed status gives the error text followed by two empty lines instead of the teacher
		// and the title.
		assertEquals("Unexpected event occued during download\n\n", ShadowToast.getTextOfLatestToast());

		Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		// a device hands a registered receiver the context that registered it
		for (BroadcastReceiver receiver : shadowOf(myApp).getReceiversForIntent(click))
			receiver.onReceive(details, click);
		// Handing each registered receiver the notification click ends with an activity started
		// for ACTION_VIEW_DOWNLOADS.
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(myApp).getNextStartedActivity().getAction());
	}

	@Test
	public void aFinishedCatalogUpdateReplacesTheOpenDatabase() throws Exception
	{
		// Opens the catalog database first, so an open database is in place when the update
		// arrives.
		myApp.MyDbHelper();
		details(audioLesson());
		// The update is a small SQLite file in the public Downloads folder with one ZFOLDER row.
		// After the swap, a count of 1 shows the helper now reads this file.
		File update = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KhlUpdate.sqlite");
		update.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(update, null);
		db.execSQL("CREATE TABLE ZFOLDER (ZTREEID INTEGER)");
		db.execSQL("INSERT INTO ZFOLDER VALUES (7)");
		db.close();
		DownloadManager dm = (DownloadManager) myApp.getSystemService(Context.DOWNLOAD_SERVICE);
		// Queued directly rather than through a click; complete() reports the id returned here.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://api.audio-lessons.example/KhlUpdate.sqlite"))
				.setDestinationUri(Uri.fromFile(update)));
		shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(id);

		assertEquals("The update was successfully downloaded.", ShadowToast.getTextOfLatestToast());
		// After success the downloaded file is gone and the open database reads the update's
		// single row.
		assertFalse(update.exists());
		assertTrue(myApp.DataBaseIsOpen());
		Cursor c = myApp.MyDbHelper().myDataBase.rawQuery("SELECT ZTREEID FROM ZFOLDER", null);
		assertEquals(1, c.getCount());
		c.close();

		// A second broadcast for the same id, with the file already gone, must report a failure
		// and leave the current database open.
		complete(id);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The update failed: "));
		assertTrue(myApp.DataBaseIsOpen());
	}

	@Test
	public void withoutTheDownloadManagerItsOwnThreadFetchesTheFileAndACancelDeletesIt() throws Exception
	{
		FileDetails details = details(audioLesson());
		((ShadowContextImpl) Shadow.extract(details.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
		// With DOWNLOAD_SERVICE removed from the activity's base context, the click falls back to
		// the in-app Downloader, which shows a ProgressDialog while it runs.
		details.findViewById(R.id.downloadImage).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The download runs on its own thread; the dialog closing marks its end.
		StandIn.waitFor(() -> !progress.isShowing());
		File file = stored(Environment.DIRECTORY_MUSIC, "30203, Berachot, Which blessing comes first.mp3");
		// File length, dialog maximum and final progress all equal the 48 KiB served. So the
		// maximum comes from the response size and the progress counts every byte.
		assertEquals(48 * 1024, file.length());
		assertEquals(48 * 1024, progress.getMax());
		assertEquals(48 * 1024, progress.getProgress());
		assertEquals("The file was successfully downloaded and can be hread in the \"Music\" app", ShadowToast.getTextOfLatestToast());

		// The doWork flag is cleared from inside the first setProgress call. The loop therefore
		// stops after progress has been reported once.
		Downloader downloader = new Downloader();
		ProgressDialog cancelling = new ProgressDialog(details)
		{
			@Override
			public void setProgress(int value)
			{
				super.setProgress(value);
				downloader.doWork = false;
			}
		};
		// A cancelled download returns false and deletes the partial file, even though some
		// progress was made.
		assertFalse(downloader.startDownload(DM + "30202&FileType=video", "Movies/KolHalashon", "30202.mp4", cancelling));
		assertTrue(cancelling.getProgress() > 0);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "KolHalashon/30202.mp4").exists());

		// Port 0 lets the system pick a free port. A response length of 0 makes the JDK server use
		// chunked encoding, so the Downloader gets no Content-Length. Anything but GET is answered
		// 405.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders("GET".equals(ex.getRequestMethod()) ? 200 : 405, 0);
			ex.getResponseBody().write(new byte[4096]);
			ex.close();
		});
		chunked.start();
		// The folder is relative to the external storage root, which setUp made the parent of the
		// public Music folder, so the file lands where stored() looks.
		assertTrue(new Downloader().startDownload("http://127.0.0.1:" + chunked.getAddress().getPort() + "/30203.mp3",
				"Music/KolHalashon/Rabbi Yaakov Levi", "chunked.mp3", new ProgressDialog(details)));
		chunked.stop(0);
		assertEquals(4096, stored(Environment.DIRECTORY_MUSIC, "chunked.mp3").length());
	}
}
