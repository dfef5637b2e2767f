/*
 * Gives the scripture screens' fragments one base that reaches the hosting ScriptureActivity for
 * the project, settings, audio player and display metrics, and many of its getters return null or
 * a neutral default when that host or project is absent. Playback flows through loadAudioSource.
 * It either resolves a file at once, copies a bundled asset, or starts a MediaLookupTask that
 * searches in the background and reports to a MediaResultListener as resolved, download-required
 * or missing. Downloads go through handleDownloadRequest, which hands FCBH requests to the
 * Downloader queue or builds a URL and enqueues an Android DownloadManager request in
 * startDownload. It also builds rows of search shortcut buttons whose view ids index the list of
 * search items.
 */
package org.renvaren.app.android.scripture.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.faithcomesbyhearing.dbt.model.AudioLocation;

import org.renvaren.app.lib.common.AppContext;
import org.renvaren.app.lib.common.model.AccessMethod;
import org.renvaren.app.lib.common.model.DownloadPolicy;
import lib.app.core.shared.common.media.AudioFileInfo;
import lib.app.core.shared.common.media.MediaSource;
import org.renvaren.app.lib.common.model.ProgressAction;
import org.renvaren.app.lib.common.model.ProgressStyle;
import org.renvaren.app.lib.common.model.SearchGroup;
import org.renvaren.app.lib.common.model.SearchItem;
import org.renvaren.app.lib.common.model.SourceType;
import org.renvaren.app.lib.common.model.UserSettings;
import org.renvaren.app.lib.common.model.formats.MediaFormat;
import org.renvaren.app.lib.common.util.DownloadRequest;
import lib.app.core.shared.common.util.FileUtils;
import lib.app.core.shared.common.util.StringUtils;
import org.renvaren.app.lib.common.video.VideoDownloadRequest;
import org.renvaren.app.lib.scripture.config.SettingsStore;
import org.renvaren.app.lib.scripture.download.AudioDownloadRequest;
import lib.app.core.shared.scripture.model.AudioItem;
import lib.app.core.shared.scripture.model.Book;
import lib.app.core.shared.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Position;
import lib.app.core.shared.scripture.model.Project;
import org.renvaren.app.lib.scripture.model.ShareReference;
import app.common.AppConfig;
import app.common.AppDefinition;
import app.resources.DrawerActivity;
import app.resources.PermissionHelper;
import org.renvaren.app.android.common.audio.AudioPrefs;
import app.resources.fragments.BaseFragment;
import org.renvaren.app.android.common.ui.ProgressDialogConfig;
import org.renvaren.app.android.common.ui.ProgressDialogHandle;
import org.renvaren.app.android.common.ui.ProgressListener;
import lib.app.core.android.common.io.PathUtils;

import download.queue.core.Downloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.renvaren.app.android.common.components.LoadingDialog;
import org.renvaren.app.android.common.components.SearchButton;
import org.renvaren.app.android.scripture.ScriptureActivity;
import org.renvaren.app.android.scripture.ScriptureContext;
import org.renvaren.app.android.scripture.audio.AudioFileResolver;
import org.renvaren.app.android.scripture.audio.FilePathCache;
import org.renvaren.app.android.scripture.audio.MediaRequest;
import org.renvaren.app.android.scripture.audio.PlaybackController;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.components.DownloadCallback;
import org.renvaren.app.android.scripture.components.LookupProgressListener;
import org.renvaren.app.android.scripture.components.MediaResultListener;

import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

/**
 * Subclasses share the cached project field and the search button lists declared below. onAttach
 * must run before onDestroy or reloadLibraryIfNeeded, because both call listeners that onAttach
 * stores.
 */
public abstract class BaseScriptureFragment extends BaseFragment
{
	// Sort by ascending priority
	final void sortByPriority(List<AudioLocation> locations) {
		// Integer.compare rather than subtraction keeps the order correct for large priorities of
		// either sign. Collections.sort is stable, so locations with equal priority keep their
		// incoming order, and the list is sorted in place.
		Collections.sort(locations, new Comparator<AudioLocation>() {
			@Override
			public int compare(AudioLocation a, AudioLocation b)
			{
				return Integer.compare(a.getPriority(), b.getPriority());
			}
		});
	}

	/**
	 * Set in onAttach from the host activity; reloadLibraryIfNeeded calls it when no project can
	 * be found.
	 */
	private ReloadLibraryListener reloadLibraryListener;
	
	public interface FragmentDestroyedListener {
		void onFragmentDestroyed(BaseScriptureFragment frag);
	}
	/**
	 * Set in onAttach; onDestroy reports this fragment to it after the superclass teardown.
	 */
	private FragmentDestroyedListener fragmentDestroyedListener;

