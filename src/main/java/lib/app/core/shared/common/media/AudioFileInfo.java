package lib.app.core.shared.common.media;

// A chapter's audio file: its name, the key of its media source and,
// once found, its path.
public class AudioFileInfo
{
	private final String filename;
	private final String sourceKey;
	private final String localPath;
	private final boolean remote;
	private String path;
	private boolean resolved;

	public AudioFileInfo(String filename, String sourceKey, String localPath,
		boolean remote)
	{
		this.filename = filename;
		this.sourceKey = sourceKey;
		this.localPath = localPath;
		this.remote = remote;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getSourceKey()
	{
		return sourceKey;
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

	// The file comes from a server (a download or FCBH source)
	public boolean isRemote()
	{
		return remote;
	}

	// The file ships with the app at its local path in the assets
	public boolean isLocal()
	{
		return (localPath != null) && !localPath.isEmpty();
	}

	public String getLocalPath()
	{
		return localPath;
	}
}
