/*
 * Extends DownloadRequest with the book and chapter of the audio. The key and file name stay with
 * the superclass, which FileDownloadTask reads, and it sets the URL there.
 */
package org.renvaren.app.lib.scripture.download;

import lib.app.core.shared.scripture.model.Book;

import org.renvaren.app.lib.common.util.DownloadRequest;

// The audio file of one chapter of a book.
public class AudioDownloadRequest extends DownloadRequest
{
	private final Book book;
	private final int chapter;

	public AudioDownloadRequest(String key, String fileName, Book book, int chapter)
	{
		super(key, fileName);
		this.book = book;
		this.chapter = chapter;
	}

	public Book getBook()
	{
		return book;
	}

	public int getChapter()
	{
		return chapter;
	}
}
