package org.renvaren.app.lib.common.model.formats;

// An audio format a collection's files come in.
public class MediaFormat
{
	private final String name;

	/**
	 * Only the name is kept; equality is by identity, not by name.
	 */
	public MediaFormat(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
