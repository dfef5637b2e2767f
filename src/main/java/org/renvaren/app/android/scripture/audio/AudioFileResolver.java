/*
 * Finds a project's audio and video files on the device and cuts audio with ffmpeg. findFile runs
 * a fixed chain of lookups, each tried only when the one before returned null: the app's base
 * folder, the storage's list of known files, the source folders with their nested folders, the
 * platform media store, and last a search of the whole device. A found file's folder is added to
 * the storage cache. The known-list, nested-folder and device steps run only while the
 * "audio-search-all" feature is on and the storage search is not cancelled. searchFolders can turn
 * the source-folder step off, and lookupBookFile turns it back on.
 */
package org.renvaren.app.android.scripture.audio;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import org.renvaren.app.android.scripture.components.LookupProgressListener;

import lib.app.core.android.common.FileStorage;
import lib.app.core.android.common.MediaApplication;
import lib.app.core.android.common.Permissions;
import lib.app.core.android.common.io.FfmpegExecutor;
import lib.app.core.android.common.io.PathUtils;
import lib.app.core.android.common.io.SourceFolder;
import lib.app.core.shared.common.ffmpeg.FfmpegCommand;
import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.common.media.MediaType;
import lib.app.core.shared.common.util.FileUtils;
import lib.app.core.shared.common.util.StringUtils;
import lib.app.core.shared.common.video.VideoInfo;
import lib.app.core.shared.scripture.audio.AudioFileLocator;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.AudioSegment;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.Project;
import lib.app.core.shared.scripture.model.Timing;
import lib.app.core.shared.scripture.model.TimingList;

import java.util.List;

public class AudioFileResolver extends AudioFileLocator
{
	/**
	 * Also passed to the base class; supplies the base folder, source folders, file lists, the
	 * folder cache and the cancellable device search.
	 */
	private final FileStorage storage;
	private final Context context;
	// Controls whether the source folders are searched for files.
	// It is turned off when none of them has a folder for the book.
	private boolean folderSearchAllowed = true;

	public AudioFileResolver(Context context, Project project,
		FileStorage storage)
	{
		super(project, storage);

		this.context = context;
		this.storage = storage;
	}

	/**
	 * Clears the storage cache that findFile adds a folder to on each successful lookup.
	 */
	public void resetCache()
	{
		this.storage.clearCache();
	}

	public void setFolderSearchAllowed(boolean allowed)
	{
		this.folderSearchAllowed = allowed;
	}

	/**
	 * Checked before each costly step, so a cancel made through shutdown during a lookup skips the
	 * steps that remain.
	 */
	private boolean isSearchAllEnabled()
	{
		return getConfig().hasFeature("audio-search-all") &&
			!this.storage.isSearchCancelled();
	}

	/**
	 * Depth-first search below folderPath that returns the first existing full path, or null. At
	 * each level it first tries subfolders whose names contain the book's id, abbreviation or
	 * name, then every subfolder, then recurses into each subfolder in list order. A file one
	 * level down is therefore found before any deeper one. Returns null when the folder cannot be
	 * listed.
	 */
	private String searchNestedFolders(Book book,
		String fileName, String folderPath)
	{
		String path = null;

		List<String> folderNames = FileUtils.listFolders(folderPath);
		if (folderNames == null)
		{
			return null;
		}

		// Check first the folders whose names mention the book
		if (book != null)
		{
			for (String name : folderNames)
			{
				if (name.contains(book.getBookId()) ||
					name.contains(book.getAbbreviation()) ||
					 name.contains(book.getName()))
				{
					path = PathUtils.combine(folderPath, name, fileName);
					if (!FileUtils.fileExists(path))
					{
						path = null;
					}
					if (path != null)
					{
						break;
					}
				}
			}
		}

		// Check each folder for the file
		if (path == null)
		{
			for (String name : folderNames)
			{
				path = PathUtils.combine(folderPath, name, fileName);
				if (!FileUtils.fileExists(path))
				{
					path = null;
				}
				if (path != null)
				{
					break;
				}
			}
		}

		// Recurse into each folder
		if (path == null)
		{
			for (String name : folderNames)
			{
				// Each recursive call applies the book-name preference again, and when the file is
				// absent the whole tree is walked.
				String newFolderPath = PathUtils.append(folderPath, name);
				path = searchNestedFolders(book, fileName, newFolderPath);
				if (path != null)
				{
					break;
				}
			}
		}

		return path;
	}

