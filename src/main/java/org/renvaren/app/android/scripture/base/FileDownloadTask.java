/*
 * Downloader task that fetches one audio file for an AudioDownloadRequest. It tries the source's
 * locations in sorted order until one serves the file, then records that location's URL on the
 * request. Each attempt writes to a ".part" file that is renamed into place only when complete.
 * When it finishes, the task posts to the main thread to close the fragment's progress dialog. It
 * calls the callback only after a successful download.
 */
package org.renvaren.app.android.scripture.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.faithcomesbyhearing.dbt.model.AudioLocation;

import lib.app.core.android.common.io.PathUtils;
import lib.app.core.shared.common.media.MediaSource;

import org.renvaren.app.android.scripture.components.DownloadCallback;
import org.renvaren.app.lib.scripture.download.AudioDownloadRequest;

import download.queue.core.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// Downloads an FCBH source's file from the first of its locations that answers, in order of
// priority, into the source's audio folder, then calls the callback on the UI thread.
public class FileDownloadTask implements Downloader.Task
{
	private final BaseScriptureFragment fragment;
	private final AudioDownloadRequest request;
	private final DownloadCallback callback;
	private final List<AudioLocation> locations;
	private final String directory;

	public FileDownloadTask(BaseScriptureFragment fragment, AudioDownloadRequest request,
			DownloadCallback callback)
	{
		this.fragment = fragment;
		this.request = request;
		this.callback = callback;
		MediaSource source = fragment.getSourceFor(request.getKey());
		// Copies the list so that sorting it never reorders the source's own locations.
		this.locations = new ArrayList<>(source.getLocations());
		fragment.sortByPriority(this.locations);
		// The target folder is resolved once, here, and reused for every attempt.
		this.directory = fragment.getAudioService().getDirectory(source);
	}

	@Override
	public String getKey()
	{
		return request.getKey();
	}

	@Override
	public void run()
	{
		boolean ready = false;
		for (AudioLocation location : locations)
		{
			String url = PathUtils.append(location.getBaseUrl(), request.getFileName());
			try
			{
				// Stops at the first location that answers 200 and whose file is renamed into
				// place. A false result or an IOException moves on to the next location.
				if (download(url))
				{
					request.setUrl(url);
					ready = true;
					break;
				}
			}
			catch (IOException e)
			{
				Log.w("Audio", "Download failed: " + url + ": " + e);
			}
			// An interrupted task returns without posting, so neither the dialog nor the callback
			// is touched.
			if (Thread.currentThread().isInterrupted())
			{
				return;
			}
		}
		if (!ready)
		{
			Log.w("Audio", "No location has " + request.getFileName());
		}
		// The anonymous Runnable needs a final copy because ready is reassigned in the loop.
		final boolean success = ready;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog closes whether or not any location worked.
				fragment.dismissProgressDialog();
				if (success)
				{
					callback.onReady(request);
				}
			}
		});
	}

	private boolean download(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Waits at most 10 s to connect and 30 s between reads. A timeout throws IOException and
		// the next location is tried.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try
		{
			// A non-200 response leaves the folder and any earlier file untouched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return false;
			}
			new File(directory).mkdirs();
			File target = new File(directory, request.getFileName());
			// For a file name "x.mp3" the bytes go to "x.mp3.part", so an incomplete download
			// never sits under the final name.
			File part = new File(directory, request.getFileName() + ".part");
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					// Checked after each read of up to 8192 bytes, so cancelling stops the copy
					// and deletes the part file.
					if (Thread.currentThread().isInterrupted())
					{
						throw new IOException("cancelled");
					}
					out.write(buffer, 0, count);
				}
			}
			catch (IOException e)
			{
				part.delete();
				throw e;
			}
			// The old file is removed first so the rename can replace it. If the rename still
			// fails, false sends run on to the next location.
			target.delete();
			return part.renameTo(target);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
