package lib.app.core.shared.common.media;

import com.faithcomesbyhearing.dbt.model.AudioLocation;

import org.renvaren.app.lib.common.model.AccessMethod;
import org.renvaren.app.lib.common.model.SourceType;

import java.util.List;
import java.util.Set;

// Where a collection's media files come from: a folder on the device,
// a web server, FCBH's servers or the app's assets.
public class MediaSource
{
	private final String key;
	private final SourceType type;
	private final String folderName;
	private final boolean enabled;
	private final Set<AccessMethod> accessMethods;
	private final String baseUrl;
	private final List<AudioLocation> locations;

	public MediaSource(String key, SourceType type, String folderName, boolean enabled,
		Set<AccessMethod> accessMethods, String baseUrl, List<AudioLocation> locations)
	{
		this.key = key;
		this.type = type;
		this.folderName = folderName;
		this.enabled = enabled;
		this.accessMethods = accessMethods;
		this.baseUrl = baseUrl;
		this.locations = locations;
	}

	public String getKey()
	{
		return key;
	}

	public SourceType getType()
	{
		return type;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public Set<AccessMethod> getAccessMethods()
	{
		return accessMethods;
	}

	// The URL a file name is joined to, for a download source
	public String getBaseUrl()
	{
		return baseUrl;
	}

	// The servers of an FCBH source
	public List<AudioLocation> getLocations()
	{
		return locations;
	}
}
