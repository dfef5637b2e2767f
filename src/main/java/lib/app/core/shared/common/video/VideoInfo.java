package lib.app.core.shared.common.video;

public class VideoInfo
{
	private final String sourceId;
	private final String filename;
	private final String externalPath;
	private String path;
	private boolean resolved;

	public VideoInfo(String sourceId, String filename, String externalPath)
	{
		this.sourceId = sourceId;
		this.filename = filename;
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
		return sourceId;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	public void setResolved(boolean resolved)
	{
		this.resolved = resolved;
	}
}
