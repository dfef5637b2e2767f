package org.renvaren.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

// The event sent when the user shares content: its attributes in the order they were added.
public class AnalyticsEventShareContent
{
	private final Map<String, String> attributes = new LinkedHashMap<>();

	public AnalyticsEventShareContent withAttribute(String name, Object value)
	{
		attributes.put(name, String.valueOf(value));
		return this;
	}

	@Override
	public String toString()
	{
		return "Share Content " + attributes;
	}
}