	public interface ReloadLibraryListener {
		void onReloadLibrary();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Each cast failure is rethrown with the activity's name, so a host missing either
		// interface fails at attach time rather than at first use. A non-Activity context leaves
		// both listeners unset.
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try {
				this.fragmentDestroyedListener = (FragmentDestroyedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement FragmentDestroyedListener");
			}
			try {
				this.reloadLibraryListener = (ReloadLibraryListener) activity;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement ReloadLibraryListener");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.fragmentDestroyedListener.onFragmentDestroyed(this);
	}

	protected Project getProject()
	{
	    // Caches the activity's project on first success. While the activity or its project is
	    // missing this returns null and tries again on the next call, and setProject can replace
	    // the cached value.
	    if (project == null) {
            project = (getScriptureActivity() != null) ?
					getScriptureActivity().getProject() : null;
        }
	    return project;
	}

	protected Book getBook() {
		// Reads the field directly instead of calling getProject, so this and the two position
		// getters return null until getProject or setProject has filled the cache.
		return (project != null) ? project.getCurrentBook() : null;
	}

	protected Position getCurrentPosition() {
		return (project != null) ? project.getCurrentPosition() : null;
	}

	protected Position getAlternatePosition() {
		return (project != null) ? project.getAlternatePosition() : null;
	}

	protected AudioItem getAudioEntry(Book book, Position position) {
		return (book != null) ? book.getAudioEntry(position) : null;
	}
	
	protected int getSpacingPx() {
		return getDrawerActivity().getSpacingPx();
	}

	protected UserSettings getDefaultSettings() {
		return getSettings().getUserSettings();
	}

	protected MediaSource getSourceOf(AudioItem section) {
		// A null section yields null; otherwise the project matches the section's file info to a
		// source.
		return section != null ? findSourceOf(section.getFileInfo()) : null;
	}
	
	protected MediaSource findSourceOf(AudioFileInfo mediaFile) {
		return getProject().findSource(mediaFile);
	}

	protected MediaSource getSourceFor(String key) {
		return getSettings().getMediaSources().find(key);
	}
	
	protected AudioFileResolver getAudioService()
    {
    	ScriptureContext context = getScriptureContext();
        return (context != null) ? context.getAudioFileResolver() : null;
    }

	protected ScriptureContext getScriptureContext()
	{
		ScriptureActivity activity = getScriptureActivity();
		return (activity != null) ? activity.getScriptureContext() : null;
	}

	protected PlaybackController getAudioPlayer()
	{
		ScriptureActivity activity = getScriptureActivity();
		return (activity != null) ? activity.getAudioPlayer() : null;
	}
    
    protected void reloadLibraryIfNeeded() {
		if (!hasProject())
		{
			reloadLibraryListener.onReloadLibrary();
		}
	}
	
	protected FilePathCache getFilePathCache()
    {
    	ScriptureActivity activity = getScriptureActivity();
		return (activity != null)? activity.getFilePathCache() : null;
	}
    
    protected AppDefinition getAppDefinition() {
        return getScriptureContext().getAppState();
    }
    
    @Override
    protected int getDisplayWidth() {
		// Returns 0 while there is no DrawerActivity host, so callers get a zero width rather than
		// an exception.
		DrawerActivity frame = getDrawerActivity();
		return (frame != null) ? frame.getDisplayWidth() : 0;
	}

    @Override
    protected int getTextSize() {
		return getDrawerActivity().getRealScreenWidth();
	}
    
    protected int getCurrentScreen() {
    	return getDrawerActivity().getCurrentScreen();
    }
    
    protected boolean isLandscape() {
		DrawerActivity frame = getDrawerActivity();
		// This and isPortrait both return false with no DrawerActivity, so the two can be false at
		// the same time.
		return frame != null && !frame.isPortrait();
	}

	@Override
	protected boolean isPortrait() {
		DrawerActivity frame = getDrawerActivity();
		return frame != null && frame.isPortrait();
	}

	protected void showKeyboard(EditText editText)
    {
		// The keyboard is not raised while auto play is enabled, which isAutoPlayEnabled decides
		// from the collection selection and the audio preferences.
		if (editText != null && !isAutoPlayEnabled())
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null)
				{
					manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}
    }

    protected void hideKeyboard(EditText editText)
    {
		if (editText != null)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null)
				{
					manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		}
    }
    
    protected void insertText(String text, EditText editText)
	{
		// Replaces the current selection, or inserts at the cursor when nothing is selected, then
		// puts the cursor after the inserted text. Example: text "abcd" with selection 1 to 3 and
		// inserted "X" gives "aXd" with the cursor at 2.
		String str = editText.getText().toString();
		int start = editText.getSelectionStart();
		editText.setText(str.substring(0, start) + text + str.substring(editText.getSelectionEnd()));
		editText.setSelection(start + text.length());		
	}
    
