/*
 * Robolectric tests of lesson playback. play() hands KhlMediaPlayer a real BackgroundMusic
 * service: it supplies the service's binder for bindService and passes the captured start intent
 * to onStartCommand. From then on the player and the tests talk to it through
 * BackgroundMusicInterface. The tests drive the play, seek and skip controls, send phone-state
 * broadcasts to stop playback, and check the positions kept in RecentFiles(), which the next play
 * sends back as the "Position" extra. The shadow media player's position moves only as the
 * Robolectric clock is advanced by idling the main looper.
 */
package com.ixroto.kiosk;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final String MP3 = "http://api.audio-lessons.example/mp3/102/30203.mp3";
	/**
	 * Duration in milliseconds given to the shadow player: 1700000 ms is 28:20.
	 */
	private static final int LENGTH = 1700000;

	private MyApp myApp;
	/**
	 * Remote interface of the service from the latest play(); position() reads through it.
	 */
	private BackgroundMusicInterface music;
	/**
	 * Start intent captured by the latest play(), holding the "SourceUri" and "Position" extras.
	 */
	private Intent serviceIntent;

	@Before
	public void setUp() throws Exception
	{
		myApp = StandIn.freshApp();
		StandIn.start();
		// Registers the lesson's duration for this source, so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new MediaInfo(LENGTH, 0));
	}

	@Test
	public void anAudioLessonPlaysThroughTheServiceAndResumesWhereItWasStopped() throws Exception
	{
		// With the local player on, a play click goes to KhlMediaPlayer and the service rather
		// than the web page.
		myApp.setLocalMediaPlayer(true);
		Intent browse = new Intent(myApp, FileBrowser.class).putExtra("ParentPath", "/Topics/Gemara/Berachot");
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		ListView list = browser.getListView();
		StandIn.waitFor(() -> list.getAdapter().getCount() == 4);
		int row = 0;
		while (!((FileInfo) list.getAdapter().getItem(row)).data.FileName.equals("30203"))
			row++;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		FileDetails details = Robolectric.buildActivity(FileDetails.class,
				shadowOf(browser).getNextStartedActivity()).setup().get();

		// A lesson with no recent entry starts at position 0.
		KhlMediaPlayer player = play(details, R.id.playImage);
		assertEquals(MP3, serviceIntent.getStringExtra("SourceUri"));
		assertEquals(0, serviceIntent.getIntExtra("Position", -1));
		assertEquals("28:20", text(player, R.id.total_time));

		// Playback is running after play(), so this click pauses it; the seeks below happen while
		// paused.
		player.findViewById(R.id.play_button).performClick();
		SeekBar bar = drag(player, 600000);
		StandIn.waitFor(() -> position() == 600000 && bar.getProgress() == 600000);
		// Forward jumps 25 s, from 600000 to 625000 ms, shown as 10:25; backward returns by the
		// same 25 s.
		player.findViewById(R.id.forward_button).performClick();
		StandIn.waitFor(() -> position() == 625000 && bar.getProgress() == 625000);
		assertEquals("10:25", text(player, R.id.current_time));
		player.findViewById(R.id.backward_button).performClick();
		StandIn.waitFor(() -> position() == 600000);
		// Ten idle seconds leave the position at 600000, which confirms playback is paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(600000, position());
		// Resumed for ten seconds, the position is about 610000 ms within 100 ms. The next click
		// pauses again and that position is kept.
		player.findViewById(R.id.play_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(610000, position(), 100);
		player.findViewById(R.id.play_button).performClick();
		int stopped = position();

		// An IDLE state does not count as a call. RINGING closes the player and saves the stopped
		// position under the lesson's file name.
		ring(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(myApp.CallReceived());
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		StandIn.waitFor(player::isFinishing);
		assertEquals(stopped, myApp.RecentFiles().get("30203").Position);

		// Playing again passes the saved position as the start, and the service reaches at least
		// that point.
		KhlMediaPlayer again = play(details, R.id.playImage);
		assertEquals(stopped, serviceIntent.getIntExtra("Position", -1));
		StandIn.waitFor(() -> position() >= stopped);
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		StandIn.waitFor(again::isFinishing);
	}

	@Test
	public void aCompletedLessonClosesThePlayerSavesZeroAndDropsMonthOldEntries() throws Exception
	{
		myApp.setLocalMediaPlayer(true);
		// Recent entries 0, 30 and 29 days old. Completing the lesson saves 0 for it, removes the
		// 30-day-old entry and keeps the 29-day-old one.
		recent("30203", 1600000, 0);
		recent("30101", 5000, 30);
		recent("30102", 5000, 29);
		FileDetails details = details(lesson("30203", false));

		KhlMediaPlayer player = play(details, R.id.playImage);
		assertEquals(1600000, serviceIntent.getIntExtra("Position", -1));
		StandIn.waitFor(() -> position() >= 1600000);
		// From 1600000 ms, 100 s of idle reaches the 1700000 ms end and completes the lesson.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		StandIn.waitFor(player::isFinishing);
		assertEquals(0, myApp.RecentFiles().get("30203").Position);
		assertNull(myApp.RecentFiles().get("30101"));
		assertEquals(5000, myApp.RecentFiles().get("30102").Position);

		player = play(details, R.id.playImage);
		assertEquals(0, serviceIntent.getIntExtra("Position", -1));
		player.findViewById(R.id.play_button).performClick();
		// Stopping by a call 10 s before the end, at 1690000 ms, is also saved as 0.
		drag(player, LENGTH - 10000);
		StandIn.waitFor(() -> position() == LENGTH - 10000);
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		StandIn.waitFor(player::isFinishing);
		assertEquals(0, myApp.RecentFiles().get("30203").Position);
	}

	@Test
	public void backFromThePlayerKeepsThePositionWhereTheLessonWasLeft() throws Exception
	{
		myApp.setLocalMediaPlayer(true);
		// By default the shadow calls onServiceDisconnected on unbind. Turning that off matches
		// the platform, where a client's own unbindService brings no such callback.
		shadowOf(myApp).setUnbindServiceCallsOnServiceDisconnected(false);
		FileDetails details = details(lesson("30203", false));
		details.findViewById(R.id.playImage).performClick();
		// No binder is registered for this first player, so it never connects; Back must still
		// finish it.
		KhlMediaPlayer unconnected = Robolectric.buildActivity(KhlMediaPlayer.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		StandIn.waitFor(() -> shadowOf(myApp).peekNextStartedService() != null);
		back(unconnected);
		StandIn.waitFor(unconnected::isFinishing);
		// Drops the start request from the unconnected run, so the next play() captures only its
		// own.
		shadowOf(myApp).clearStartedServices();

		KhlMediaPlayer player = play(details, R.id.playImage);
		player.findViewById(R.id.play_button).performClick();
		drag(player, 300000);
		StandIn.waitFor(() -> position() == 300000);
		// Back saves 300000 at once. The test then waits for that entry to be replaced by a new
		// item that still holds 300000.
		back(player);
		RecentFileItem saved = myApp.RecentFiles().get("30203");
		assertEquals(300000, saved.Position);
		StandIn.waitFor(() -> myApp.RecentFiles().get("30203") != saved);
		assertEquals(300000, myApp.RecentFiles().get("30203").Position);

		KhlMediaPlayer again = play(details, R.id.playImage);
		assertEquals(300000, serviceIntent.getIntExtra("Position", -1));
		ring(TelephonyManager.EXTRA_STATE_RINGING);
		StandIn.waitFor(again::isFinishing);
	}

	@Test
	public void videoPlaysInTheVideoViewAndTheWebPlayerIsTheDefault() throws Exception
	{
		myApp.setLocalMediaPlayer(true);
		recent("30202", 120000, 1);
		FileDetails details = details(lesson("30202", true));

		details.findViewById(R.id.playImageVideo).performClick();
		KhlMediaPlayer player = Robolectric.buildActivity(KhlMediaPlayer.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.video_view);
		ShadowVideoView video = shadowOf(view);
		// The video URI carries RavID 102 and file name 30202.
		assertEquals("http://mp4.lesson-media.example/102/30202.mp4", video.getVideoURIString());
		// The recent entry's 120000 ms becomes the VideoView start, the custom controls stay
		// hidden and no music service is started.
		assertEquals(120000, view.getCurrentPosition());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, player.findViewById(R.id.media_player_custom_controls).getVisibility());
		assertNull(shadowOf(myApp).peekNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The shadow's completion listener is fired directly; completion closes the player.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		myApp.setLocalMediaPlayer(false);
		details.findViewById(R.id.playImage).performClick();
		player = Robolectric.buildActivity(KhlMediaPlayer.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		// With the local player off, the audio click loads the web player page, passing the file
		// name and the saved position as query values.
		assertEquals("http://api.audio-lessons.example/New/Media/PhoneAppPlayer.aspx?FileID=30202&Position=120000",
				shadowOf((WebView) player.findViewById(R.id.media_browser)).getLastLoadedUrl());
	}

	/**
	 * Clicks a play image of FileDetails and starts the player from the intent, doing the host's
	 * part for the BackgroundMusic service: its binder for bindService and its start command.
	 */
	private KhlMediaPlayer play(FileDetails details, int image) throws Exception
	{
		// onBind(null) returns the service's stub. Registering it as the binder for
		// BackgroundMusic makes the player's bindService connect to this instance.
		BackgroundMusic service = Robolectric.buildService(BackgroundMusic.class).create().get();
		music = BackgroundMusicInterface.Stub.asInterface(service.onBind(null));
		shadowOf(myApp).setComponentNameAndServiceForBindService(new ComponentName(myApp, BackgroundMusic.class),
				music.asBinder());
		details.findViewById(image).performClick();
		KhlMediaPlayer player = Robolectric.buildActivity(KhlMediaPlayer.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		// The start request is made asynchronously, so the test waits for it, clears the record so
		// later waits see only new starts, then replays it through onStartCommand.
		StandIn.waitFor(() -> shadowOf(myApp).peekNextStartedService() != null);
		serviceIntent = shadowOf(myApp).getNextStartedService();
		shadowOf(myApp).clearStartedServices();
		service.onStartCommand(serviceIntent, 0, 1);
		// A non-empty total time marks the player as ready for the caller.
		StandIn.waitFor(() -> !text(player, R.id.total_time).isEmpty());
		return player;
	}

	private static void back(KhlMediaPlayer player)
	{
		// Both halves of a Back press are dispatched, as a hardware key produces them.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Moves the seek bar as a finger does. */
	private static SeekBar drag(KhlMediaPlayer player, int progress)
	{
		SeekBar bar = (SeekBar) player.findViewById(R.id.mediaSeekBar);
		SeekBar.OnSeekBarChangeListener touch = shadowOf(bar).getOnSeekBarChangeListener();
		// Setting progress between the start and stop tracking callbacks reproduces a user drag,
		// so the listener sees tracking around the change.
		touch.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		touch.onStopTrackingTouch(bar);
		return bar;
	}

	private int position()
	{
		try
		{
			// AIDL calls declare RemoteException. Wrapping it in an AssertionError lets the
			// waitFor lambdas and plain assertions call position() without a throws clause.
			return music.getPosition();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private void ring(String state) throws Exception
	{
		// Idling the main looper lets the phone-state receiver act before the caller asserts.
		myApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void recent(String fileName, int position, int daysOld)
	{
		RecentFileItem item = new RecentFileItem();
		item.Position = position;
		// 86400000 ms per day; the L keeps the product in long, since 30 days is 2592000000 ms,
		// beyond int range.
		item.LastSaved = new Date(System.currentTimeMillis() - daysOld * 86400000L);
		item.DisplayName = fileName;
		myApp.RecentFiles().put(fileName, item);
	}

	private static String text(KhlMediaPlayer player, int id)
	{
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static FileInfo lesson(String fileName, boolean video)
	{
		FileData data = new FileData();
		data.FileName = fileName;
		data.RavID = "102";
		data.Name_English = "Yaakov Levi";
		data.Audio = true;
		data.Video = video;
		data.PathDesc = "Topics->Gemara->Berachot";
		return new FileInfo(data);
	}

	private FileDetails details(FileInfo fileInfo)
	{
		return Robolectric.buildActivity(FileDetails.class,
				new Intent(myApp, FileDetails.class).putExtra("FileInfo", fileInfo)).setup().get();
	}
}
