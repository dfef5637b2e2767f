// Stand-in for download.queue.core.Downloader, the download queue library the app was built
// with (not served by any registry): start(task) queues a task and runs it off the UI thread,
// one at a time; cancel(key) cancels the queued or running task with that key.
package download.queue.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public final class Downloader
{
	// A download: runs on the queue's thread; a cancelled running task is interrupted.
	public interface Task extends Runnable
	{
		String getKey();
	}

	private static final Map<String, FutureTask<Void>> tasks = new HashMap<>();
	private static final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "Downloader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Downloader()
	{
	}

	public static synchronized void start(final Task task)
	{
		FutureTask<Void> future = new FutureTask<Void>(task, null)
		{
			@Override
			protected void done()
			{
				finished(task.getKey(), this);
			}
		};
		tasks.put(task.getKey(), future);
		queue.execute(future);
	}

	public static synchronized void cancel(String key)
	{
		FutureTask<Void> future = tasks.remove(key);
		if (future != null)
		{
			future.cancel(true);
		}
	}

	private static synchronized void finished(String key, FutureTask<Void> future)
	{
		if (tasks.get(key) == future)
		{
			tasks.remove(key);
		}
	}
}
