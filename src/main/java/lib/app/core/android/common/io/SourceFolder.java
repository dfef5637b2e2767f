package lib.app.core.android.common.io;

// A folder the app may look in for media files.
public class SourceFolder
{
	private final String path;

	public SourceFolder(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return this.path;
	}
}
