/*
 * A drawer menu entry whose title, link and page id are kept per language and looked up on each
 * call. Each lookup falls back to the first language given, then to the Translation's key, which
 * ConfigReader sets to "".
 */
package app.common.config.menu;

import app.common.config.Images;
import app.common.util.Translations.Translation;

// A drawer menu entry: a link (web or tel:), a Facebook page or the app's rating page.
public class MenuEntry {
    public enum Type { LINK, FACEBOOK, APP_RATING }

    private final Type type;
    private final Translation titles;
    private final Translation links;
    private final Translation pageIds;
    private final Images images;

    public MenuEntry(Type type, Translation titles, Translation links, Translation pageIds, Images images) {
        this.type = type;
        this.titles = titles;
        this.links = links;
        this.pageIds = pageIds;
        this.images = images;
    }

    public Type getType() {
        return type;
    }

    /**
     * A language with no text gets the first text given, or "" when none were given.
     */
    public String getTitle(String language) {
        return titles.getText(language);
    }

    public String getLink(String language) {
        return links.getText(language);
    }

    public String getPageId(String language) {
        return pageIds.getText(language);
    }

    /**
     * True when the config listed at least one image for the entry.
     */
    public boolean hasImage() {
        return !images.isEmpty();
    }

    public Images getImages() {
        return images;
    }
}
