/*
 * Playback states; OFF is reported when there is no player to ask.
 */
package org.renvaren.app.android.scripture.audio;

public enum PlaybackState
{
	OFF,
	PLAYING,
	PAUSED,
	NO_AUDIO
}
