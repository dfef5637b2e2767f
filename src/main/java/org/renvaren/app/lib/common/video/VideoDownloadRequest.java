/*
 * A video download: DownloadRequest's key, file name and URL, with nothing added.
 */
package org.renvaren.app.lib.common.video;

import org.renvaren.app.lib.common.util.DownloadRequest;

public class VideoDownloadRequest extends DownloadRequest
{
	public VideoDownloadRequest(String key, String fileName)
	{
		super(key, fileName);
	}
}
