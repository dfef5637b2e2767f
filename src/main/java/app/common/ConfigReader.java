/*
 * Parses the bundled JSON config into an AppConfig and a Project, and also loads the shared UI
 * strings into Translations.INSTANCE. load reads the asset into memory and hands the text to
 * parse, which turns JSON errors into IllegalStateException. read then walks the sections in a
 * fixed order: it builds a SettingsStore first and fills its AppDefinition fields directly. Small
 * helpers map hyphenated codes to enum names and treat missing arrays or objects as empty, so
 * optional sections can be left out while required ones throw.
 */
package app.common;

import android.content.Context;

import app.common.config.AccessConfig;
import app.common.config.AccessMode;
import app.common.config.Device;
import app.common.config.Devices;
import app.common.config.FeatureSupport;
import app.common.config.ImageInfo;
import app.common.config.Images;
import app.common.config.LayoutDirection;
import app.common.config.Trial;
import app.common.config.menu.MenuEntry;
import app.common.config.settings.Setting;
import app.common.language.InterfaceLanguage;
import app.common.util.Translations;
import app.common.util.Translations.Translation;
import com.faithcomesbyhearing.dbt.model.AudioLocation;
import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.common.media.MediaSources;
import lib.app.core.shared.common.util.FileUtils;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.BookCollection;
import lib.app.core.shared.scripture.model.Project;
import lib.app.core.shared.scripture.model.Timing;
import lib.app.core.shared.scripture.model.TimingList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.lib.common.model.AccessMethod;
import org.renvaren.app.lib.common.model.DownloadPolicy;
import org.renvaren.app.lib.common.model.SearchGroup;
import org.renvaren.app.lib.common.model.SearchItem;
import org.renvaren.app.lib.common.model.SourceType;
import org.renvaren.app.lib.common.model.UserSettings;
import org.renvaren.app.lib.common.model.formats.MediaFormat;
import org.renvaren.app.lib.common.model.formats.MediaFormats;
import org.renvaren.app.lib.scripture.config.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Builds the AppConfig and the Project from the JSON config (assets/config.json).
public class ConfigReader {
    private final AppConfig appConfig;
    private final Project project;

