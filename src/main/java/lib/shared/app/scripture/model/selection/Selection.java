package lib.shared.app.scripture.model.selection;

import java.util.ArrayList;
import java.util.List;

// The chosen ids, in order (for a layout, one per pane).
public class Selection
{
	private final List<String> items = new ArrayList<>();

	public List<String> getItems()
	{
		return items;
	}

	public boolean isSet()
	{
		return !items.isEmpty();
	}

	// The first chosen id, or null
	public String getName()
	{
		return items.isEmpty() ? null : items.get(0);
	}
}
