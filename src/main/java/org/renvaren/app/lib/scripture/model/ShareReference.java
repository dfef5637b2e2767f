/*
 * Immutable share target whose four parts may be null. Chapter has no has-method; callers test
 * getChapter against null.
 */
package org.renvaren.app.lib.scripture.model;

// What is shared: a collection, book, chapter and verse, each optional.
public class ShareReference
{
	private final String bookCollection;
	private final String bookId;
	private final String chapter;
	private final String verse;

	public ShareReference(String bookCollection, String bookId, String chapter, String verse)
	{
		this.bookCollection = bookCollection;
		this.bookId = bookId;
		this.chapter = chapter;
		this.verse = verse;
	}

	public String getBookCollection()
	{
		return bookCollection;
	}

	public String getBookId()
	{
		return bookId;
	}

	public String getChapter()
	{
		return chapter;
	}

	public String getVerse()
	{
		return verse;
	}

	public boolean hasBookCollection()
	{
		return bookCollection != null;
	}

	public boolean hasBook()
	{
		return bookId != null;
	}

	public boolean hasVerse()
	{
		return verse != null;
	}

	// e.g. "C01.JHN.3.16"
	public String getRef()
	{
		// Joins the non-null parts with "." and skips the nulls. With only book "JHN" and chapter
		// "3", the result is "JHN.3". With all four parts null, it is an empty string.
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] {bookCollection, bookId, chapter, verse})
		{
			if (part != null)
			{
				sb.append(sb.length() > 0 ? "." : "").append(part);
			}
		}
		return sb.toString();
	}
}
