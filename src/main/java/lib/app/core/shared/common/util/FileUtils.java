/*
 * Small java.io.File helpers. The existence checks accept null, and copy leaves closing both
 * streams to its caller.
 */
package lib.app.core.shared.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils
{
	public static boolean fileExists(String path)
	{
		return (path != null) && new File(path).isFile();
	}

	public static boolean folderExists(String path)
	{
		return (path != null) && new File(path).isDirectory();
	}

	// The names of the folders in a folder, sorted; null if it is not a folder
	public static List<String> listFolders(String path)
	{
		File[] files = (path != null) ? new File(path).listFiles() : null;
		if (files == null)
		{
			return null;
		}
		List<String> names = new ArrayList<>();
		for (File file : files)
		{
			if (file.isDirectory())
			{
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public static String getFolder(String path)
	{
		int index = path.lastIndexOf('/');
		// "/a/b.mp3" gives "/a", "/b.mp3" gives "/", and "b.mp3", with no slash, gives "".
		return (index > 0) ? path.substring(0, index) : (index == 0 ? "/" : "");
	}

	public static boolean createFolders(String path)
	{
		File folder = new File(path);
		// True when the folder already exists or every missing level was created.
		return folder.isDirectory() || folder.mkdirs();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		// Stops at the first read that returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
	}

	public static boolean createFile(String path)
	{
		File file = new File(path);
		try
		{
			File parent = file.getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			// False when the file already exists or creation fails, and parent folders are made
			// first.
			return file.createNewFile();
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
