/*
 * One queued audio track, with its file info, audio item, optional MediaPlayer, and flags for
 * prepared, ready, finished and active. Reads from the player are guarded by the prepared flag and
 * catch IllegalStateException, falling back to defaults, so a track can be queried before or after
 * its player is usable. The speed field mirrors the speed last applied to the player and goes back
 * to 1.0 whenever prepared is set.
 */
package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.scripture.model.AudioItem;

import java.util.Locale;

public class PlaybackItem
{
	private AudioFileInfo info;
	private AudioItem audioItem;
	private MediaPlayer player;
	private boolean active;
	private int duration;
	private int savedPosition;
	private boolean prepared, ready;
	private boolean finished;
	private float speed;

	public PlaybackItem()
	{
		duration = 0;
		savedPosition = 0;
		prepared = false;
		ready = false;
		finished = false;
		active = false;

		speed = 1.0f;
	}

	public AudioFileInfo getInfo()
	{
		return info;
	}

	public AudioItem getAudioItem()
	{
		return audioItem;
	}

	/**
	 * Returns the player's position in milliseconds, or 0 when not prepared or when the player
	 * throws.
	 */
	public int getCurrentPosition()
	{
		int position = 0;

		if (isPrepared())
		{
			try
			{
				position = player.getCurrentPosition();
			}
			catch (IllegalStateException e)
			{
				Log.e("Audio", "Unable to get current position of player");
			}
		}

		return position;
	}

	public MediaPlayer getPlayer()
	{
		return player;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getSavedPosition()
	{
		return savedPosition;
	}

	public boolean hasInfo()
	{
		return this.info != null;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public boolean hasPlayer()
	{
		return this.player != null;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isFinished() { return finished; }

	public boolean isReady() {return ready;}

	public void setInfo(AudioFileInfo info)
	{
		this.info = info;
	}

	public void setAudioItem(AudioItem audioItem)
	{
		this.audioItem = audioItem;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setPlayer(MediaPlayer player)
	{
		this.player = player;
	}

	/**
	 * Returns true when the player ends up at the given speed. Below Android 6 only 1.0 counts as
	 * success. From Android 6 on the player must exist and be prepared, and a speed equal to the
	 * current one succeeds without touching the player.
	 */
	public boolean setPlaybackSpeed(float speed)
	{
		boolean success;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			success = false;
			if (!hasPlayer() || !isPrepared())
			{
				return success;
			}
			MediaPlayer player = getPlayer();
			success = Float.compare(speed, this.speed) == 0;
			if (!success)
			{
				// Locale.UK keeps a dot as the decimal mark in the log text, so 1.5 is written as
				// "1.5".
				String speedStr = String.format(Locale.UK, "%.1f", speed);
				try
				{
					boolean playing = player.isPlaying();
					player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
					this.speed = speed;
					Log.i("Audio", "Changing the audio player speed to " + speedStr);
					success = true;
					// Setting a non-zero speed can start a paused player, so the player is paused
					// again if it was not playing.
					if (!playing)
					{
						player.pause();
					}
				}
				catch (IllegalStateException | IllegalArgumentException e)
				{
					success = false;
					Log.e("Audio", "Unable to change the audio player speed to " + speedStr);
				}
			}
		}
		else
		{
			success = Float.compare(speed, 1.0f) == 0;
		}
		return success;
	}

	public void setPrepared(boolean prepared)
	{
		this.prepared = prepared;
		// A freshly prepared or unprepared player runs at normal speed, so the stored speed
		// returns to 1.0 to keep the equality check in setPlaybackSpeed accurate.
		speed = 1.0f;
	}

	public void setSavedPosition(int savedPosition)
	{
		this.savedPosition = savedPosition;
	}

	public void setFinished(boolean finished) {this.finished = finished;}

	public void setReady(boolean ready) {this.ready = ready;}

	public void loadDuration()
	{
		// Reads the duration in milliseconds once prepared. When not prepared, or on error, the
		// earlier value is kept, which starts at 0.
		if (isPrepared())
		{
			try
			{
				this.duration = this.player.getDuration();
			}
			catch (IllegalStateException e)
			{
				Log.e("Audio", "Unable to get duration of player");
			}
		}
	}
}
