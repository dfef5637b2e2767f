/*
 * The pane arrangements a project can show, each keeping its own selection.
 */
package lib.shared.app.scripture.model.layout;

public enum PaneLayout
{
	SINGLE_PANE,
	TWO_PANE,
	VERSE_BY_VERSE
}