	/**
	 * Returns {base}/{source folder}/{fileName} if it exists, else {base}/{fileName} if that
	 * exists, else null. With a null source the first form is not built.
	 */
	private String findInBaseFolder(MediaSource source,
		String fileName)
	{
		String path = null;

		if (source != null)
		{
			// Check for {prefix}/{source folder}/{fileName}
			path = PathUtils.combine(this.storage.getBaseFolder(),
				source.getFolderName(), fileName);
		}
		if (!FileUtils.fileExists(path))
		{
			// Check for {prefix}/{fileName}
			path = PathUtils.append(this.storage.getBaseFolder(), fileName);
		}
		if (FileUtils.fileExists(path))
		{
			return path;
		}

		return null;
	}

	/**
	 * Returns the matching item's content URI as a string, built from the audio or video
	 * collection URI plus the row id, rather than a file path. Returns null when nothing matches,
	 * or below Android 10 when read permission has not been granted.
	 */
	private String searchMediaStore(MediaType mediaType,
		String fileName)
	{
		String path = null;

		if (hasStoragePermission())
		{
			Log.i("Audio", "Looking for file in media store");

			String[] projection = {MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DISPLAY_NAME};
			String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
			String selectionArgs[] = {fileName};
			String sortOrder = MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
			Uri contentUri;

			if (mediaType == MediaType.VIDEO)
			{
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			else
			{
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}

			String name;

			// The query may return null. The finally block closes the cursor whether or not a
			// match is found.
			Cursor cursor = getAppContext().getContentResolver().query(
				contentUri,
				projection,
                selection,
                selectionArgs,
                sortOrder);

			try
			{
				if (cursor != null)
				{
					int idColumn = cursor.
						getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
					int nameColumn = cursor.
						getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

					while (cursor.moveToNext())
					{
						long fileId = cursor.getLong(idColumn);
						name = cursor.getString(nameColumn);

						// The first row whose display name matches without regard to case wins.
						if (fileName.equalsIgnoreCase(name))
						{
							Uri uri = ContentUris.withAppendedId(contentUri,
								fileId);
							path = uri.toString();
							Log.i("Audio", "Found in media store: " + name +
								", " + uri.toString());
							break;
						}
					}
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}

			if (path == null)
			{
				Log.i("Audio", "File not found in media store");
			}
		}
		else
		{
			Log.i("Audio", "Not looking in media store: read permission not granted yet");
		}

		return path;
	}

	private boolean hasStoragePermission()
	{
		// On Android 10 and later this returns true without a check, so the media store is queried
		// whenever that step is reached.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
			(Permissions.isGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE));
	}

	private MediaApplication getAppContext()
	{
		// Casts the application object to MediaApplication, which throws ClassCastException for
		// any other application class.
		return (MediaApplication)this.context.getApplicationContext();
	}

	private Context getContext()
	{
		return this.context;
	}

	private List<String> listFilesFor(MediaType mediaType)
	{
		return this.storage.getFileList(mediaType);
	}

	private String searchFolders(Book book,
		MediaSource source, String fileName)
	{
		// Checks folders the user has access to
		// for a matching audio file.
		// Returns the matching file.

		String path = null;
		String folderPath;
		List<SourceFolder> sourceFolders;
		boolean found = false;

		// For each source folder it checks {source folder}/{source's folder name}, first for the
		// file directly and then, with search-all on, in nested folders. The first hit ends the
		// loop.
		sourceFolders = this.storage.getSourceFolders();

		if (sourceFolders != null)
		{
			for (SourceFolder sourceFolder : sourceFolders)
			{
				// source must be non-null here; findFile calls this method only when source is
				// set.
				folderPath = PathUtils.append(sourceFolder.getPath(), source.getFolderName());
				if (FileUtils.folderExists(folderPath))
				{
					Log.i("Audio", "Looking in folder: " + folderPath);
					found = true;

					// First check for fileName in the folder
					path = PathUtils.append(folderPath, fileName);
					if (!FileUtils.fileExists(path))
					{
						path = null;
					}

					// If not found, recursively search folders in this folder
					// looking for fileName
					if (path == null)
					{
						if (isSearchAllEnabled())
						{
							path = searchNestedFolders(book, fileName, folderPath);
						}
					}
				}
				else
				{
					Log.i("Audio", "Folder not found: " + folderPath);
				}
				if (path != null)
				{
					break;
				}
			}
		}

		if (!found)
		{
			// Later findFile calls skip this step until lookupBookFile or
			// setFolderSearchAllowed(true) sets the flag again.
			this.folderSearchAllowed = false;
		}

		return path;
	}

	@Override
	public String getLocalAudioPath(String fileName)
	{
		return PathUtils.getMediaPath(this.context, fileName, "audio");
	}

	@Override
	public String resolveAudioFile(Book book,
		MediaSource source, String fileName)
	{
		// Passes no progress listener, so the device-search step reports nothing.
		return findAudioFile(book, source, fileName, null);
	}

	public void createNoMediaFile(String folderPath)
	{
		// A .nomedia marker makes Android media scanning skip the folder. An existing marker is
		// left alone.
		String path = PathUtils.append(folderPath, ".nomedia");

		if (!FileUtils.fileExists(path))
		{
			FileUtils.createFile(path);
		}
	}

	public String findAudioFile(Book book,
		MediaSource source, String fileName, LookupProgressListener progressListener)
	{
		return findFile(MediaType.AUDIO, book, source, fileName, progressListener);
	}

	private String findFile(MediaType mediaType, Book book,
		MediaSource source, String fileName, LookupProgressListener progressListener)
	{
		// Stays null, and nothing is searched, for a null or empty fileName.
		String path = null;

		if (StringUtils.isNotEmpty(fileName))
		{
			List<String> filesList = listFilesFor(mediaType);

			Log.i("Audio", "Looking for file: " +fileName);

			// First check for this file in the {prefixes}/{book}/... folders
			path = findInBaseFolder(source, fileName);
			if (path == null)
			{
				// Look in the list of known files
				if (isSearchAllEnabled())
				{
					// Scans the device for this media type only when the storage reports no
					// earlier scan and the known list is empty.
					if (!this.storage.hasScanned(mediaType) &&
						filesList.isEmpty())
					{
						this.storage.scanFiles(mediaType);
					}
					path = this.storage.findInList(fileName, filesList);
				}
			}
			if (path == null)
			{
				// Next look in the folders this app has access to
				if ((source != null) && this.folderSearchAllowed)
				{
					// Search the first-level folders of every folder this app has access to.
					path = searchFolders(book, source, fileName);
				}
			}

			// Now, look in the Audio or Video media store
			if (path == null)
			{
				path = searchMediaStore(mediaType, fileName);
			}

			// Now, search the device
			if (path == null)
			{
				if (isSearchAllEnabled())
				{
					if (progressListener != null)
					{
						// Fired just before the device search starts, so the caller can show that
						// a lookup is in progress.
						progressListener.onProgress();
					}
					path = this.storage.searchDevice(fileName);
				}
			}

			if (path != null)
			{
				Log.i("Audio", "File found: " + path);
			}
			else
			{
				Log.i("Audio", "File not found: " + fileName);
			}

			// Add the file's folder to the cache
			if (path != null)
			{
				// Hands the folder of the found file to the storage cache, together with the list
				// obtained at the start.
				String folderPath = FileUtils.getFolder(path);
				this.storage.addToCache(filesList, folderPath);
			}
		}

		return path;
	}

	public void resolveAllFiles(Book book)
	{
		// Items that are null or have no audio are skipped.
		for (AudioItem audioItem : book.getAudioItems())
		{
			if ((audioItem != null) && audioItem.hasAudio())
			{
				resolveIfMissing(book, audioItem.getFileInfo());
			}
		}
	}

	private void resolveIfMissing(Book book, AudioFileInfo fileInfo)
	{
		// Resolved items are skipped. An item whose source is missing or disabled, or whose file
		// is not found, stays unresolved and is tried again on the next call.
		if (!fileInfo.isResolved())
		{
			MediaSource source = getProject().findSource(fileInfo);
			if ((source != null) && source.isEnabled())
			{
				String path = resolveAudioFile(book, source,
					fileInfo.getFilename());
				if (StringUtils.isNotEmpty(path))
				{
					fileInfo.setResolved(true);
					fileInfo.setPath(path);
				}
			}
		}
	}

	public String lookupBookFile(MediaSource source)
	{
		String path = this.storage.findBookFolder(
			source.getFolderName());
		// Turns folder search back on even after searchFolders turned it off.
		this.folderSearchAllowed = true;

		return path;
	}

	public String findVideoFile(VideoInfo videoInfo,
		LookupProgressListener progressListener)
	{
		// External videos return their stored path with no lookup and no check that it exists.
		// Otherwise the source is looked up by id in the config, and the search runs with no book,
		// so searchNestedFolders skips its book-name pass. Returns null for null info, a missing
		// or disabled source, or a file not found.
		if (videoInfo != null)
		{
			if (videoInfo.isExternal())
			{
				return videoInfo.getExternalPath();
			}

			MediaSource source = getConfig().getMediaSources().
				find(videoInfo.getSourceId());
			if ((source != null) && source.isEnabled())
			{
				String path = findFile(MediaType.VIDEO, null, source,
					videoInfo.getFilename(), progressListener);
				if (StringUtils.isNotEmpty(path))
				{
					videoInfo.setResolved(true);
					videoInfo.setPath(path);
					return path;
				}
			}
		}

		return null;
	}

	public void shutdown()
	{
		// Requests cancellation of the storage search. isSearchAllEnabled consults the storage's
		// cancelled state before each costly step.
		this.storage.cancelSearch();
	}

	/**
	 * Builds a command limited to the timings named by range, or covering the whole file when
	 * there are no timings or the range does not resolve. range holds one key or two keys joined
	 * by '-'. For "3-5" the start is the first timing of range 3 and the end is the last timing of
	 * range 5. For "4" both come from range 4. Any other number of keys, or a key with no timings,
	 * leaves start and end unset.
	 */
	private FfmpegCommand buildFfmpegCommand(AudioItem audioItem, String range, boolean retry)
	{
		// A range is used when we should extract only part of a file
		FfmpegCommand command = new FfmpegCommand();

		TimingList segments = audioItem.getTimings();
		if ((segments == null) || (segments.isEmpty()))
		{
			command.getOptions().setRetry(retry);
			return command;
		}

		Timing segment;
		TimingList startSegment;
		TimingList endSegment;
		String lookupName;

		segment = segments.getLast();

		// An open last timing is closed at the item's duration so that an end key naming it gives
		// a real end time. This changes the item's timing list in place.
		if (!segment.hasEnd())
		{
			segment.setEnd(audioItem.getDuration());
		}

		startSegment = null;
		endSegment = null;
		List<String> keys = StringUtils.split(range, '-');
		if (keys.size() == 1)
		{
			// A single key gives both the start and the end
			lookupName = keys.get(0).trim();
			startSegment = segments.getRange(lookupName);
			endSegment = startSegment;
		}
		else if (keys.size() == 2)
		{
			// Separate start and end keys
			String key1 = keys.get(0).trim();
			String key2 = keys.get(1).trim();
			startSegment = segments.getRange(key1);
			endSegment = segments.getRange(key2);
		}

		if ((startSegment != null) && (endSegment != null) &&
			!startSegment.isEmpty() && !endSegment.isEmpty())
		{
			command.setLabel(audioItem.getReference() +
				":" + range);
			command.setStart(startSegment.getFirst().getStart());
			command.setEnd(endSegment.getLast().getEnd());
		}

		command.getOptions().setRetry(retry);

		return command;
	}

	public void runFfmpegConversion(AudioSegment info,
		AudioItem audioItem, String inputFilePath, String destFilePath,
		FfmpegExecutor.CancelableCallback callback, boolean retry)
	{
		// Creates the destination folder before handing the built command line to the app's ffmpeg
		// executor, so the output can be written. The result is delivered through callback.
		FfmpegCommand command = buildFfmpegCommand(audioItem, info.getRange(), retry);

		command.setInput(inputFilePath);
		command.setOutput(destFilePath);

		String folderPath = FileUtils.getFolder(destFilePath);
		FileUtils.createFolders(folderPath);

		String commandStr = command.build();

		Log.i("FFmpeg", "ffmpeg " + commandStr);

		getFfmpegExecutor().execute(getAppContext(), commandStr, callback);
	}

	private FfmpegExecutor getFfmpegExecutor()
	{
		return getAppContext().getFfmpeg();
	}
}
