/*
 * A list of timings with null-safe first and last lookups and a filter by label.
 */
package lib.app.core.shared.scripture.model;

import java.util.ArrayList;

public class TimingList extends ArrayList<Timing>
{
	public Timing getFirst()
	{
		return isEmpty() ? null : get(0);
	}

	public Timing getLast()
	{
		return isEmpty() ? null : get(size() - 1);
	}

	// The timings labelled with the key
	public TimingList getRange(String key)
	{
		TimingList range = new TimingList();
		for (Timing timing : this)
		{
			// An exact label match that keeps list order, and no match gives an empty list.
			if (timing.getLabel().equals(key))
			{
				range.add(timing);
			}
		}
		return range;
	}
}
