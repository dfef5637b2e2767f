/*
 * Events a playback owner reports: start, pause, finish, book and file changes, and a request to
 * show the settings menu.
 */
package org.renvaren.app.android.scripture.audio;

import android.view.View;

import lib.app.core.shared.scripture.model.Book;

//	Callbacks from audio playback.
public interface PlaybackListener
{
	void onPlaybackStarted();

	void onPlaybackPaused();

	void onPlaybackFinished();

	void onBookChanged(Book book);

	void onShowAudioSettingsMenu(View anchor);

	void onFileChanged(String fileName);
}
