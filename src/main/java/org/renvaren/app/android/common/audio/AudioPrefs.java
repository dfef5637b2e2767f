package org.renvaren.app.android.common.audio;

import org.renvaren.app.lib.common.model.UserSettings;

// The user's audio choices, kept in the user settings.
public class AudioPrefs
{
	private final UserSettings settings;

	public AudioPrefs(UserSettings settings)
	{
		this.settings = settings;
	}

	// true when the user lets audio play by itself
	public boolean isEnabled()
	{
		return settings.getBoolean("audio-auto-play", false);
	}
}
