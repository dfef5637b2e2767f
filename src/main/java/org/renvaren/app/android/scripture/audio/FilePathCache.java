/*
 * Maps a collection, book and chapter key to a file path. The map is read from a private app file
 * on the first get or put and written back whole by saveCache. A key joins the collection id, the
 * book id and chapterNum.format(2) with dots. Each line of the file holds the key, a tab and the
 * path. Nothing reaches the file until saveCache is called.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;

import lib.app.core.shared.common.util.FileUtils;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.BookCollection;
import lib.app.core.shared.scripture.model.ChapterNumber;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Keeps file paths by collection, book and chapter in a tab-separated file.
public class FilePathCache
{
	private Context context;
	private Map<String, String> cache = null;

	public FilePathCache(Context context)
	{
		this.context = context;
	}

	private String buildKey(BookCollection collection, Book book, ChapterNumber chapterNum)
	{
		return collection.getId() + "." + book.getBookId() + "." +
			chapterNum.format(2);
	}

	private String getCachePath()
	{
		// Points to the same file that saveCache writes through openFileOutput, which stores under
		// getFilesDir().
		return this.context.getFilesDir().getPath() + "/fcbh";
	}

	private void ensureLoaded()
	{
		if (this.cache == null)
		{
			loadCache();
		}
	}

	private void loadCache()
	{
		String path = getCachePath();

		// The map is created before reading, so a missing or unreadable file gives an empty cache
		// that is not read again.
		this.cache = new HashMap<String, String>();
		if (FileUtils.fileExists(path))
		{
			// Open file
			try (InputStream inputStream = new FileInputStream(path))
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				// The first group is greedy, so a line is split at its last tab. Lines with no tab
				// are skipped.
				Pattern pattern = Pattern.compile("(.*)\t(.*)");
				Matcher matcher;
				while ((line = reader.readLine()) != null)
				{
					matcher = pattern.matcher(line);
					if (matcher.find())
					{
						this.cache.put(matcher.group(1), matcher.group(2));
					}
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	public String getCachedPath(BookCollection collection, Book book, ChapterNumber chapterNum)
	{
		this.ensureLoaded();
		String key = buildKey(collection, book, chapterNum);
		return this.cache.get(key);
	}

	public void cachePath(BookCollection collection, Book book, ChapterNumber chapterNum, String path)
	{
		this.ensureLoaded();
		String key = buildKey(collection, book, chapterNum);
		this.cache.put(key, path);
	}

	public void saveCache()
	{
		// Does nothing if the cache was never loaded, leaving the file unchanged.
		if (this.cache != null)
		{
			// MODE_PRIVATE replaces the file, so the whole map is rewritten. Write errors are
			// ignored.
			try (FileOutputStream outputStream = context.openFileOutput("fcbh", Context.MODE_PRIVATE))
			{
				String line;
				for (Map.Entry<String, String> entry : this.cache.entrySet())
				{
					line = entry.getKey() + "\t" + entry.getValue() + "\n";
					outputStream.write(line.getBytes());
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