    protected boolean isActionBarShowing() {
		return getDrawerActivity().isActionBarShowing();
	}

    protected boolean isRightToLeft()
    {
		// Stored as the ViewCompat direction constant; a missing setting counts as left to right.
		return getSettings().getUserSettings().getInt("layout-direction", ViewCompat.LAYOUT_DIRECTION_LTR) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
    
    protected String buildUniqueFileName(ShareReference ref, String extension)
	{
		String prefix;
		// Builds a path under getStorageRoot from the referenced book, chapter and verse, and
		// falls back to a timestamp prefix when the collection or book cannot be found.
		Calendar cal = Calendar.getInstance();
		BookCollection collection = getProject().findBookCollection(ref.getBookCollection());
		Book book = (collection != null) ? collection.getBook(ref.getBookId()) : null;
		if (book != null)
		{
			String name = book.getName();
			// Spaces become underscores, and a blank book name falls back to the book id. Example:
			// book "Song of Songs", chapter 2, verse 4 and extension "png" give
			// "Song_of_Songs_2_4.png".
			prefix = (StringUtils.isBlank(name) ? book.getBookId() : name).replace(" ", "_") + "_" + ref.getChapter() + "_" + ref.getVerse();
		}
		else
		{
			// Locale.US keeps the digits ASCII whatever the device locale is.
			prefix = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(cal.getTime());
		}
		
		String storageRoot = getStorageRoot();
		String pathname = PathUtils.append(storageRoot, prefix + "." + extension);
		int count = 0;
		// Appends a counter until the name is unused. If "Song_of_Songs_2_4.png" exists, the loop
		// tries "Song_of_Songs_2_4 (1).png", then "(2)", and so on.
		while (FileUtils.fileExists(pathname))
		{
			pathname = PathUtils.append(storageRoot, prefix + " (" + (++count) + ")." + extension);
		}
		
		return pathname;	
	}
    
    protected void trackShareContent(String contentType, ShareReference ref)
	{
		AppContext app = getAppContext();
		// Nothing is logged or tracked when the reference is null or analytics is turned off.
		if (ref != null && app.getAnalytics().isEnabled())
		{
			Log.i("AB-Analytics", String.format("TrackShareContent: type=%s, ref=%s", contentType, ref.getRef()));
			AnalyticsEventShareContent evt = new AnalyticsEventShareContent();
			evt.withAttribute("contentType", contentType);
			// Attributes are added only when the reference carries them. The chapter is sent
			// together with the book id, and the verse separately.
			if (ref.hasBookCollection())
				evt.withAttribute("bookCol", ref.getBookCollection());
			if (ref.hasBook())
			{
				evt.withAttribute("bookId", ref.getBookId());
				evt.withAttribute("chapter", ref.getChapter());
			}
			if (ref.hasVerse())
				evt.withAttribute("verse", ref.getVerse());

			getApp().getAnalytics().track(evt);			
		}
	}
    
    protected int getScreenHeight()
    {
    	return getDrawerActivity().getScreenHeight();
    }
    
    protected MediaFormat getSelectedAudioFormat()
	{
		BookCollection collection = getProject().getCurrentBookCollection();
		MediaFormat match = null;
		// Returns null when there is no current collection, nothing is selected, or the settings
		// know no format of that name.
		if (collection != null && collection.getSelection().isSet())
		{
			String format = collection.getSelection().getName();
			match = getSettings().getFormats().findFormat(format);
		}
		
		return match;
	}

	protected AudioPrefs getAudioPreferences() {
		return getApp().getAudioPrefs();
	}

    protected int getIntSetting(String header, String name, int defaultValue)
	{
		// A setting that parses to zero or less falls back to the default, and either value is
		// then converted with toPixels. Example: an unset width with default 30 returns
		// toPixels(30).
		int val = StringUtils.parseInt(getSettings().getString(header, name));
		if (val <= 0)
			val = defaultValue;
		return toPixels(val);
	}

	protected MediaPlayer getMediaPlayer() {
		PlaybackController controller = getAudioPlayer();
		return (controller != null) ? controller.getPlayer() : null;
	}

	protected MediaPlayer getSecondaryMediaPlayer() {
		PlaybackController controller = getAudioPlayer();
		return (controller != null) ? controller.getCurrentPlayer() : null;
	}

	protected void resetAudioPlayer() {
		PlaybackController controller = getAudioPlayer();
		if (controller != null) {
			controller.reset();
		}
	}
	
	protected PlaybackState getPlaybackStatus() {
		PlaybackController controller = getAudioPlayer();
		// Reports OFF when there is no controller, so callers need not null-check the player.
		return (controller != null) ? controller.getPlayerState() : PlaybackState.OFF;
	}
	
	@Override
	protected boolean isAudioEnabled() {
        // Audio counts as enabled exactly when the activity allows downloads.
        return getScriptureActivity().isDownloadEnabled();
    }
	
	protected boolean isStreamingAllowed(MediaSource source) {
		boolean allowed = false;
		// Only DOWNLOAD and FCBH sources can stream; every other type, and a null source, returns
		// false.
		if (source != null) {
			switch (source.getType())
			{
			case DOWNLOAD:
			case FCBH:
				Set<AccessMethod> accessMethods = source.getAccessMethods();
				// Stream only gives true and download only gives false. With both methods it is
				// true only when the user's "audio-access-method" setting, which defaults to the
				// download code, decodes to STREAM. With neither method it is false.
				boolean canDownload = accessMethods.contains(AccessMethod.DOWNLOAD);
					
					allowed = accessMethods.contains(AccessMethod.STREAM);
				if (canDownload) {
					if (allowed) {
						AccessMethod userMethod = AccessMethod.fromCode(
								getDefaultSettings().getString("audio-access-method", AccessMethod.DOWNLOAD.getCode()));
						if (userMethod != AccessMethod.STREAM) {
							allowed = false;
						}
					}
					else {
						allowed = false;
					}
				}
				break;
			}
		}
		return allowed;
	}
	
	// ------------------------------------------------------------------------------------------
	// Audio Download and Playback
	// ------------------------------------------------------------------------------------------

	protected class MediaLookupTask extends AsyncTask<String, Integer, String> {
		/**
		 * Lookup state for one request; an AsyncTask instance runs once, so each lookup needs a
		 * new task.
		 */
		private final MediaRequest request;
		/**
		 * Guards notifyResult so the listener hears about a failed or cancelled lookup at most
		 * once.
		 */
		private boolean finished = false;
		private final MediaResultListener callback;
		/**
		 * Stays null when streaming is allowed, so the resolver gets no listener and no lookup
		 * dialog appears for streamable sources.
		 */
		private LookupProgressListener progressListener = null;
		/**
		 * Set once the resolver has reported progress, so onPostExecute dismisses only a dialog
		 * that was actually shown.
		 */
		private boolean hasProgress = false;
				
		public MediaLookupTask(MediaRequest request, MediaResultListener callback) {
			this.request = request;
			this.callback = callback;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread after publishProgress is called in the background, which makes
			// it the place where the dialog can be opened.
			hasProgress = true;
			showLookupProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MediaSource source = request.getSource();
			// Runs on the UI thread before doInBackground, so the listener exists before the
			// resolver can call it.
			if (!isStreamingAllowed(source)) {
				progressListener = new LookupProgressListener() {
					
					@Override
					public void onProgress() {
						publishProgress(0);
					}
				};
			}
		}

		@Override
		protected void onCancelled(String result) {
			// Cancellation skips onPostExecute, so the listener is told here instead. For a
			// cancelled source other than DOWNLOAD or FCBH, notifyResult stays silent.
			notifyResult();
		}

		@Override
		protected void onPostExecute(String result) {
			if (hasProgress) {
				dismissProgress();
			}
			// A non-blank path means the file was found. A null or blank result means it was not,
			// and notifyResult decides what the listener hears.
			if (StringUtils.isNotBlank(result)) {
				callback.onResolved(request);
			}
			else {
				notifyResult();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread. With no resolver, or a media type other than AUDIO or VIDEO,
			// the result is null and onPostExecute treats the lookup as failed.
			AudioFileResolver resolver = getAudioService();
			if (resolver != null)
			{
				switch (request.getMediaType()) {
				case AUDIO:
					AudioFileInfo audioInfo = request.getFileInfo();
					String audioPath = resolver.findAudioFile(request.getBook(),
							request.getSource(),
							audioInfo.getFilename(),
							progressListener);
					// For audio, the request's file info is updated in place with the found path
					// and marked resolved before returning, so onResolved sees the new path. For
					// video, only the returned path marks success.
					if (StringUtils.isNotBlank(audioPath)) {
						audioInfo.setPath(audioPath);
						audioInfo.setResolved(true);
					}
					return audioPath;
				case VIDEO:
					return resolver.findVideoFile(request.getVideoInfo(), progressListener);
				default:
					break;
				}
			}
			return null;
		}
		
		private void notifyResult() {
			if (!finished) {
				// DOWNLOAD and FCBH sources report onDownloadRequired even after cancellation.
				// Other sources report onMissing only when the task was not cancelled.
				SourceType sourceType = request.getSource().getType();
				if (sourceType == SourceType.DOWNLOAD || sourceType == SourceType.FCBH) {
					callback.onDownloadRequired(request);
				}
				else if (!isCancelled()) {
					callback.onMissing(request);
				}
				// Set even when nothing was reported, so any later call does nothing.
				finished = true;
			}
		}
		
		private void showLookupProgress()
		{
			ProgressDialogConfig config = new ProgressDialogConfig("", getLookupMessage());
			config.setStyle(ProgressStyle.INDETERMINATE);
			config.setActions(EnumSet.of(ProgressAction.CANCEL));
			// The only action offered is CANCEL. Choosing it interrupts the background lookup with
			// cancel(true), which leads to onCancelled.
			config.setListener(new ProgressListener() {
				@Override
				public void onAction(ProgressDialogHandle progressDialog, ProgressAction action)
				{
					cancel(true);
				}
				
				@Override
				public void onProgress(ProgressDialogHandle progressDialog, int rows,
						boolean isComplete) {
				}
			});
			showProgress(config);
		}

		private String getLookupMessage() {
			String msg;
			// VIDEO picks the video message; every other type, including AUDIO, uses the audio
			// one.
			switch (request.getMediaType()) {
			case VIDEO:
				msg = getText("Video_Looking_For_File");
				break;
			default:
				msg = getText("Audio_Looking_For_File");				
				break;
			}
			return msg;
		}
	}

	protected String getDownloadTitle(DownloadRequest request) {
		String key;
		// Only video requests get the video title; all other request types use the audio title.
		if (request instanceof VideoDownloadRequest) {
			key = "Video_Download_Title";
		}
		else {
			key = "Audio_Download_Title";
		}
		return getText(key);
	}

	protected String getDownloadDescription(DownloadRequest request) {
		String message;
		// The audio template's "%book" and "%chapter" are replaced with the book name and chapter
		// number, and a missing template gives an empty string. Example: "Downloading %book
		// %chapter" with book "Genesis" and chapter 3 gives "Downloading Genesis 3".
		if (request instanceof AudioDownloadRequest) {
			AudioDownloadRequest audioRequest = (AudioDownloadRequest)request;
			String text = getText("Audio_Downloading");
			text =  (text == null) ? "" : text;
			String book = audioRequest.getBook().getName();
			String chapter = Integer.toString(audioRequest.getChapter());
			message = text.replace("%book", book).replace("%chapter", chapter);
		}
		else {
			message = getText("Video_Downloading");
		}
		return message;
	}

	public String getTempMediaDirectory()
	{
		// Prefers the app's external files directory and falls back to internal storage when that
		// returns null; the result is root/temp/media.
		File root = getScriptureActivity().getExternalFilesDir(null);
		root = (root != null) ? root : getScriptureActivity().getFilesDir();
		return PathUtils.combine(root.getAbsolutePath(), "temp", "media");
	}

	protected void loadAudioSource(AudioItem mediaData, MediaResultListener callback) {
		AudioFileInfo mediaFile = mediaData.getFileInfo();
		MediaSource mediaSource = getProject().findSource(mediaFile);
		MediaRequest request = new MediaRequest(getBook(), mediaSource, mediaFile, null, false);
		// Folder, download and FCBH sources go through a background lookup unless the file is
		// remote and already exists at its recorded path, in which case it resolves at once.
		switch (mediaSource.getType()) {
		case FOLDER:
		case DOWNLOAD:
		case FCBH:
			if (!mediaFile.isRemote() || !FileUtils.fileExists(mediaFile.getPath())) {
				new MediaLookupTask(request, callback).execute();
				return;
			}
			break;
		case ASSETS:
			// Bundled assets are copied to one fixed name in the temp media directory, and the
			// request's file info is pointed at the copy before onResolved.
			String inputName = "input.mp3";
			String inputPath = PathUtils.append(getTempMediaDirectory(), inputName);
			String sourcePath = mediaFile.isLocal() ? mediaFile.getLocalPath() : mediaFile.getFilename();
			PathUtils.copyAsset(getScriptureActivity(), sourcePath, inputPath);
			request.getFileInfo().setPath(inputPath);
			break;
		default:
			// Other source types return without calling the listener at all.
			return;
		}
        callback.onResolved(request);
	}
	
	/**
	 * Hook called from the FCBH branch of handleDownloadRequest once the download queue reports
	 * the file ready; it does nothing here.
	 */
	protected void onFileReady(AudioDownloadRequest request,
			boolean showStatus, boolean reloadAppOnError) {}

	protected void prepareMediaFile(MediaSource mediaSource, AudioDownloadRequest mediaRequest,
			final boolean showStatus, final DownloadCallback callback) {
		// Cancels queued work under the same source key before queueing the new task.
		Downloader.cancel(mediaSource.getKey());
		if (showStatus) {
			showProgressDialog();
		}
        final FileDownloadTask task = new FileDownloadTask(this, mediaRequest, callback);
		Downloader.start(task);
	}

	/**
	 * Show progress dialog.
	 */
	protected void showProgressDialog()
	{
		// Clear any existing progress dialog.
		dismissProgressDialog();
		// showProgressDialog first dismisses any earlier dialog, so only one is tracked in
		// progressDialog.
		progressDialog = LoadingDialog.create(getActivity());
	}

	protected void dismissProgressDialog()
	{
		if (progressDialog != null) {
			DrawerActivity frame = getDrawerActivity();
			// Dismissal is skipped when the activity is destroyed, and the field keeps its
			// reference either way.
			if (frame != null && !frame.isActivityDestroyed())
			{
				progressDialog.dismiss();				
			}
		}
	}

    private LoadingDialog progressDialog = null;
    /**
     * Indexed by button id minus one. The click listener relies on ids starting at 1 and rising in
     * the same order that items are added here.
     */
    private List<SearchItem> searchButtonGroups;
	private List<TextView> searchButtons = null;
	private Typeface buttonTypeface = null;
    /**
     * Cached by getProject or set by setProject; getBook and the position getters read it
     * directly.
     */
    protected Project project;

	protected boolean isVerticalLayout() {
		// Subclasses return true to lay each group out as a RelativeLayout row placed from the
		// right, instead of a horizontal scrolling row.
		return false;
	}

	protected void buildSearchButtons(LinearLayout bar)
	{
		ArrayList<SearchGroup> groups = getProject().getSettingsStore().getGroups();
		boolean isVertical = isVerticalLayout();
		// The typeface is loaded before any button is created, because createSearchButton styles
		// each button with it.
		buttonTypeface = getFontProvider().getTypeface(getConfig(), "ui.search.buttons", getScriptureActivity());
		if (groups != null && bar != null)
		{
			int margin = toPixels(2);
			int padding = toPixels(1);
			int buttonWidth = getIntSetting("ui.search.buttons", "width", 30);
			int buttonHeight = getIntSetting("ui.search.buttons", "height", 35);

			int buttonId = 1;
			// The bar is forced left to right, so button order stays the same in right-to-left
			// languages.
			ViewCompat.setLayoutDirection(bar, ViewCompat.LAYOUT_DIRECTION_LTR);
			// Buttons are built only into an empty bar. On later calls the existing buttons are
			// only restyled by refreshSearchButtons.
			if (bar.getChildCount() == 0)
			{
				searchButtonGroups = new ArrayList<>();
				searchButtons = new ArrayList<>();
				for (SearchGroup group : groups)
				{
					ViewGroup scrollView;
					ViewGroup viewGroup;
					if (isVertical) {
						// In vertical mode the RelativeLayout is both the group container and the
						// buttons' parent. Otherwise a horizontal LinearLayout sits inside a
						// HorizontalScrollView so long rows can scroll.
						viewGroup = scrollView = new RelativeLayout(getActivity());
						viewGroup.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						bar.addView(viewGroup);
					}
					else {
						HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());
						horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						bar.addView(horizontalScrollView);			
						
						scrollView = new LinearLayout(getActivity());
						((LinearLayout)scrollView).setOrientation(LinearLayout.HORIZONTAL);
						horizontalScrollView.addView(scrollView);
					}
					List<SearchItem> items = group.getItems();
					TextView prevView = null;
					for (SearchItem searchItem : items)
					{
						SearchButton btn = createSearchButton(
								buttonWidth, buttonHeight, margin, padding, isVertical);
						String title = StringUtils.normalize(searchItem.getLabel());
						btn.setText(title);
						// Ids keep rising across all groups. With groups of 3 and 2 items the
						// buttons get ids 1 to 5, and button 4 maps to searchButtonGroups index 3,
						// the first item of the second group.
						btn.setId(buttonId++);
						
						if (isVertical) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
							// The first button is pinned to the right edge and each later one is
							// placed left of the previous, so the row fills from right to left.
							if (prevView == null) {
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);							}
							else {
								params.addRule(RelativeLayout.LEFT_OF, prevView.getId());
							}
						
						}
						
						scrollView.addView(btn);
						setButtonListener(btn);
						searchButtonGroups.add(searchItem);
						searchButtons.add(btn);
						prevView = btn;
					}
				}
			}
			refreshSearchButtons();
		}
	}

	protected void refreshSearchButtons() {
		if (searchButtons != null) {
			for (TextView btn : searchButtons)
			{
				// Restyles every button with the stored typeface; it does nothing before
				// buildSearchButtons has created the list.
				applyStyle(getProject(), btn, "ui.search.buttons", buttonTypeface);
			}		
		}
	}

	private SearchButton createSearchButton(int width, int height, int margin, int padding, boolean isVertical) {
		SearchButton btn = new SearchButton(getActivity());
		ViewGroup.MarginLayoutParams params;
		// Both parameter types take the same size and margins; the choice only matches the parent
		// layout type used by buildSearchButtons.
		if (!isVertical) {
			params = new LinearLayout.LayoutParams(width, height);
			params.setMargins(margin, margin, margin, margin);			
		}
		else {
			params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(margin, margin, margin, margin);
		}

		btn.setLayoutParams(params);
		btn.setPadding(padding, padding, padding, padding);
		btn.setSingleLine();
		btn.setGravity(Gravity.CENTER);
		applyStyle(getProject(), btn, "search-input-buttons", buttonTypeface);
		return btn;
	}

	private void setButtonListener(SearchButton btn)
	{
		btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				int buttonId = v.getId();
				// The view id picks the item, which works because ids were assigned as list
				// position plus one.
				SearchItem item = searchButtonGroups.get(buttonId - 1);
				
				String newSearchText = StringUtils.normalize(item.getValue());
				
				onSearchTextSelected(newSearchText);        
			}
        });
	}

	/**
	 * Hook for subclasses; it receives the normalized value of the tapped search item.
	 */
	protected void onSearchTextSelected(String newSearchText) {}
	
	protected void startDownload(DownloadRequest request, boolean showStatus, boolean reloadAppOnError) {
		String requestUrl = request.getUrl();
		// A URL already marked as downloading is ignored, so repeated requests do not enqueue
		// duplicates. Here the mark is cleared only when enqueueing fails.
		if (getScriptureActivity().isDownloading(requestUrl)) {
			return;
		}
        getScriptureActivity().markDownloading(requestUrl);
		
    	MediaSource mediaSource = getSourceFor(request.getKey());
    	String dir = getAudioService().getDirectory(mediaSource);
		String fileName = request.getFileName();
		String fileRoot = "file://" + dir + "/" ;
		String fileUrl = fileRoot + fileName;
        Log.i("Audio", "Download file: " + fileName);
        Uri uri = Uri.parse(requestUrl);
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        FileUtils.createFolders(dir);
        downloadRequest.setDestinationUri(Uri.parse(fileUrl));
        
        // With the "audio-no-media-file" setting on, a no-media marker file is created in the
        // directory.
        if (isSettingEnabled("audio-no-media-file")) {
        	getAudioService().createNoMediaFile(dir);
        }
        
		// The notification title is the per-file description text, and the description line is the
		// app's label.
		downloadRequest.setTitle(getDownloadDescription(request));

	    String description = getString(getActivity().getApplicationInfo().labelRes);
	    downloadRequest.setDescription(description);

	    try {
			long downloadId = getDownloadManager().enqueue(downloadRequest);
			// The DownloadManager id is stored in the settings; onDownloadStarted runs only when
			// showStatus is true.
			getSettings().setDownloadId(downloadId);
			if (showStatus) {
					onDownloadStarted(request, dir, reloadAppOnError);
			}
			
		}
		catch (SecurityException e) {
        	// When permission is denied, the URL mark is cleared so a later attempt can run, and
        	// an error is shown.
        	getScriptureActivity().clearDownloading(requestUrl);
        	e.printStackTrace();
			showError("ERROR: Permission denied to download file");
		}
	}
	
	// Can override to provide special download handling.
	protected void onDownloadStarted(DownloadRequest request, String savePath, boolean reloadAppOnError)
	{
		
	}

	@SuppressLint("NewApi")
	public boolean copyToClipboard(Context context, String text) {
	    try {
	        // Below Honeycomb the legacy text clipboard is used, and from Honeycomb on a plain
	        // text ClipData is set. Any exception returns false, while a missing clipboard service
	        // still returns true.
	        int sdk = Build.VERSION.SDK_INT;
	        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
	            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
	                    .getSystemService(Context.CLIPBOARD_SERVICE);
	            if(clipboard != null) {
					clipboard.setText(text);
				}
	        } else {
	            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
	                    .getSystemService(Context.CLIPBOARD_SERVICE);
	            android.content.ClipData clip = android.content.ClipData
	                    .newPlainText("Copied Text", text);
	            if(clipboard != null) {
					clipboard.setPrimaryClip(clip);
				}
	        }
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	protected ScriptureActivity getScriptureActivity() {
		// Casts the app host, which throws if the host is not a ScriptureActivity.
		return (ScriptureActivity)getApp();
	}
	
	@Override
	protected AppConfig getConfig() {
		return getScriptureContext().getAppConfig();
	}

	protected String getStorageRoot() {
		AppConfig config = getConfig();
		String root = getAppContext().getRoot();
		// The app config turns the app context's root into the storage path that
		// buildUniqueFileName writes into.
		return config.getPath(root);
	}

	protected void openFileOrError(String filename) {
		// The configured directory is a template whose "%filename%" is replaced with the file name
		// part of the argument. A blank template shows the audio not found error instead.
		String name = StringUtils.getFileName(filename);
		String path = getConfig().getDirectory();
		if (StringUtils.isNotBlank(path)) {
			path = path.replace("%filename%", name);
			openFile(path);
		}
		else {
			this.showError(getText("Audio_File_Not_Found"));
		}
	}

	/**
	 * Returns true if the current book collection has a selection and audio preferences are enabled.
	 */
	protected boolean isAutoPlayEnabled() {
		BookCollection collection = getProject().getCurrentBookCollection();
		boolean result = false;
		if (collection != null) {
			// Check that there is a selection
			result = collection.getSelection().isSet();
			if (result) {
				result = getAudioPreferences().isEnabled();
			}
		}
		return result;
	}

	protected boolean isReadOnlyMode()
	{
		return getDrawerActivity().isInterfaceReadOnly();
	}

	protected boolean isPlaying() {
		return getPlayerState() == PlaybackState.PLAYING;
	}

	protected boolean isPlaybackSuspended() {
		PlaybackController controller = getAudioPlayer();
		// False when there is no controller.
		return controller != null && controller.isSuspended();
	}

	protected PlaybackState getPlayerState() {
		PlaybackController controller = getAudioPlayer();
		return (controller != null) ? controller.getState() : PlaybackState.OFF;
	}

	protected boolean checkDownloadPermission(MediaSource source, int requestCode) {
		PermissionHelper helper = new PermissionHelper(getActivity());
		boolean validSource = (source != null);
		// A null source needs no permission and returns true; otherwise PermissionHelper checks
		// access for that source.
		return !validSource || helper.checkAccess(source, requestCode);
	}

	protected boolean requestStoragePermission(int requestCode) {
		PermissionHelper helper = new PermissionHelper(getActivity());
		// Returns only the current grant state. When it is denied, the request is started and its
		// answer arrives later under requestCode.
		boolean allowed = helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!allowed) {
			helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
		}
		return allowed;
	}

	protected void handleDownloadRequest(DownloadRequest request, boolean showStatus, boolean reloadAppOnError) {
		// Resolve the link first if needed
		MediaSource source = getSourceFor(request.getKey());
		// FCBH requests that are not cancelled go to the Downloader queue and finish in
		// onFileReady. A cancelled FCBH request falls through to startDownload with its URL
		// unchanged. DOWNLOAD requests get their URL from getMediaUrl first, and other source
		// types are dropped.
		switch (source.getType()) {
		case FCBH:
			if (!request.isCancelled()) {
				DownloadCallback callback = new DownloadCallback() {
					@Override
					public void onReady(AudioDownloadRequest request) {
						// showStatus and reloadAppOnError are captured by this callback, so they
						// must stay effectively final.
						onFileReady(request, showStatus, reloadAppOnError);
					}
				};
				prepareMediaFile(source, (AudioDownloadRequest)request, showStatus, callback);
				return;
			}
			break;
		case DOWNLOAD:
			request.setUrl(getMediaUrl(source, request.getFileName()));
			break;
		default:
			return;
		}
		// Download file
		startDownload(request, showStatus, reloadAppOnError);
	}

	protected boolean hasProject() {
		return getProject() != null;
	}

	protected boolean shouldAutoDownload() {
		boolean result = false;
		DownloadPolicy policy = getSettings().getDownloadPolicy();
		// AUTOMATIC always downloads, AUTOMATIC_IF_WIFI downloads only when online over Wi-Fi, and
		// any other policy never does.
		switch (policy) {
			case AUTOMATIC:
				result = true;
				break;
			case AUTOMATIC_IF_WIFI:
				if (isOnline() && AppConfig.isWifiConnected(requireContext())) {
					result = true;
				}
				break;
		}
		return result;
	}

	protected SettingsStore getSettings() {
		// Null without a project, so getDefaultSettings and the other settings readers depend on a
		// project being loaded.
		return (hasProject()) ? getProject().getSettingsStore() : null;
	}

	public void setProject(Project project) {
		// Replaces the cached project, so getProject returns it instead of asking the activity.
		this.project = project;
	}

}
