/*
 * Starts ffmpeg as a child process on a background thread created by execute, then posts success
 * or failure to the main looper. run polls the callback for cancellation every 100 ms while a
 * second thread drains the merged output into a shared buffer, guarded by its own lock, that keeps
 * only the tail for the failure message.
 */
package lib.app.core.android.common.io;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Runs Debian's ffmpeg off the UI thread and reports to the callback on the UI thread.
public class FfmpegExecutor
{
	public static final String FFMPEG = "/usr/bin/ffmpeg";

	/**
	 * onSuccess and onFailure are posted to the main thread, while isCancelled is called on the
	 * ffmpeg worker thread.
	 */
	public interface CancelableCallback
	{
		void onSuccess();

		void onFailure(String message);

		// Polled while ffmpeg runs: true stops it (then onFailure is called).
		boolean isCancelled();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// args: ffmpeg's arguments in one string; double quotes group a part
	// (a path with spaces), and a backslash escapes the next character.
	public void execute(Context context, String args, CancelableCallback callback)
	{
		final List<String> command = new ArrayList<String>();
		command.add(FFMPEG);
		// -nostdin, together with stdin read from /dev/null, keeps ffmpeg from waiting on input.
		command.add("-nostdin");
		command.add("-hide_banner");
		command.addAll(splitArguments(args));

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				FfmpegExecutor.this.run(command, callback);
			}
		}, "ffmpeg");
		// Daemon, so it does not hold the process open.
		thread.setDaemon(true);
		thread.start();
	}

	private void run(List<String> command, CancelableCallback callback)
	{
		String error = null;
		try
		{
			ProcessBuilder builder = new ProcessBuilder(command);
			// Merged so that one reader also captures ffmpeg's stderr messages.
			builder.redirectErrorStream(true);
			builder.redirectInput(new File("/dev/null"));
			Process process = builder.start();
			StringBuilder output = new StringBuilder();
			// Drained separately so a full pipe cannot stall ffmpeg during polling.
			Thread reader = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					readAll(process.getInputStream(), output);
				}
			});
			reader.start();
			while (!process.waitFor(100, TimeUnit.MILLISECONDS))
			{
				if (callback.isCancelled())
				{
					process.destroy();
					error = "Cancelled";
					break;
				}
			}
			// The wait is bounded, and the reader may still be running, hence the lock below.
			reader.join(1000);
			// A cancel has already set error, so exitValue is read only after a normal exit.
			if ((error == null) && (process.exitValue() != 0))
			{
				synchronized (output)
				{
					error = "ffmpeg exited with " + process.exitValue() + ": " + output;
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			error = "Unable to run ffmpeg: " + e.getMessage();
		}

		final String message = error;
		if (message != null)
		{
			Log.e("FFmpeg", message);
		}
		this.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (message == null)
				{
					callback.onSuccess();
				}
				else
				{
					callback.onFailure(message);
				}
			}
		});
	}

	// Keeps the last part of ffmpeg's output for the error message.
	private static void readAll(InputStream in, StringBuilder output)
	{
		byte[] buffer = new byte[4096];
		int count;
		try
		{
			while ((count = in.read(buffer)) > 0)
			{
				synchronized (output)
				{
					output.append(new String(buffer, 0, count));
					// With 2000 characters held, a 4096-character read gives 6096, so the first
					// 4096 are deleted.
					if (output.length() > 2000)
					{
						output.delete(0, output.length() - 2000);
					}
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * For example, a "b c" d\ e gives a, b c and d e, and a bare "" gives one empty argument.
	 */
	static List<String> splitArguments(String args)
	{
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		boolean inPart = false;
		for (int i = 0; i < args.length(); i++)
		{
			char c = args.charAt(i);
			if ((c == '\\') && (i + 1 < args.length()))
			{
				part.append(args.charAt(++i));
				inPart = true;
			}
			else if (c == '"')
			{
				quoted = !quoted;
				inPart = true;
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (inPart)
				{
					parts.add(part.toString());
					part.setLength(0);
					inPart = false;
				}
			}
			else
			{
				part.append(c);
				inPart = true;
			}
		}
		if (inPart)
		{
			parts.add(part.toString());
		}
		return parts;
	}
}
