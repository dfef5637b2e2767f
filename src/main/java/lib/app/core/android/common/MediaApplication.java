package lib.app.core.android.common;

import android.app.Application;

import lib.app.core.android.common.io.FfmpegExecutor;

// The application: it holds the one ffmpeg runner.
public class MediaApplication extends Application
{
	private FfmpegExecutor ffmpeg;

	public synchronized FfmpegExecutor getFfmpeg()
	{
		if (this.ffmpeg == null)
		{
			this.ffmpeg = new FfmpegExecutor();
		}
		return this.ffmpeg;
	}
}
