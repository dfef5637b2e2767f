/*
 * Runs under Robolectric against its application. It checks that ConfigReader.load turns the
 * shipped config into an AppConfig and a Project that share one app definition. It checks that a
 * chapter's audio file leads to a download media source through its source key. It also checks
 * that a trial expires at the start of the day after its last day.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.common.config.AccessMode;
import app.common.config.Trial;
import app.common.config.menu.MenuEntry;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.Project;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.model.SourceType;
import org.renvaren.app.lib.scripture.model.Position;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

    /**
     * Each test that loads reads the config afresh from the test application.
     */
    private ConfigReader load() {
        return ConfigReader.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsTheShippedFileIntoAppConfigAndProject() {
        ConfigReader reader = load();
        AppConfig config = reader.getAppConfig();
        Project project = reader.getProject();
        AppDefinition definition = config.getAppDefinition();
        // This checks identity, not equality: the project's settings store is the definition
        // object itself.
        assertSame(definition, project.getSettingsStore());

        assertEquals("Renvaren Scripture", config.getAppName());
        assertEquals("#303F9F", definition.getStylePropertyValue("ui.bar.status", "background-color"));
        assertEquals(AccessMode.ANY_DEVICE, definition.getAccessConfig().getAccessMode());
        // the shipped file leaves the algorithm out: "B"
        assertEquals("B", definition.getAccessConfig().getProperties().getProperty("access-code-algorithm"));
        MenuEntry website = definition.getMenuEntries().get(0);
        assertEquals("https://renvaren.example.org/ar", website.getLink("ar"));

        // The lookup runs from collection to book to chapter 1's audio entry, then to the media
        // source named by that file's source key.
        AudioItem chapter = project.findBookCollection("C02").getBook("JHN")
                .getAudioEntry(new Position("C02", "JHN", 1));
        MediaSource source = project.findSource(chapter.getFileInfo());
        assertEquals("web", source.getKey());
        assertEquals(SourceType.DOWNLOAD, source.getType());
        assertEquals("https://audio.renvaren.example.org/", source.getBaseUrl());
        assertEquals(3, project.getBookCollections().size());
    }

    @Test
    public void trialExpiresTheDayAfterItsLastDay() {
        Trial trial = new Trial(true, 30, true, "");
        Calendar start = new GregorianCalendar(2026, Calendar.NOVEMBER, 10, 9, 0);
        // The start's hour does not count. Late on the day thirty days after the start, the trial
        // is still open; it has expired from midnight of the next day.
        assertFalse(trial.hasExpired(start, new GregorianCalendar(2026, Calendar.DECEMBER, 10, 23, 0)));
        assertTrue(trial.hasExpired(start, new GregorianCalendar(2026, Calendar.DECEMBER, 11, 0, 0)));
    }
}
