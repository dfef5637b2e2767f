/*
 * A book's id, abbreviation, name and its chapters' audio entries, with a lookup of one chapter's
 * entry from a reading position.
 */
package lib.app.core.shared.scripture.model;

import org.renvaren.app.lib.scripture.model.Position;

import java.util.List;

public class Book
{
	private final String bookId;
	private final String abbreviation;
	private final String name;
	private final List<AudioItem> audioItems;

	public Book(String bookId, String abbreviation, String name, List<AudioItem> audioItems)
	{
		this.bookId = bookId;
		this.abbreviation = abbreviation;
		this.name = name;
		this.audioItems = audioItems;
	}

	public String getBookId()
	{
		return bookId;
	}

	public String getAbbreviation()
	{
		return abbreviation;
	}

	public String getName()
	{
		return name;
	}

	// The audio of each chapter
	public List<AudioItem> getAudioItems()
	{
		return audioItems;
	}

	// The audio of the position's chapter, or null
	public AudioItem getAudioEntry(Position position)
	{
		if (position != null)
		{
			// A linear scan that matches only the chapter number, not the position's collection or
			// book, and the first match wins when chapters repeat.
			for (AudioItem item : audioItems)
			{
				if (item.getChapter() == position.getChapter())
				{
					return item;
				}
			}
		}
		return null;
	}
}
