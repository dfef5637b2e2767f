/*
 * Wraps the app's default SharedPreferences. Each getter returns its default when the key is
 * absent. Each put or remove opens its own editor and calls apply, so the change is visible to
 * reads at once and written to disk later. Reading a key with the wrong type's getter throws
 * ClassCastException.
 */
package org.renvaren.app.lib.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The user's settings, kept in the app's default SharedPreferences.
public class UserSettings
{
	private final SharedPreferences preferences;

	public UserSettings(Context context)
	{
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String defaultValue)
	{
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value)
	{
		preferences.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defaultValue)
	{
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value)
	{
		preferences.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value)
	{
		preferences.edit().putBoolean(key, value).apply();
	}

	public void remove(String key)
	{
		preferences.edit().remove(key).apply();
	}
}
