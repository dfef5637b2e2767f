/*
 * A list of media sources looked up by key, where find returns the first match or null.
 */
package lib.app.core.shared.common.media;

import java.util.ArrayList;

public class MediaSources extends ArrayList<MediaSource>
{
	public MediaSource find(String key)
	{
		for (MediaSource source : this)
		{
			if (source.getKey().equals(key))
			{
				return source;
			}
		}
		return null;
	}
}
