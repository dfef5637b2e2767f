/*
 * Background task that tries a book's audio items in order, stops at the first one whose file is
 * found, and then cancels further storage searching through the resolver.
 */
package org.renvaren.app.android.scripture.audio;

import android.os.AsyncTask;

import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.common.util.StringUtils;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.Project;

/*

	Look up the files needed for a book.
 */

public class FileLookupTask extends AsyncTask<Void, Void, Void>
{
	private Book book = null;
	private Project project;
	private AudioFileResolver resolver;

	/**
	 * setBook, setProject and setResolver must all be called before execute, since book is used
	 * without a check. Items with an empty file name are skipped. A null source is passed on,
	 * which leaves out the source-folder step of the lookup.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		for (AudioItem track : book.getAudioItems())
		{
			String fileName = track.getFileInfo().getFilename();

			if (!StringUtils.isNotEmpty(fileName))
			{
				continue;
			}

			MediaSource source = project.findSource(track.getFileInfo());
			String path = resolver.resolveAudioFile(book, source, fileName);

			// Once we find one file, we'll stop looking.
			if (StringUtils.isNotBlank(path))
			{
				resolver.shutdown();
				break;
			}
		}

		return null;
	}

	public void setResolver(AudioFileResolver resolver)
	{
		this.resolver = resolver;
	}

	public void setBook(Book book)
	{
		this.book = book;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}
}
