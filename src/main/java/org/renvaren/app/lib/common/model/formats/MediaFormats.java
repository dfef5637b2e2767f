/*
 * List of media formats that can be searched by exact name for the first match, giving null when
 * none matches.
 */
package org.renvaren.app.lib.common.model.formats;

import java.util.ArrayList;

public class MediaFormats extends ArrayList<MediaFormat>
{
	public MediaFormat findFormat(String name)
	{
		for (MediaFormat format : this)
		{
			if (format.getName().equals(name))
			{
				return format;
			}
		}
		return null;
	}
}
