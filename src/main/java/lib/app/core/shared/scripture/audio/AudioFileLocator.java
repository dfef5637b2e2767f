/*
 * Base for looking up a project's audio files. Subclasses supply the local and resolved file
 * paths, while the shared part exposes the project and its settings store and places each source's
 * files under the storage's base folder.
 */
package lib.app.core.shared.scripture.audio;

import lib.app.core.android.common.FileStorage;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.Project;

import org.renvaren.app.lib.scripture.config.SettingsStore;

import java.io.File;

// Finds the audio files of a project's books.
public abstract class AudioFileLocator
{
	private final Project project;
	private final FileStorage storage;

	public AudioFileLocator(Project project, FileStorage storage)
	{
		this.project = project;
		this.storage = storage;
	}

	public Project getProject()
	{
		return this.project;
	}

	/**
	 * Read from the project on each call, not cached here.
	 */
	public SettingsStore getConfig()
	{
		return this.project.getSettingsStore();
	}

	public abstract String getLocalAudioPath(String fileName);

	public abstract String resolveAudioFile(Book book, MediaSource source, String fileName);

	// Where the files of a source go: {base folder}/{source folder name}
	public String getDirectory(MediaSource source)
	{
		return new File(this.storage.getBaseFolder(), source.getFolderName()).getPath();
	}
}
