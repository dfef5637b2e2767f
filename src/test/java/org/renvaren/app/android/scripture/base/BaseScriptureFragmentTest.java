/*
 * Tests BaseScriptureFragment through a small subclass hosted in a Robolectric ScriptureActivity
 * built from the app's bundled config.json. Each test drives one area of the fragment: audio
 * lookup, a cancelled device search, download enqueueing and fallback across media source
 * locations, search buttons, opening files, sharing, and the streaming and auto-download rules.
 * Results are checked against Robolectric shadows of Android services, files written under the
 * app's directories, or callbacks the test doubles record. setUp runs AsyncTasks inline, so most
 * background work is done before idle() flushes the main looper. Tests that need a real worker
 * thread swap in the thread pool and wait or poll.
 */
package org.renvaren.app.android.scripture.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.faithcomesbyhearing.dbt.model.AudioLocation;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import app.common.AppConfig;
import app.common.ConfigReader;
import lib.app.core.android.common.FileStorage;
import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.Project;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ScriptureActivity;
import org.renvaren.app.android.scripture.audio.AudioFileResolver;
import org.renvaren.app.android.scripture.audio.MediaRequest;
import org.renvaren.app.android.scripture.components.MediaResultListener;
import org.renvaren.app.lib.common.AppContext;
import org.renvaren.app.lib.common.model.AccessMethod;
import org.renvaren.app.lib.common.model.SourceType;
import org.renvaren.app.lib.scripture.download.AudioDownloadRequest;
import org.renvaren.app.lib.scripture.model.Position;
import org.renvaren.app.lib.scripture.model.ShareReference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BaseScriptureFragmentTest {
    /**
     * Subclass that turns the abstract hooks into recorded fields, so tests can read what the base
     * class handed out. Tests can also switch layout orientation and inject a config or resolver;
     * while those two fields are null, the base implementations are used.
     */
    public static class TestFragment extends BaseScriptureFragment {
        boolean vertical;
        String searchText;
        /**
         * Set by onFileReady; the download test polls until it is non-null.
         */
        AudioDownloadRequest ready;
        AudioFileResolver resolver;
        AppConfig config;

        @Override
        protected boolean isVerticalLayout() {
            return vertical;
        }

        @Override
        protected void onSearchTextSelected(String text) {
            searchText = text;
        }

        @Override
        protected void onFileReady(AudioDownloadRequest request, boolean showStatus, boolean reloadAppOnError) {
            ready = request;
        }

        @Override
        protected AppConfig getConfig() {
            // Only the file-opening test sets config; every other test gets the base fragment's
            // config.
            return config != null ? config : super.getConfig();
        }

        @Override
        protected AudioFileResolver getAudioService() {
            return resolver != null ? resolver : super.getAudioService();
        }
    }

    /**
     * Records each listener callback as one string, a verb plus the path or file name, so a test
     * can compare the whole sequence of callbacks with one list; an empty list means no callback
     * fired.
     */
    static class Outcome implements MediaResultListener {
        final List<String> heard = new ArrayList<>();

        public void onResolved(MediaRequest r) {
            // Resolved results report the full path because the copy case resolves to a different
            // directory than the source; the other two report only the file name.
            heard.add("resolved " + r.getFileInfo().getPath());
        }

        public void onDownloadRequired(MediaRequest r) {
            heard.add("download " + r.getFileInfo().getFilename());
        }

        public void onMissing(MediaRequest r) {
            heard.add("missing " + r.getFileInfo().getFilename());
        }
    }

    private ScriptureActivity activity;
    private TestFragment frag;

    @Before
    public void setUp() {
        // Every AsyncTask runs on the calling thread, so loadAudioSource's background step
        // finishes inside the call and only main-looper posts are left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(ScriptureActivity.class).setup().get();
        frag = new TestFragment();
        // commitNow attaches the fragment at once, so it already has its activity and project when
        // a test calls into it.
        activity.getSupportFragmentManager().beginTransaction().add(frag, "test").commitNow();
    }

    /**
     * Runs everything queued on the main looper; posted callbacks and dialogs only appear after
     * this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keys used in these tests are "local", "web" and "fcbh", as defined by the bundled config.
     */
    private MediaSource source(String key) {
        return activity.getProject().getSettingsStore().getMediaSources().find(key);
    }

    private static AudioItem audio(Project project, String collection, String book, int chapter) {
        return project.findBookCollection(collection).getBook(book).getAudioEntry(new Position(collection, book, chapter));
    }

    /**
     * Idles after the call so results delivered through main-looper posts are in the list before
     * it is returned.
     */
    private List<String> lookup(AudioItem item) {
        Outcome outcome = new Outcome();
        frag.loadAudioSource(item, outcome);
        idle();
        return outcome.heard;
    }

    /**
     * Re-reads the bundled config, replaces one top-level key with JSONObject.put, and parses it
     * into a new Project; the activity's own project is left unchanged.
     */
    private Project parseConfig(String name, Object value) throws Exception {
        JSONObject json = new JSONObject(new String(activity.getAssets().open("config.json").readAllBytes(), UTF_8));
        return ConfigReader.parse(activity, json.put(name, value).toString()).getProject();
    }

    @Test
    public void mediaLookupResolvesReportsOrCopiesTheFile() throws Exception {
        Project project = activity.getProject();
        // A one-byte file in the local source's directory is enough for the chapter to resolve
        // from disk.
        File found = new File(frag.getAudioService().getDirectory(source("local")), "GEN_01.mp3");
        found.getParentFile().mkdirs();
        Files.write(found.toPath(), new byte[] {1});
        assertEquals(List.of("resolved " + found.getPath()), lookup(audio(project, "C01", "GEN", 1)));
        // No file exists for John 2 in C01, so the lookup ends in missing rather than download.
        assertEquals(List.of("missing JHN_02.mp3"), lookup(audio(project, "C01", "JHN", 2)));
        // C02 and C03 entries need a download, and their file names carry the collection id as a
        // prefix.
        assertEquals(List.of("download C02_JHN_01.mp3"), lookup(audio(project, "C02", "JHN", 1)));
        assertEquals(List.of("download C03_JHN_01.mp3"), lookup(audio(project, "C03", "JHN", 1)));

        // An item read from the app's assets is copied into the temporary media directory under
        // the fixed name input.mp3.
        File copy = new File(frag.getTempMediaDirectory(), "input.mp3");
        assertEquals(List.of("resolved " + copy.getPath()),
                lookup(new AudioItem("asset", 1, new AudioFileInfo("config.json", "assets", null, false), null, 0)));
        // The copy must match the asset byte for byte.
        assertArrayEquals(activity.getAssets().open("config.json").readAllBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deviceSearchShowsProgressAndItsCancelStopsTheLookup() throws Exception {
        // A real thread pool puts the search on a worker thread, so cancelling the dialog can
        // interrupt it.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Project project = parseConfig("features", new JSONArray().put("audio-search-all"));
        String dir = activity.getCacheDir().getPath();
        // searching opens once the device search has begun; stopped opens only if that search is
        // interrupted.
        CountDownLatch searching = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        frag.setProject(project);
        // This storage's device search blocks for 20 seconds unless interrupted. Only the cancel
        // path can open the stopped latch quickly.
        frag.resolver = new AudioFileResolver(activity, project, new FileStorage(dir, List.of(), dir) {
            @Override
            public String searchDevice(String fileName) { // a slow device: searches until cancelled
                searching.countDown();
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    stopped.countDown();
                }
                return null;
            }
        });
        Outcome outcome = new Outcome();
        frag.loadAudioSource(audio(project, "C01", "JHN", 2), outcome);
        // Waits until the worker is inside the search before idling, so the progress dialog is
        // showing when the test looks for it.
        assertTrue(searching.await(5, TimeUnit.SECONDS));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Looking for the audio file...", shadowOf(dialog).getMessage().toString());
        // The negative button is the dialog's cancel.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // After the interrupt, the short sleep lets the worker finish and post its outcome before
        // the last idle.
        Thread.sleep(200);
        idle();
        assertFalse(dialog.isShowing());
        // A cancelled lookup tells the listener nothing, not even missing.
        assertTrue(outcome.heard.isEmpty());
    }

    @Test
    public void downloadsAreEnqueuedOnceOrFetchedFromTheFirstFcbhLocationThatAnswers() throws Exception {
        Book john = activity.getProject().findBookCollection("C02").getBook("JHN");
        // The same request is sent twice in a row and only one enqueue is expected, so a request
        // for a file already pending is dropped.
        for (int i = 0; i < 2; i++) {
            frag.handleDownloadRequest(new AudioDownloadRequest("web", "C02_JHN_01.mp3", john, 1), false, false);
        }
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        // once the download has ended, the file can be asked for again
        String id = activity.getProject().getSettingsStore().getUserSettings().getString("download-id", "");
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.parseLong(id)));
        idle();
        frag.handleDownloadRequest(new AudioDownloadRequest("web", "C02_JHN_01.mp3", john, 1), false, false);
        // After completion the same file can be enqueued again, which makes two requests in the
        // shadow manager.
        assertEquals(2, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(manager.getRequest(0));
        assertEquals("https://audio.renvaren.example.org/C02_JHN_01.mp3", enqueued.getUri().toString());
        assertEquals("file://" + frag.getAudioService().getDirectory(source("web")) + "/C02_JHN_01.mp3",
                enqueued.getDestination().toString());
        // The title is "Downloading" followed by the book's name and the chapter number.
        assertEquals("Downloading يوحنا 1", enqueued.getTitle().toString());

        // the body is the path asked for; /missing/ answers 404
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean missing = path.startsWith("/missing/");
            // A length of -1 tells HttpServer to send no body, so paths under /missing/ get an
            // empty 404.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : path.length());
            exchange.getResponseBody().write(missing ? new byte[0] : path.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        MediaSource fcbh = source("fcbh");
        // The priority-1 location now fails with 404, and every other existing location answers
        // under /second/.
        for (AudioLocation location : fcbh.getLocations()) {
            location.setBaseUrl(base + (location.getPriority() == 1 ? "/missing/" : "/second/"));
        }
        // This location is inserted first in the list but has priority 3. The expected /second/
        // body shows that locations are tried by priority, not by list position, and that the
        // first location answering 200 is used.
        AudioLocation third = new AudioLocation();
        third.setBaseUrl(base + "/third");
        third.setPriority(3);
        fcbh.getLocations().add(0, third);
        AudioDownloadRequest request = new AudioDownloadRequest("fcbh", "C03_JHN_01.mp3", john, 1);
        frag.handleDownloadRequest(request, true, false);
        // Polls for up to about ten seconds (1000 rounds of 10 ms), idling each round so the
        // main-thread onFileReady can run.
        for (int i = 0; i < 1000 && frag.ready == null; i++) {
            Thread.sleep(10);
            idle();
        }
        server.stop(0);
        assertSame(request, frag.ready);
        File file = new File(frag.getAudioService().getDirectory(fcbh), "C03_JHN_01.mp3");
        // The saved file holds the served body, which names the location that delivered it.
        assertEquals("/second/C03_JHN_01.mp3", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void searchButtonsFillTheBarAndHandOnTheirValue() {
        LinearLayout bar = new LinearLayout(activity);
        // In horizontal layout the bar gets a HorizontalScrollView that wraps one row of buttons.
        frag.buildSearchButtons(bar);
        LinearLayout row = (LinearLayout) ((HorizontalScrollView) bar.getChildAt(0)).getChildAt(0);
        assertEquals(3, row.getChildCount());
        // The second button shows "ē" and hands exactly that text to onSearchTextSelected.
        assertEquals("ē", ((TextView) row.getChildAt(1)).getText().toString());
        row.getChildAt(1).performClick();
        assertEquals("ē", frag.searchText);

        // In vertical layout the buttons go into a RelativeLayout instead of a scrolling row.
        frag.vertical = true;
        LinearLayout column = new LinearLayout(activity);
        frag.buildSearchButtons(column);
        RelativeLayout group = (RelativeLayout) column.getChildAt(0);
        assertEquals(3, group.getChildCount());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) group.getChildAt(1).getLayoutParams();
        // Button 1 carries a LEFT_OF rule that points at button 0's id.
        assertEquals(group.getChildAt(0).getId(), params.getRules()[RelativeLayout.LEFT_OF]);
        group.getChildAt(2).performClick();
        assertEquals("ī", frag.searchText);
        // Builds the buttons again into the same column; the button taken from the first group
        // still hands on "ē" afterwards.
        frag.buildSearchButtons(column);  // built again: the buttons keep their values
        group.getChildAt(1).performClick();
        assertEquals("ē", frag.searchText);
    }

    @Test
    public void aLocalFileOpensThroughTheAppsFileProvider() throws Exception {
        JSONObject json = new JSONObject(new String(activity.getAssets().open("config.json").readAllBytes(), UTF_8));
        // The file-url template points into the external files directory, and %filename% is filled
        // in.
        json.getJSONObject("app").put("file-url", activity.getExternalFilesDir(null) + "/%filename%");
        frag.config = ConfigReader.parse(activity, json.toString()).getAppConfig();
        // Only the file name GEN_01.mp3 is put into the template; the books/ folder is dropped, as
        // the expected URI shows.
        frag.openFileOrError("books/GEN_01.mp3");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The authority is the package name plus ".files", and the absolute path follows a "/root"
        // prefix.
        assertEquals("content://" + activity.getPackageName() + ".files/root" + activity.getExternalFilesDir(null)
                + "/GEN_01.mp3", view.getData().toString());
    }

    @Test
    public void sharingNamesFilesCopiesTextAndTracksOnlyWhenAnalyticsIsOn() throws Exception {
        // The arguments are collection, book id, chapter and verse.
        ShareReference ref = new ShareReference("C01", "JHN", "3", "16");
        File first = new File(frag.buildUniqueFileName(ref, "png"));
        // The name uses the book's name rather than its id, joined with chapter and verse by
        // underscores.
        assertEquals("John_3_16.png", first.getName());
        first.getParentFile().mkdirs();
        // Creating the file makes the next call add " (1)" to avoid the name already taken.
        first.createNewFile();
        assertEquals("John_3_16 (1).png", new File(frag.buildUniqueFileName(ref, "png")).getName());

        assertTrue(frag.copyToClipboard(activity, "In the beginning"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("In the beginning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Analytics has not been started yet, so this first share must not be logged.
        frag.trackShareContent("image", ref);
        ((AppContext) activity.getApplication()).getAnalytics().start();
        frag.trackShareContent("image", ref);
        List<String> events = ShadowLog.getLogsForTag("Analytics").stream()
                .map(log -> log.msg).filter(msg -> msg.contains("Share")).collect(Collectors.toList());
        // Only the share made after start() shows up under the Analytics log tag.
        assertEquals(1, events.size());
        assertTrue(events.get(0).endsWith("Share Content {contentType=image, bookCol=C01, bookId=JHN, chapter=3, verse=16}"));
    }

    @Test
    public void streamingFollowsAccessMethodsAndSettingAutoDownloadFollowsPolicyAndWifi() throws Exception {
        // auto-play checked in Settings plays a collection with a format chosen
        assertFalse(frag.isAutoPlayEnabled());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        ((ListView) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Settings").requireView())
                .performItemClick(null, 4, 4);
        assertTrue(frag.isAutoPlayEnabled());

        // With the default access method, even the web source does not stream.
        assertFalse(frag.isStreamingAllowed(source("web")));
        activity.getProject().getSettingsStore().getUserSettings().putString("audio-access-method", "stream");
        assertTrue(frag.isStreamingAllowed(source("web")));
        // After switching to "stream", fcbh and local sources still refuse streaming.
        assertFalse(frag.isStreamingAllowed(source("fcbh")));
        assertFalse(frag.isStreamingAllowed(source("local")));
        // A download-type source that lists STREAM among its access methods is allowed to stream.
        assertTrue(frag.isStreamingAllowed(new MediaSource("s", SourceType.DOWNLOAD, "S", true,
                EnumSet.of(AccessMethod.STREAM), "", null)));

        // The bundled config's download policy does not auto-download.
        assertFalse(frag.shouldAutoDownload());
        frag.setProject(parseConfig("download-policy", "automatic-if-wifi"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // "automatic-if-wifi" is true only while the active network is Wi-Fi.
        assertTrue(frag.shouldAutoDownload());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(frag.shouldAutoDownload());
        frag.setProject(parseConfig("download-policy", "automatic"));
        // "automatic" is true even though the network is still mobile.
        assertTrue(frag.shouldAutoDownload());
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected one of the given
     * type.
     */
    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