    private ConfigReader(AppConfig appConfig, Project project) {
        this.appConfig = appConfig;
        this.project = project;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Project getProject() {
        return project;
    }

    public static ConfigReader load(Context context) {
        // The whole asset is buffered before decoding, so a multi-byte UTF-8 character split
        // across reads still decodes intact; try-with-resources closes the stream on both paths.
        try (InputStream in = context.getAssets().open("config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(in, out);
            return parse(context, out.toString("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config.json", e);
        }
    }

    // Builds from JSON text; also hands the strings and the definition to Translations.INSTANCE
    public static ConfigReader parse(Context context, String json) {
        // Only JSONException is wrapped; an unknown enum name makes valueOf throw
        // IllegalArgumentException, which passes through unwrapped.
        try {
            return read(context, new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad config: " + e.getMessage(), e);
        }
    }

    private static ConfigReader read(Context context, JSONObject root) throws JSONException {
        // Search groups and formats are read first because the SettingsStore constructor takes
        // them.
        ArrayList<SearchGroup> groups = new ArrayList<>();
        for (JSONObject group : objects(root, "search-groups")) {
            List<SearchItem> items = new ArrayList<>();
            for (JSONObject o : objects(group, "items")) {
                items.add(new SearchItem(o.getString("label"), o.getString("value")));
            }
            groups.add(new SearchGroup(items));
        }
        MediaFormats formats = new MediaFormats();
        for (JSONObject o : objects(root, "formats")) {
            formats.add(new MediaFormat(o.getString("name")));
        }
        SettingsStore store = new SettingsStore(new UserSettings(context), groups, formats,
                DownloadPolicy.valueOf(constant(root.getString("download-policy"))));
        // The store is itself the AppDefinition, so the fields below are assigned on the same
        // object that AppConfig and Project later receive.
        AppDefinition definition = store;

        definition.styles = new HashMap<>();
        // styles is required; each selector's object becomes its own property-to-value map.
        JSONObject styles = root.getJSONObject("styles");
        for (String selector : keys(styles)) {
            Map<String, String> style = new HashMap<>();
            for (String property : keys(styles.getJSONObject(selector))) {
                style.put(property, styles.getJSONObject(selector).getString(property));
            }
            definition.styles.put(selector, style);
        }
        definition.interfaceLanguages = new ArrayList<>();
        for (JSONObject o : objects(root, "interface-languages")) {
            // A missing right-to-left reads as false and a missing font-size-percent as 100.
            definition.interfaceLanguages.add(new InterfaceLanguage(o.getString("code"),
                    o.optBoolean("right-to-left"), o.optInt("font-size-percent", 100)));
        }
        definition.layoutDirection = LayoutDirection.valueOf(constant(root.getString("layout-direction")));
        definition.features = new HashSet<>();
        JSONArray features = root.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            definition.features.add(features.getString(i));
        }
        // Absent analytics means disabled.
        definition.analyticsEnabled = root.optBoolean("analytics");
        // native-renderer with both min-api and max-api is required; getInt throws if either is
        // missing.
        JSONObject renderer = root.getJSONObject("native-renderer");
        definition.featureSupport = new FeatureSupport(new FeatureSupport.NativeRenderer(
                renderer.getInt("min-api"), renderer.getInt("max-api")));
        JSONObject access = root.getJSONObject("access");
        Devices devices = new Devices();
        for (JSONObject device : objects(access, "devices")) {
            devices.add(new Device(device.getString("id"), device.getString("user-id")));
        }
        // The access strings get their own Translations, separate from INSTANCE but following the
        // same store's interface language.
        Translations strings = new Translations();
        strings.setAppDefinition(store);
        fill(strings, access.getJSONObject("strings"));
        // Defaults: pin "" (optString), code length 8, key and algorithm null; AccessConfig
        // replaces a null algorithm with "B".
        definition.accessConfig = new AccessConfig(AccessMode.valueOf(constant(access.getString("mode"))),
                access.optString("pin"), access.optInt("code-length", 8), access.optString("key", null),
                access.optString("code-algorithm", null), access.optBoolean("permission-check"), devices, strings);
        // trial must exist as an object, but each of its fields falls back to false, 0 or an empty
        // string.
        JSONObject trial = root.getJSONObject("trial");
        definition.trial = new Trial(trial.optBoolean("enabled"), trial.optInt("days"),
                trial.optBoolean("exit-on-expiry"), trial.optString("message"));
        definition.menuEntries = new ArrayList<>();
        for (JSONObject o : objects(root, "menu")) {
            Images images = new Images();
            for (JSONObject image : objects(o, "images")) {
                images.add(new ImageInfo(image.getString("file"), image.optInt("width"), image.optInt("height")));
            }
            // Title, link and page id are per-language objects; a missing one yields a Translation
            // that returns "" in every language.
            definition.menuEntries.add(new MenuEntry(MenuEntry.Type.valueOf(constant(o.getString("type"))),
                    texts(o, "title"), texts(o, "link"), texts(o, "page-id"), images));
        }
        definition.mediaSources = readSources(root);

        // clear() runs before fill so keys from an earlier parse do not survive; the shared
        // strings are replaced only after the sections above have parsed.
        Translations.INSTANCE.clear();
        fill(Translations.INSTANCE, root.getJSONObject("strings"));
        // Binding INSTANCE to the store makes Setting titles and choice labels, which hold keys,
        // resolve in the user's interface language.
        Translations.INSTANCE.setAppDefinition(store);

        List<Setting> settings = new ArrayList<>();
        for (JSONObject o : objects(root, "settings")) {
            List<Setting.Choice> choices = new ArrayList<>();
            for (JSONObject choice : objects(o, "choices")) {
                choices.add(new Setting.Choice(choice.getString("value"), choice.getString("label")));
            }
            // Title and choice labels are translation keys, not text; a missing default becomes
            // "".
            settings.add(new Setting(o.getString("id"), Setting.Type.valueOf(constant(o.getString("type"))),
                    o.getString("title"), o.optString("default"), choices));
        }
        JSONObject app = root.getJSONObject("app");
        // file-url is optional and becomes "" when absent; AppConfig returns it from getDirectory.
        AppConfig appConfig = new AppConfig(app.getString("name"), app.getString("package"),
                app.getString("storage-folder"), app.optString("file-url"), settings, store);
        // Collections are read after mediaSources is set, because each audio item looks up its
        // source by key.
        return new ConfigReader(appConfig, new Project(store, readCollections(root, store.getMediaSources())));
    }

    private static MediaSources readSources(JSONObject root) throws JSONException {
        MediaSources sources = new MediaSources();
        for (JSONObject o : objects(root, "media-sources")) {
            // EnumSet keeps each access method once, however often the config repeats it; a
            // missing array leaves the set empty.
            Set<AccessMethod> methods = EnumSet.noneOf(AccessMethod.class);
            JSONArray array = o.optJSONArray("access-methods");
            for (int i = 0; array != null && i < array.length(); i++) {
                methods.add(AccessMethod.fromCode(array.getString(i)));
            }
            List<AudioLocation> locations = new ArrayList<>();
            for (JSONObject l : objects(o, "locations")) {
                AudioLocation location = new AudioLocation();
                location.setBaseUrl(l.getString("base-url"));
                // Priority defaults to 0 when absent.
                location.setPriority(l.optInt("priority"));
                locations.add(location);
            }
            // enabled defaults to true; base-url defaults to null, while folder defaults to "".
            sources.add(new MediaSource(o.getString("key"), SourceType.valueOf(constant(o.getString("type"))),
                    o.optString("folder"), o.optBoolean("enabled", true), methods,
                    o.optString("base-url", null), locations));
        }
        return sources;
    }

    private static List<BookCollection> readCollections(JSONObject root, MediaSources sources) throws JSONException {
        List<BookCollection> collections = new ArrayList<>();
        for (JSONObject c : objects(root, "book-collections")) {
            List<Book> books = new ArrayList<>();
            for (JSONObject b : objects(c, "books")) {
                String bookId = b.getString("id");
                List<AudioItem> items = new ArrayList<>();
                for (JSONObject a : objects(b, "audio")) {
                    TimingList timings = new TimingList();
                    for (JSONObject t : objects(a, "timings")) {
                        // A missing end is stored as -1.
                        timings.add(new Timing(t.getString("label"), t.getDouble("start"), t.optDouble("end", -1)));
                    }
                    int chapter = a.getInt("chapter");
                    // An unknown source key gives a null source and a null type, so the flag below
                    // is false.
                    MediaSource source = sources.find(a.getString("source"));
                    SourceType type = (source != null) ? source.getType() : null;
                    // The item id joins book id and chapter with a space, e.g. book "JHN" and
                    // chapter 3 give "JHN 3"; the boolean is true only for DOWNLOAD or FCBH
                    // sources.
                    items.add(new AudioItem(bookId + " " + chapter, chapter, new AudioFileInfo(a.getString("file"),
                            a.getString("source"), a.optString("local-path", null),
                            type == SourceType.DOWNLOAD || type == SourceType.FCBH), timings, a.optDouble("duration", 0)));
                }
                books.add(new Book(bookId, b.getString("abbreviation"), b.getString("name"), items));
            }
            BookCollection collection = new BookCollection(c.getString("id"), c.getString("name"), books);
            // An optional format is added to the collection's selection items.
            if (c.has("format")) {
                collection.getSelection().getItems().add(c.getString("format"));
            }
            collections.add(collection);
        }
        return collections;
    }

    // "any-device" -> "ANY_DEVICE"
    private static String constant(String code) {
        // Locale.ROOT keeps upper-casing independent of the device locale, e.g. "right-to-left"
        // becomes "RIGHT_TO_LEFT".
        return code.replace('-', '_').toUpperCase(Locale.ROOT);
    }

    /**
     * A missing name, or a value that is not an array, gives an empty list; an element that is not
     * an object makes getJSONObject throw.
     */
    private static List<JSONObject> objects(JSONObject parent, String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = parent.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * A null object gives an empty list, which lets texts and fill take a missing object.
     */
    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = (o != null) ? o.keys() : null; it != null && it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    // {"en": "...", "ar": "..."} under the name; none gives a translation without texts
    private static Translation texts(JSONObject parent, String name) throws JSONException {
        // The empty key means a Translation with no texts returns "" for any language.
        Translation translation = new Translation("");
        JSONObject texts = parent.optJSONObject(name);
        for (String language : keys(texts)) {
            translation.put(language, texts.getString(language));
        }
        return translation;
    }

    // {"key": {"en": "...", "ar": "..."}, ...}
    private static void fill(Translations translations, JSONObject strings) throws JSONException {
        // Each key's value must be an object mapping language to text, or getJSONObject throws;
        // put replaces any entry already stored under the same key.
        for (String key : keys(strings)) {
            Translation translation = new Translation(key);
            for (String language : keys(strings.getJSONObject(key))) {
                translation.put(language, strings.getJSONObject(key).getString(language));
            }
            translations.put(translation);
        }
    }
}
