/*
 * Plays one audio source in a background service and lets a bound client query, seek, pause,
 * resume or stop it. A start intent carrying SourceUri (and optionally Position) releases any
 * current player, builds a new MediaPlayer and prepares it asynchronously; onPrepared then seeks
 * to the start position and starts playback. m_Prepared gates every call that touches the player,
 * and m_Finished records completion, an error or a failed setup. When the player is released, its
 * last position is copied into m_StartPosition, so getPosition still answers afterwards. A
 * phone-state receiver is registered for the service's whole life, from onCreate to onDestroy.
 */
package com.ixroto.kiosk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Plays a lesson's audio with MediaPlayer while the player screen is away. KhlMediaPlayer starts
 * it with SourceUri and Position and drives it through BackgroundMusicInterface.
 */
public class BackgroundMusic extends Service implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	/**
	 * Null before the first play and after each releasePlayer; set again only by play.
	 */
	private MediaPlayer m_Player = null;
	/**
	 * True only from onPrepared until the next release. It is volatile because binder methods read
	 * it and need not run on the thread that sets it.
	 */
	private volatile boolean m_Prepared = false;
	private volatile boolean m_Finished = false;
	/** Where playback starts, and once the player is released, where it stopped. */
	private int m_StartPosition = 0;

	/**
	 * A ringing phone tells the player screen, through MyApp, to stop playback.
	 */
	private BroadcastReceiver m_PhoneStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the RINGING state sets the flag; idle and off-hook changes are ignored, and
			// nothing here clears it.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
				((MyApp) getApplicationContext()).setCallReceived(true);
		}
	};

	private final BackgroundMusicInterface.Stub m_Binder = new BackgroundMusicInterface.Stub()
	{
		public int getPosition()
		{
			// Before preparation this is the requested start; after a release it is the position
			// saved there.
			return m_Prepared ? m_Player.getCurrentPosition() : m_StartPosition;
		}

		/** -1 until the source is prepared. */
		public int getDuration()
		{
			// After an error or a failed setup, m_Prepared is false and m_Finished is true, so
			// this gives 0. After normal completion the player is kept, so this still reports its
			// real duration.
			return m_Prepared ? m_Player.getDuration() : (m_Finished ? 0 : -1);
		}

		public void setPosition(int nPos)
		{
			// A seek sent before onPrepared is dropped, not queued; the start position can only be
			// set through the Position extra.
			if (m_Prepared)
				m_Player.seekTo(nPos);
		}

		public boolean hasFinished()
		{
			return m_Finished;
		}

		public void pause()
		{
			if (m_Prepared)
				m_Player.pause();
		}

		public void play()
		{
			if (m_Prepared)
				m_Player.start();
		}

		public void stop()
		{
			// The release comes before stopSelf so that the stop position is saved into
			// m_StartPosition.
			releasePlayer();
			stopSelf();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(m_PhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A start without SourceUri, or with a null intent, leaves any current playback untouched.
		// START_NOT_STICKY means the system does not restart the service after killing it.
		if (intent != null && intent.getStringExtra("SourceUri") != null)
			play(intent.getStringExtra("SourceUri"), intent.getIntExtra("Position", 0));
		return START_NOT_STICKY;
	}

	private void play(String sourceUri, int position)
	{
		// Releasing first lets a second start replace the running player. The position it saves is
		// overwritten two lines below by the new start position.
		releasePlayer();
		m_Finished = false;
		m_StartPosition = position;
		try
		{
			m_Player = new MediaPlayer();
			m_Player.setOnPreparedListener(this);
			m_Player.setOnCompletionListener(this);
			m_Player.setOnErrorListener(this);
			m_Player.setDataSource(sourceUri);
			// This returns at once; later either onPrepared or onError is called, and until then
			// every binder control is ignored.
			m_Player.prepareAsync();
		}
		catch (Exception e)
		{
			Log.i("Background", "Error: " + e);
			// m_Player stays non-null here but unprepared; the next releasePlayer frees it.
			m_Finished = true;
		}
	}

	private void releasePlayer()
	{
		// getCurrentPosition is read only from a prepared player, so an unprepared release keeps
		// the old m_StartPosition.
		if (m_Prepared)
			m_StartPosition = m_Player.getCurrentPosition();
		m_Prepared = false;
		if (m_Player != null)
		{
			m_Player.release();
			m_Player = null;
		}
	}

	public void onPrepared(MediaPlayer mediaPlayer)
	{
		m_Prepared = true;
		// A start position of 0 skips the seek and plays from the beginning.
		if (m_StartPosition > 0)
			mediaPlayer.seekTo(m_StartPosition);
		mediaPlayer.start();
	}

	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Completion does not release the player, so m_Prepared stays true and position and
		// duration are still read from it.
		m_Finished = true;
	}

	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		Log.i("Background", "MediaPlayer error " + what + ", " + extra);
		releasePlayer();
		m_Finished = true;
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind receives the same stub, and all of them drive the one player.
		return m_Binder;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		unregisterReceiver(m_PhoneStateReceiver);
		super.onDestroy();
	}
}
