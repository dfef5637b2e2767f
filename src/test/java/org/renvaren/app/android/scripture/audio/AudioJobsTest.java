/*
 * Tests the scripture audio code against files made in a temporary folder: where AudioFileResolver
 * looks for audio and video files, resolving all of a book's files, the background lookup task,
 * cutting timed ranges with ffmpeg, the path cache and the playback controller. Each resolver is
 * built from the shipped config.json with its features, media sources and book collections
 * replaced by CONFIG, and works on a FileStorage whose base, source and device folders lie under
 * the temporary folder. The conversion test runs the ffmpeg and ffprobe programs, so both must be
 * on the PATH.
 */
package org.renvaren.app.android.scripture.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import app.common.ConfigReader;
import lib.app.core.android.common.FileStorage;
import lib.app.core.android.common.io.FfmpegExecutor;
import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.common.media.MediaType;
import lib.app.core.shared.common.video.VideoInfo;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.AudioSegment;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.BookCollection;
import lib.app.core.shared.scripture.model.ChapterNumber;
import lib.app.core.shared.scripture.model.Project;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    // replaces these parts of the shipped config; GEN 1 (timed), 2 (from a disabled source), 3 (untimed)
    private static final String CONFIG = "{'features':[%s],'media-sources':[{'key':'s1','type':'folder','folder':'Audio'},"
            + "{'key':'off','type':'folder','folder':'Off','enabled':false},{'key':'m','type':'folder','folder':'Missing'}],"
            + "'book-collections':[{'id':'C1','name':'C','books':[{'id':'GEN','abbreviation':'Gn','name':'Genesis','audio':["
            + "{'chapter':1,'file':'GEN_01.mp3','source':'s1','duration':3,'timings':[{'label':'1','start':0,'end':1},"
            + "{'label':'2','start':1,'end':2},{'label':'3','start':2}]},"
            + "{'chapter':2,'file':'GEN_02.mp3','source':'off'},{'chapter':3,'file':'GEN_03.mp3','source':'s1'}]}]}]}";

    /**
     * A fresh folder for each test, deleted afterwards, so files touched in one test are not seen
     * in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private FileStorage storage;

    /**
     * A new FileStorage for each test over base, one source folder src, and device; none of them
     * exists until touch creates files in it.
     */
    @Before
    public void setUp() {
        storage = new FileStorage(path("base"), Arrays.asList(path("src")), path("device"));
    }

    /**
     * Gives a path under the temporary folder without creating anything.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Creates an empty file and its parent folders and returns its path; the lookups need only the
     * file to exist.
     */
    private String touch(String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    /**
     * Builds a resolver from the shipped config with three sections replaced; features is spliced
     * into the features array, so an empty string gives none and 'audio-search-all' turns that
     * search on. JSONObject accepts the single-quoted strings in CONFIG.
     */
    private AudioFileResolver resolver(String features) throws Exception {
        JSONObject config = new JSONObject(new String(context.getAssets().open("config.json").readAllBytes(), "UTF-8"));
        JSONObject parts = new JSONObject(String.format(CONFIG, features));
        for (String key : new String[] {"features", "media-sources", "book-collections"}) {
            config.put(key, parts.get(key));
        }
        Project project = ConfigReader.parse(context, config.toString()).getProject();
        return new AudioFileResolver(context, project, storage);
    }

    private static Book genesis(AudioFileResolver resolver) {
        return resolver.getProject().findBookCollection("C1").getBook("GEN");
    }

    /**
     * Walks the lookup places in order, showing where a plain resolver stops and where
     * audio-search-all goes further.
     */
    @Test
    public void findFileLooksInItsOrderAndCachesTheFolder() throws Exception {
        AudioFileResolver all = resolver("'audio-search-all'");
        AudioFileResolver plain = resolver("");
        MediaSource audio = all.getConfig().getMediaSources().find("s1");
        MediaSource missing = all.getConfig().getMediaSources().find("m");
        String inFolder = touch("src/Audio/C.mp3");
        // An empty name finds nothing, even though a file already exists in the source folder.
        assertNull(find(all, audio, ""));

        // the base folder: {base}/{source folder}/{file}, then {base}/{file}
        String inSourceFolder = touch("base/Audio/A.mp3");
        String inBase = touch("base/A.mp3");
        assertEquals(inSourceFolder, find(plain, audio, "A.mp3"));
        // With the source-folder copy deleted, the base folder itself is tried next.
        new File(inSourceFolder).delete();
        assertEquals(inBase, find(plain, audio, "A.mp3"));

        // the list of known files, with audio-search-all only
        String known = touch("other/B.mp3");
        // The file list is changed in place, so adding a path here makes it known to both
        // resolvers.
        storage.getFileList(MediaType.AUDIO).add(known);
        assertNull(find(plain, audio, "B.mp3"));
        assertEquals(known, find(all, audio, "B.mp3"));

        // the source folders; their nested folders with audio-search-all only
        assertEquals(inFolder, find(plain, audio, "C.mp3"));
        String nested = touch("src/Audio/Genesis/D.mp3");
        assertNull(find(plain, audio, "D.mp3"));
        assertEquals(nested, find(all, audio, "D.mp3"));

        // no source folder holds the book's folder: folder search is off until lookupBookFile
        assertNull(find(plain, missing, "E.mp3"));
        String late = touch("src/Missing/E.mp3");
        assertNull(find(plain, missing, "E.mp3"));
        // lookupBookFile returns the folder that now exists, after which the same name is found.
        assertEquals(path("src/Missing"), plain.lookupBookFile(missing));
        assertEquals(late, find(plain, missing, "E.mp3"));

        // the device, with audio-search-all only; the listener hears of it
        String deep = touch("device/x/y/F.mp3");
        String sibling = touch("device/x/y/G.mp3");
        int[] progress = {0};
        assertNull(plain.findAudioFile(genesis(all), audio, "F.mp3", () -> progress[0]++));
        // Only the search-all resolver searches the device; progress ends at 1, so the plain call
        // above never ran the listener.
        assertEquals(deep, all.findAudioFile(genesis(all), audio, "F.mp3", () -> progress[0]++));
        assertEquals(1, progress[0]);
        // the found file's folder is cached
        assertTrue(storage.getFileList(MediaType.AUDIO).contains(sibling));
        // A name present nowhere still returns null, even after a device search.
        assertNull(find(all, audio, "H.mp3"));
    }

    /**
     * Looks up a file for Genesis with no progress listener.
     */
    private static String find(AudioFileResolver resolver, MediaSource source, String name) {
        return resolver.findAudioFile(genesis(resolver), source, name, null);
    }

    /**
     * GEN 1's file is in the base source folder and resolves to that path; GEN 2's file exists
     * under its source's folder, but that source is disabled, so it stays unresolved with no path.
     */
    @Test
    public void resolveAllFilesMarksTheFilesOfEnabledSources() throws Exception {
        AudioFileResolver resolver = resolver("");
        String first = touch("base/Audio/GEN_01.mp3");
        touch("base/Off/GEN_02.mp3");
        Book gen = genesis(resolver);
        resolver.resolveAllFiles(gen);
        AudioFileInfo one = gen.getAudioItems().get(0).getFileInfo();
        AudioFileInfo two = gen.getAudioItems().get(1).getFileInfo();
        assertTrue(one.isResolved());
        assertEquals(first, one.getPath());
        assertFalse(two.isResolved());
        assertNull(two.getPath());
    }

    /**
     * A video with an external URL returns that URL unchanged; one without is looked up like audio
     * in its source's folder, and its VideoInfo is marked resolved with the path.
     */
    @Test
    public void findVideoFileGivesTheExternalPathOrTheSourcesFile() throws Exception {
        AudioFileResolver resolver = resolver("");
        assertEquals("https://example.org/v.mp4",
                resolver.findVideoFile(new VideoInfo("s1", "v.mp4", "https://example.org/v.mp4"), null));
        String file = touch("base/Audio/V.mp4");
        VideoInfo video = new VideoInfo("s1", "V.mp4", null);
        assertEquals(file, resolver.findVideoFile(video, null));
        assertTrue(video.isResolved());
        assertEquals(file, video.getPath());
    }

    /**
     * GEN 1 has no file and GEN 2 is in the base folder, so the task asks for GEN_01 then GEN_02
     * and never GEN_03, and leaves the storage's search cancelled.
     */
    @Test
    public void fileLookupTaskStopsAtTheFirstFileFound() throws Exception {
        touch("base/GEN_02.mp3");
        touch("base/Audio/GEN_03.mp3");
        List<String> asked = new ArrayList<>();
        Project project = resolver("").getProject();
        // The subclass records each file name asked for before delegating, so the order of lookups
        // can be checked.
        AudioFileResolver resolver = new AudioFileResolver(context, project, storage) {
            @Override
            public String resolveAudioFile(Book book, MediaSource source, String fileName) {
                asked.add(fileName);
                return super.resolveAudioFile(book, source, fileName);
            }
        };
        FileLookupTask task = new FileLookupTask();
        task.setResolver(resolver);
        task.setProject(project);
        task.setBook(genesis(resolver));
        // Waits at most ten seconds; a hung task fails the test with a TimeoutException.
        task.execute().get(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("GEN_01.mp3", "GEN_02.mp3"), asked);
        assertTrue(storage.isSearchCancelled());
        storage.scanFiles(MediaType.AUDIO);  // cut short: it scans again later
        assertFalse(storage.hasScanned(MediaType.AUDIO));
    }

    /**
     * Makes a three-second tone, then cuts ranges of GEN 1, whose timings are 0 to 1, 1 to 2 and 2
     * to the end: verse 2 gives about one second, 2-3 about two, the untimed GEN 3 the whole three
     * seconds, and a missing input reports failure. The output folder has a space in its name and
     * does not exist beforehand.
     */
    @Test
    public void runFfmpegConversionCutsTheTimedRange() throws Exception {
        String tone = path("tone.mp3");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=d=3", tone)
                .inheritIO().start().waitFor());
        AudioFileResolver resolver = resolver("");
        Book gen = genesis(resolver);
        AudioItem timed = gen.getAudioItems().get(0);
        AudioItem untimed = gen.getAudioItems().get(2);

        assertEquals("ok", convert(resolver, "2", timed, tone, path("out dir/two.mp3"), false));
        assertEquals(1.0, duration(path("out dir/two.mp3")), 0.15);
        assertEquals("ok", convert(resolver, "2-3", timed, tone, path("out dir/two-three.mp3"), true));
        assertEquals(2.0, duration(path("out dir/two-three.mp3")), 0.15);
        assertEquals("ok", convert(resolver, "1", untimed, tone, path("whole.mp3"), false));
        assertEquals(3.0, duration(path("whole.mp3")), 0.15);
        assertTrue(convert(resolver, "2", timed, path("none.mp3"), path("fail.mp3"), false).startsWith("failed"));
    }

    private String convert(AudioFileResolver resolver, String range, AudioItem item, String in, String out,
            boolean retry) throws InterruptedException {
        // One-element array that the callbacks fill in; it stays null until one of them runs.
        String[] outcome = {null};
        resolver.runFfmpegConversion(new AudioSegment(range), item, in, out, new FfmpegExecutor.CancelableCallback() {
            public void onSuccess() { outcome[0] = "ok"; }
            public void onFailure(String message) { outcome[0] = "failed: " + message; }
            public boolean isCancelled() { return false; }
        }, retry);
        // Polls every 50 ms up to 600 times, about thirty seconds, idling the main looper each
        // time so a callback posted there can run; returns null if no callback came.
        for (int i = 0; i < 600 && outcome[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    /**
     * ffprobe prints the container duration in seconds as a bare number; its output is read to the
     * end before waitFor, and a missing number throws a NumberFormatException.
     */
    private static double duration(String file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file).start();
        String text = new String(probe.getInputStream().readAllBytes()).trim();
        probe.waitFor();
        return Double.parseDouble(text);
    }

    /**
     * A path cached for collection C1, GEN chapter 1 and saved is read back by a new FilePathCache
     * on the same context; chapter 2 was never cached, so it gives null.
     */
    @Test
    public void filePathCacheKeepsAPathAcrossInstances() throws Exception {
        BookCollection collection = resolver("").getProject().findBookCollection("C1");
        Book gen = collection.getBook("GEN");
        FilePathCache cache = new FilePathCache(context);
        cache.cachePath(collection, gen, new ChapterNumber(1), "/music/GEN_01.mp3");
        cache.saveCache();
        FilePathCache reloaded = new FilePathCache(context);
        assertEquals("/music/GEN_01.mp3", reloaded.getCachedPath(collection, gen, new ChapterNumber(1)));
        assertNull(reloaded.getCachedPath(collection, gen, new ChapterNumber(2)));
    }

    /**
     * Checks the controller's tracks, state, volume and speed on Robolectric players, each
     * registered with a 3000 ms duration.
     */
    @Test
    public void playbackControllerTracksPlayersVolumeSpeedAndState() throws Exception {
        PlaybackController controller = new PlaybackController();
        assertEquals(PlaybackState.OFF, controller.getCurrentPlaybackState());
        PlaybackItem first = controller.addTrack();
        PlaybackItem second = controller.addTrack();
        MediaPlayer one = preparedPlayer("one.mp3");
        MediaPlayer two = preparedPlayer("two.mp3");
        first.setPlayer(one);
        second.setPlayer(two);
        assertSame(second, controller.findTrackByPlayer(two));
        // The next track is the one after the current, first, track.
        assertSame(second, controller.getNextTrack());

        assertFalse(first.setPlaybackSpeed(1.5f));  // not prepared yet
        first.setPrepared(true);
        assertTrue(first.setPlaybackSpeed(1.5f));
        assertEquals(1.5f, one.getPlaybackParams().getSpeed(), 0.01f);
        // loadDuration reads the 3000 ms registered for this data source in preparedPlayer.
        first.loadDuration();
        assertEquals(3000, first.getDuration());

        // A prepared player that has not started counts as PAUSED, and as PLAYING once started.
        assertEquals(PlaybackState.PAUSED, controller.getCurrentPlaybackState());
        one.start();
        assertEquals(PlaybackState.PLAYING, controller.getCurrentPlaybackState());

        controller.setPlayer(one);
        // Volume 50 lowered by one step gives 49, and the player's left volume is set below full.
        controller.setVolume(50);
        controller.decreaseVolume();
        assertEquals(49, controller.getVolume());
        assertTrue(shadowOf(one).getLeftVolume() < 1f);

        // advance makes the second track current, leaving no next track until a third is added.
        controller.advance();
        assertSame(second, controller.getCurrentTrack());
        assertNull(controller.getNextTrack());
        MediaPlayer three = preparedPlayer("three.mp3");
        controller.addTrack().setPlayer(three);  // buffered after the current track
        // stop releases the buffered third player, which reaches END, drops every track and leaves
        // the state PAUSED even though PLAYING was set.
        controller.setState(PlaybackState.PLAYING);
        controller.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(three).getState());
        assertFalse(controller.hasTracks());
        assertFalse(controller.hasPlayback());
        assertEquals(PlaybackState.PAUSED, controller.getState());
    }

    /**
     * Registers 3000 ms of media for the name so the shadow player can prepare it, then sets the
     * data source and prepares synchronously.
     */
    private static MediaPlayer preparedPlayer(String name) throws IOException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Robolectric's player keeps no PlaybackParams
        MediaPlayer player = new MediaPlayer() {
            private PlaybackParams params = new PlaybackParams();
            @Override public PlaybackParams getPlaybackParams() { return params; }
            @Override public void setPlaybackParams(PlaybackParams params) { this.params = params; }
        };
        player.setDataSource(name);
        player.prepare();
        return player;
    }
}
