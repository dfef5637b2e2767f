/*
 * The ways audio can be reached, each with a lowercase code.
 */
package org.renvaren.app.lib.common.model;

public enum AccessMethod
{
	DOWNLOAD("download"),
	STREAM("stream");

	private final String code;

	AccessMethod(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	// The method with the code, or null
	public static AccessMethod fromCode(String code)
	{
		for (AccessMethod method : values())
		{
			// The match is exact and case-sensitive, so "Stream" gives null. A null code also
			// gives null.
			if (method.code.equals(code))
			{
				return method;
			}
		}
		return null;
	}
}
