package org.renvaren.app.lib.common.model;

// A search button: its label and the text it puts in the search.
public class SearchItem
{
	private final String label;
	private final String value;

	/**
	 * label is what the button shows; value is the text it adds to the search.
	 */
	public SearchItem(String label, String value)
	{
		this.label = label;
		this.value = value;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}
}
