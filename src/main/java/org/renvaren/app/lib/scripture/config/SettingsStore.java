/*
 * Extends AppDefinition, built on the user settings, with search button groups, media formats and
 * a download policy, which are stored as given. Style lookups go through getString to the
 * inherited getStylePropertyValue. The download id is kept in the user settings, so it persists.
 */
package org.renvaren.app.lib.scripture.config;

import app.common.AppDefinition;

import org.renvaren.app.lib.common.model.DownloadPolicy;
import org.renvaren.app.lib.common.model.SearchGroup;
import org.renvaren.app.lib.common.model.UserSettings;
import org.renvaren.app.lib.common.model.formats.MediaFormats;

import java.util.ArrayList;

// The app's definition with what the scripture screens add to it.
public class SettingsStore extends AppDefinition
{
	private final ArrayList<SearchGroup> groups;
	private final MediaFormats formats;
	private final DownloadPolicy downloadPolicy;

	public SettingsStore(UserSettings userSettings, ArrayList<SearchGroup> groups,
		MediaFormats formats, DownloadPolicy downloadPolicy)
	{
		super(userSettings);
		this.groups = groups;
		this.formats = formats;
		this.downloadPolicy = downloadPolicy;
	}

	public ArrayList<SearchGroup> getGroups()
	{
		return groups;
	}

	public MediaFormats getFormats()
	{
		return formats;
	}

	// A style value (e.g. "ui.search.buttons", "width")
	public String getString(String selector, String property)
	{
		return getStylePropertyValue(selector, property);
	}

	public void setDownloadId(long id)
	{
		// Stored as decimal text under "download-id": an id of 42 is saved as "42".
		getUserSettings().putString("download-id", Long.toString(id));
	}

	public DownloadPolicy getDownloadPolicy()
	{
		return downloadPolicy;
	}
}
