package lib.app.core.android.common;

import android.content.Context;
import android.os.Environment;

import lib.app.core.android.common.io.SourceFolder;
import lib.app.core.shared.common.media.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Where the app looks for media files: its base folder, the shared folders it can read
// (source folders), the lists of known files per media type, and the whole device.
public class FileStorage
{
	/**
	 * Each extension sits between dots, so a lookup of ".mp3." matches only a whole extension;
	 * ".mp." finds nothing.
	 */
	private static final String AUDIO_TYPES = ".mp3.m4a.aac.ogg.opus.wav.flac.wma.";
	private static final String VIDEO_TYPES = ".mp4.m4v.3gp.webm.mkv.avi.mov.";
	/**
	 * A scan reaches 3 levels below each source folder, a device search 10 levels below the root.
	 */
	private static final int SCAN_DEPTH = 3;
	private static final int SEARCH_DEPTH = 10;

	private final String baseFolder;
	private final List<String> sourceFolders;
	private final String deviceRoot;
	private final Map<MediaType, List<String>> fileLists = new EnumMap<MediaType, List<String>>(MediaType.class);
	private final Set<MediaType> scanned = Collections.synchronizedSet(EnumSet.noneOf(MediaType.class));
	/**
	 * Both sets are read and written outside the object lock, hence the synchronized wrappers.
	 */
	private final Set<String> cachedFolders = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Volatile so a cancel from another thread reaches a running walk at its next folder.
	 */
	private volatile boolean searchCancelled = false;

	// The app's storage: its own external files folder, the shared folders, the device's storage
	public FileStorage(Context context)
	{
		// The storage root is a source folder and also holds the others, so a scan can find a file
		// twice; scanFiles drops the repeats.
		this(appFolder(context), Arrays.asList(
			Environment.getExternalStorageDirectory().getPath(),
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(),
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath(),
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath()),
			Environment.getExternalStorageDirectory().getPath());
	}

	public FileStorage(String baseFolder, List<String> sourceFolders, String deviceRoot)
	{
		this.baseFolder = baseFolder;
		this.sourceFolders = sourceFolders;
		this.deviceRoot = deviceRoot;
	}

	public static String appFolder(Context context)
	{
		File folder = context.getExternalFilesDir(null);
		// The external files folder is null when shared storage is unavailable; the internal one
		// is used then.
		return ((folder != null) ? folder : context.getFilesDir()).getPath();
	}

	public String getBaseFolder()
	{
		return this.baseFolder;
	}

	// The live list of known files of this type: scanFiles and addToCache fill it.
	public synchronized List<String> getFileList(MediaType type)
	{
		List<String> list = this.fileLists.get(type);
		if (list == null)
		{
			// A synchronized list: callers that iterate it must hold its lock, as scanFiles and
			// findInList do.
			list = Collections.synchronizedList(new ArrayList<String>());
			this.fileLists.put(type, list);
		}
		return list;
	}

	public boolean hasScanned(MediaType type)
	{
		return this.scanned.contains(type);
	}

	// Lists the files of this type in the source folders and the folders below them.
	public void scanFiles(MediaType type)
	{
		List<String> found = new ArrayList<String>();
		for (SourceFolder folder : getSourceFolders())
		{
			// found is local and filled without locks; only the merge below locks the shared list.
			walk(new File(folder.getPath()), SCAN_DEPTH, null, found, type);
		}
		List<String> list = getFileList(type);
		synchronized (list)
		{
			for (String path : found)
			{
				if (!list.contains(path))
				{
					list.add(path);
				}
			}
		}
		// A cancelled walk found too little: it scans again once the cache is cleared
		if (!this.searchCancelled)
		{
			this.scanned.add(type);
		}
	}

	public String findInList(String fileName, List<String> list)
	{
		synchronized (list)
		{
			for (String path : list)
			{
				File file = new File(path);
				// The first match in list order wins, ignoring case; isFile skips entries deleted
				// since they were listed.
				if (file.getName().equalsIgnoreCase(fileName) && file.isFile())
				{
					return path;
				}
			}
		}
		return null;
	}

