package lib.app.core.shared.common.video;

import lib.app.core.shared.common.media.AudioFileInfo;

// A video file: a media file of a source, or one played from its own path
public class VideoInfo extends AudioFileInfo
{
	private final String externalPath;

	public VideoInfo(String sourceId, String filename, String externalPath)
	{
		super(filename, sourceId, null, false);
		this.externalPath = externalPath;
	}

	// An external video is played from its own path (e.g. a web link)
	public boolean isExternal()
	{
		return (externalPath != null) && !externalPath.isEmpty();
	}

	public String getExternalPath()
	{
		return externalPath;
	}

	public String getSourceId()
	{
		return getSourceKey();
	}
}
