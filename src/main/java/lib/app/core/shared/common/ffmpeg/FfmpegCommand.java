package lib.app.core.shared.common.ffmpeg;

import java.util.Locale;

// Builds ffmpeg's arguments that cut a part (start to end, in seconds) of a file.
// Without a retry the audio stream is copied; a retry re-encodes it.
public class FfmpegCommand
{
	public static class Options
	{
		private boolean retry;

		public void setRetry(boolean retry)
		{
			this.retry = retry;
		}
	}

	private final Options options = new Options();
	private String label;
	private double start = -1;
	private double end = -1;
	private String input;
	private String output;

	public Options getOptions()
	{
		return this.options;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setStart(double start)
	{
		this.start = start;
	}

	public void setEnd(double end)
	{
		this.end = end;
	}

	public void setInput(String input)
	{
		this.input = input;
	}

	public void setOutput(String output)
	{
		this.output = output;
	}

	public String build()
	{
		StringBuilder args = new StringBuilder("-y");
		if (this.start > 0)
		{
			args.append(" -ss ").append(seconds(this.start));
		}
		args.append(" -i ").append(quote(this.input));
		if (this.end > Math.max(this.start, 0))
		{
			args.append(" -t ").append(seconds(this.end - Math.max(this.start, 0)));
		}
		if (this.label != null)
		{
			args.append(" -metadata ").append(quote("title=" + this.label));
		}
		if (!this.options.retry)
		{
			args.append(" -c copy");
		}
		args.append(" ").append(quote(this.output));
		return args.toString();
	}

	private static String seconds(double value)
	{
		return String.format(Locale.US, "%.3f", value);
	}

	// Double quotes, with backslashes and quotes escaped
	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
