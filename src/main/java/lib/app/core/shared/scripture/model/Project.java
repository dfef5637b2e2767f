package lib.app.core.shared.scripture.model;

import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.shared.app.scripture.model.layout.PaneLayout;
import lib.shared.app.scripture.model.selection.Selection;

import org.renvaren.app.lib.scripture.config.SettingsStore;
import org.renvaren.app.lib.scripture.model.Position;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// The book collections, their media sources and where the reader is.
public class Project
{
	private final SettingsStore settingsStore;
	private final List<BookCollection> bookCollections;
	private final Map<PaneLayout, Selection> selections = new EnumMap<>(PaneLayout.class);
	private PaneLayout currentLayout = PaneLayout.SINGLE_PANE;
	private final Position currentPosition;

	public Project(SettingsStore settingsStore, List<BookCollection> bookCollections)
	{
		this.settingsStore = settingsStore;
		this.bookCollections = bookCollections;
		// The first chapter of the first collection's first book
		BookCollection first = bookCollections.isEmpty() ? null : bookCollections.get(0);
		this.currentPosition = ((first == null) || first.getBooks().isEmpty()) ? null :
			new Position(first.getId(), first.getBooks().get(0).getBookId(), 1);
	}

	public SettingsStore getSettingsStore()
	{
		return settingsStore;
	}

	public List<BookCollection> getBookCollections()
	{
		return bookCollections;
	}

	public BookCollection findBookCollection(String id)
	{
		for (BookCollection collection : bookCollections)
		{
			if (collection.getId().equals(id))
			{
				return collection;
			}
		}
		return null;
	}

	// The media source that a file comes from
	public MediaSource findSource(AudioFileInfo fileInfo)
	{
		return (fileInfo != null) ?
			settingsStore.getMediaSources().find(fileInfo.getSourceKey()) : null;
	}

	public Position getCurrentPosition()
	{
		return currentPosition;
	}

	public BookCollection getCurrentBookCollection()
	{
		return (currentPosition != null) ?
			findBookCollection(currentPosition.getBookCollectionId()) : null;
	}

	public Book getCurrentBook()
	{
		BookCollection collection = getCurrentBookCollection();
		return (collection != null) ? collection.getBook(currentPosition.getBookId()) : null;
	}

	// The current chapter in the second pane's collection of the current layout,
	// or null when there is no second pane or it lacks the book
	public Position getAlternatePosition()
	{
		List<String> ids = getSelection(currentLayout).getItems();
		if ((currentPosition != null) && (ids.size() > 1))
		{
			BookCollection other = findBookCollection(ids.get(1));
			if ((other != null) && (other.getBook(currentPosition.getBookId()) != null))
			{
				return new Position(other.getId(), currentPosition.getBookId(),
					currentPosition.getChapter());
			}
		}
		return null;
	}

	public PaneLayout getCurrentLayout()
	{
		return currentLayout;
	}

	public void setCurrentLayout(PaneLayout layout)
	{
		this.currentLayout = layout;
	}

	// The collections chosen for the panes of a layout
	public Selection getSelection(PaneLayout layout)
	{
		Selection selection = selections.get(layout);
		if (selection == null)
		{
			selection = new Selection();
			selections.put(layout, selection);
		}
		return selection;
	}
}
