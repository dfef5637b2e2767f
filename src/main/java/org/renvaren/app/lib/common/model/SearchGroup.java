/*
 * Keeps the list as given, so changes to it show through getItems.
 */
package org.renvaren.app.lib.common.model;

import java.util.List;

// A row of search buttons.
public class SearchGroup
{
	private final List<SearchItem> items;

	public SearchGroup(List<SearchItem> items)
	{
		this.items = items;
	}

	public List<SearchItem> getItems()
	{
		return items;
	}
}
