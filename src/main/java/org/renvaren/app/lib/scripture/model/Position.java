/*
 * Immutable chapter location. It has no equals or hashCode, so two Positions with the same fields
 * are still different keys.
 */
package org.renvaren.app.lib.scripture.model;

// A chapter of a book in a book collection.
public class Position
{
	private final String bookCollectionId;
	private final String bookId;
	private final int chapter;

	public Position(String bookCollectionId, String bookId, int chapter)
	{
		this.bookCollectionId = bookCollectionId;
		this.bookId = bookId;
		this.chapter = chapter;
	}

	public String getBookCollectionId()
	{
		return bookCollectionId;
	}

	public String getBookId()
	{
		return bookId;
	}

	public int getChapter()
	{
		return chapter;
	}
}
