package lib.app.core.android.common.io;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.app.core.shared.common.util.FileUtils;

public class PathUtils
{
	// Joins the parts with single slashes; null or empty parts are left out.
	public static String combine(String... parts)
	{
		StringBuilder path = new StringBuilder();
		for (String part : parts)
		{
			if ((part == null) || part.isEmpty())
			{
				continue;
			}
			boolean endsWithSlash = (path.length() > 0) &&
				(path.charAt(path.length() - 1) == '/');
			if (endsWithSlash && part.startsWith("/"))
			{
				part = part.substring(1);
			}
			else if ((path.length() > 0) && !endsWithSlash && !part.startsWith("/"))
			{
				path.append('/');
			}
			path.append(part);
		}
		return path.toString();
	}

	public static String append(String folderPath, String name)
	{
		return combine(folderPath, name);
	}

	// Where the app keeps a media file of its own: {files dir}/{type}/{fileName}
	public static String getMediaPath(Context context, String fileName, String type)
	{
		return combine(context.getFilesDir().getPath(), type, fileName);
	}

	// Copies an asset to destPath, making its folders. Returns true on success.
	public static boolean copyAsset(Context context, String assetPath, String destPath)
	{
		File dest = new File(destPath);
		File folder = dest.getParentFile();
		if (folder != null)
		{
			folder.mkdirs();
		}
		try (InputStream in = context.getAssets().open(assetPath);
			OutputStream out = new FileOutputStream(dest))
		{
			FileUtils.copy(in, out);
			return true;
		}
		catch (IOException e)
		{
			Log.e("PathUtils", "Unable to copy asset " + assetPath + ": " + e.getMessage());
			return false;
		}
	}
}
