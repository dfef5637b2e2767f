/*
 * Holds playback state for a queue of PlaybackItem tracks, each of which may own a MediaPlayer,
 * plus one separate controller-level player. currentIndex points into the queue and only grows
 * through advance until reset. Once it passes the end, the current-track helpers return null.
 * releaseCurrentItem frees the track players and empties the queue, releaseCurrentPlayer frees the
 * controller's own player, and stop runs both. Volume, position, state, buffered count and the
 * suspended flag are mostly just stored for callers.
 */
package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PlaybackController
{
	private MediaPlayer player;
	private int volume;
	private PlaybackState state;
	private int position;
	private int currentIndex;
	private int bufferedCount;
	private boolean suspended;
	private List<PlaybackItem> tracks;

	public static boolean supportsPlaybackSpeed()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * MediaPlayer.isPlaying can throw IllegalStateException, for example after release. Both that
	 * case and a null player count as not playing.
	 */
	public static boolean isPlaying(MediaPlayer player)
	{
		try
		{
			if (player != null)
			{
				return player.isPlaying();
			}
		}
		catch (IllegalStateException e)
		{
		}

		return false;
	}

	public PlaybackController()
	{
		this.suspended = false;
		this.currentIndex = 0;
		this.player = null;
		this.volume = 100;
		this.state = PlaybackState.PAUSED;
		this.position = 0;
		this.bufferedCount = 0;
		this.tracks = new ArrayList<PlaybackItem>();
	}

	public void setPlayer(MediaPlayer player)
	{
		this.player = player;
	}

	/**
	 * Only stores the value. setPlayerVolume and decreaseVolume are what apply a volume to a
	 * player.
	 */
	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setState(PlaybackState state)
	{
		this.state = state;
	}

	public void setBufferedCount(int bufferedCount)
	{
		this.bufferedCount = bufferedCount;
	}

	/**
	 * The current track's player is stopped only if it is playing, and its completion listener is
	 * removed before stopping. It is then released, every other track's player is released once,
	 * and the queue is cleared. currentIndex is left unchanged.
	 */
	public void releaseCurrentItem()
	{
		MediaPlayer player = getCurrentPlayer();
		if (player != null)
		{
			if (isPlaying(player))
			{
				player.setOnCompletionListener(null);
				player.stop();
			}

			player.release();
			for (PlaybackItem track : this.getTracks())
			{
				if (track.hasPlayer() && track.getPlayer() != player)
				{
					track.getPlayer().release();
				}
			}

			this.getTracks().clear();
		}
	}

	public void stop()
	{
		releaseCurrentItem();
		releaseCurrentPlayer();
		// Only PLAYING changes to PAUSED; OFF and NO_AUDIO stay as they are.
		if (this.state == PlaybackState.PLAYING)
		{
			this.state = PlaybackState.PAUSED;
		}
	}

	public void releaseCurrentPlayer()
	{
		if (hasPlayer())
		{
			if (this.getPlayerState() == PlaybackState.PLAYING)
			{
				player.setOnCompletionListener(null);
				player.stop();
			}

			player.release();

			setPlayer(null);
		}
	}

	public void resume()
	{
		this.suspended = false;
	}

	public void suspend()
	{
		this.suspended = true;
	}

	public void setPlayerVolume(MediaPlayer player, int volume)
	{
		float v;

		if (player != null)
		{
			// Log curve applied after clamping the volume to 0..100. For example, 0 gives 0, 90
			// gives 1 - ln10/ln100 = 0.5, and 99 gives 1.
			v = (float)(1 - (Math.log(100 - Math.max(0, Math.min(volume, 100))) / Math.log(100)));

			try
			{
				player.setVolume(v, v);
			}
			catch (IllegalStateException e)
			{
			}
		}
	}

	public PlaybackItem addTrack()
	{
		// An empty queue resets position to 0 before the first track is added.
		if (!hasTracks())
		{
			setPosition(0);
		}
		PlaybackItem track = new PlaybackItem();
		this.tracks.add(track);
		return track;
	}

	/**
	 * Resets the index and counters and empties the queue without releasing any track players.
	 */
	public void reset()
	{
		this.tracks.clear();
		this.currentIndex = 0;
		this.bufferedCount = 0;
		this.position = 0;
	}

	/**
	 * Steps down by one, never below 0, and applies to the controller-level player rather than a
	 * track player.
	 */
	public void decreaseVolume()
	{
		if (volume > 0)
		{
			this.volume--;
			setPlayerVolume(getPlayer(), volume);
		}
	}

	/**
	 * Reports on the current track's player, while getPlayerState reports on the controller-level
	 * player. Both give OFF when there is no player.
	 */
	public PlaybackState getCurrentPlaybackState()
	{
		PlaybackState state = PlaybackState.OFF;
		MediaPlayer player = getCurrentPlayer();

		if (player != null)
		{
			state = isPlaying(player) ? PlaybackState.PLAYING : PlaybackState.PAUSED;
		}

		return state;
	}

	public MediaPlayer getPlayer()
	{
		return player;
	}

	public PlaybackState getPlayerState()
	{
		PlaybackState state = PlaybackState.OFF;

		if (player != null)
		{
			state = isPlaying(player) ? PlaybackState.PLAYING : PlaybackState.PAUSED;
		}
		return state;
	}

	public int getVolume()
	{
		return volume;
	}

	public PlaybackItem getCurrentTrack()
	{
		return getTrack(this.currentIndex);
	}

	public PlaybackItem getNextTrack()
	{
		return getTrack(this.currentIndex + 1);
	}

	public MediaPlayer getCurrentPlayer()
	{
		PlaybackItem currentTrack = getCurrentTrack();
		return currentTrack != null ? currentTrack.getPlayer() : null;
	}

	public int getPosition()
	{
		return position;
	}

	public List<PlaybackItem> getTracks()
	{
		return tracks;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Returns null for an index at or past the end, for example getNextTrack on the last track.
	 */
	public PlaybackItem getTrack(int index)
	{
		PlaybackItem track = null;

		if (hasTracks() && index < this.tracks.size())
		{
			track = this.tracks.get(index);
		}

		return track;
	}

	public PlaybackItem findTrackByPlayer(MediaPlayer player)
	{
		for (PlaybackItem track : this.tracks)
		{
			if (track.getPlayer() == player)
			{
				return track;
			}
		}

		return null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public int getBufferedCount()
	{
		return bufferedCount;
	}

	public boolean hasPlayback()
	{
		// True if either the current track or the controller holds a player.
		return hasCurrentPlayer() || hasPlayer();
	}

	private boolean hasPlayer() { return player != null;}

	public boolean hasCurrentPlayer()
	{
		return getCurrentPlayer() != null;
	}

	public boolean hasCurrentTrack()
	{
		return getCurrentTrack() != null;
	}

	public boolean hasTracks()
	{
		return this.tracks != null && !this.tracks.isEmpty();
	}

	public void advance()
	{
		this.currentIndex++;
	}

	public boolean isSuspended()
	{
		return this.suspended;
	}
}
