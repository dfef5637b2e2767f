// Stand-in for com.faithcomesbyhearing.dbt.model.AudioLocation of FCBH's Digital Bible Toolkit
// SDK (not served by any registry): one place an FCBH audio file can be fetched from, its base
// URL and its priority (a lower number is tried first).
package com.faithcomesbyhearing.dbt.model;

public class AudioLocation
{
	private String baseUrl;
	private int priority;

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}
}
