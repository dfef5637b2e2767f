package org.renvaren.app.lib.common.util;

// A file to download: the key of its media source, its file name and, once known, its URL.
public class DownloadRequest
{
	private final String key;
	private final String fileName;
	private String url;
	private boolean cancelled = false;

	public DownloadRequest(String key, String fileName)
	{
		this.key = key;
		this.fileName = fileName;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getKey()
	{
		return key;
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