	// The source folders that exist and this app can read
	public List<SourceFolder> getSourceFolders()
	{
		List<SourceFolder> folders = new ArrayList<SourceFolder>();
		for (String path : this.sourceFolders)
		{
			File folder = new File(path);
			// Checked on every call, so a folder that appears later is used then.
			if (folder.isDirectory() && folder.canRead())
			{
				folders.add(new SourceFolder(path));
			}
		}
		return folders;
	}

	// Searches the whole device for the file; cancelSearch stops it.
	public String searchDevice(String fileName)
	{
		if (this.deviceRoot == null)
		{
			return null;
		}
		return walk(new File(this.deviceRoot), SEARCH_DEPTH, fileName, null, null);
	}

	public void cancelSearch()
	{
		// Stays set until clearCache, and every later scan, walk or search returns at once.
		this.searchCancelled = true;
	}

	public boolean isSearchCancelled()
	{
		return this.searchCancelled;
	}

	// Forgets the known files and cached folders, and allows searching again.
	public synchronized void clearCache()
	{
		for (List<String> list : this.fileLists.values())
		{
			list.clear();
		}
		this.scanned.clear();
		this.cachedFolders.clear();
		this.searchCancelled = false;
	}

	// Adds the files of a folder where a file was found to the list of known files.
	public void addToCache(List<String> list, String folderPath)
	{
		// Each folder is read once per cache life; Set.add is false for a repeat. A null path does
		// nothing.
		if ((folderPath == null) || !this.cachedFolders.add(folderPath))
		{
			return;
		}
		File[] files = new File(folderPath).listFiles();
		// listFiles gives null for a path that is not a readable folder.
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		synchronized (list)
		{
			for (File file : files)
			{
				// Every visible file is added, whatever its type.
				if (file.isFile() && !file.isHidden() && !list.contains(file.getPath()))
				{
					list.add(file.getPath());
				}
			}
		}
	}

	// The path of the first source folder that holds a folder of this name, or null
	public String findBookFolder(String folderName)
	{
		for (SourceFolder folder : getSourceFolders())
		{
			File bookFolder = new File(folder.getPath(), folderName);
			if (bookFolder.isDirectory())
			{
				return bookFolder.getPath();
			}
		}
		return null;
	}

	// Walks the folder: returns the first file named fileName (if given),
	// and adds the files of the type to found (if given).
	private String walk(File folder, int depth, String fileName, List<String> found, MediaType type)
	{
		File[] files = folder.listFiles();
		// Checked per folder: a cancel or interrupt ends the walk with null, as if nothing was
		// found.
		if ((files == null) || this.searchCancelled || Thread.currentThread().isInterrupted())
		{
			return null;
		}
		// Sorting by path makes the first match repeatable. A folder's files are checked before
		// any of its subfolders.
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isFile())
			{
				if ((fileName != null) && file.getName().equalsIgnoreCase(fileName))
				{
					return file.getPath();
				}
				if ((found != null) && isType(file.getName(), type))
				{
					found.add(file.getPath());
				}
			}
		}
		// Depth 0 reads only this folder's files.
		if (depth > 0)
		{
			for (File file : files)
			{
				// Hidden folders are never entered.
				if (file.isDirectory() && !file.isHidden())
				{
					String path = walk(file, depth - 1, fileName, found, type);
					if (path != null)
					{
						return path;
					}
				}
			}
		}
		return null;
	}

	private static boolean isType(String name, MediaType type)
	{
		int dot = name.lastIndexOf('.');
		// "Track.MP3" gives ".mp3.", found in the audio list. Any type but VIDEO uses the audio
		// list.
		String extension = "." + name.substring(dot + 1).toLowerCase() + ".";
		// dot > 0 rejects names with no dot (-1) and names that start with their only dot, like
		// ".mp3".
		return (dot > 0) && ((type == MediaType.VIDEO) ? VIDEO_TYPES : AUDIO_TYPES).contains(extension);
	}
}
