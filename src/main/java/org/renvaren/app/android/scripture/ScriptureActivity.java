/*
 * Runs the scripture app's drawer screen. On create it loads the config reader (the one kept over
 * a rotation, or read anew), builds the project and a ScriptureContext around an
 * AudioFileResolver, and fills the drawer with the config's entries and the shell's entries. Once
 * the permission and access checks pass, it shows the screen of the project's current layout.
 * Drawer taps swap the content frame for a layout, settings, share or users screen. The scripture
 * screens share a set of download URLs with it, and a receiver drops a URL when the download
 * manager reports that download finished.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.text.Bidi;

import app.common.ConfigReader;
import app.common.config.settings.Setting;
import app.resources.DrawerActivity;
import app.resources.SplashHook;
import app.resources.fragments.SettingsFragment;
import lib.app.core.android.common.FileStorage;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.scripture.model.Project;
import lib.shared.app.scripture.model.layout.PaneLayout;
import lib.shared.app.scripture.model.passage.Passages;

import org.renvaren.app.android.common.components.AccessCallback;
import org.renvaren.app.android.scripture.audio.AudioFileResolver;
import org.renvaren.app.android.scripture.audio.FilePathCache;
import org.renvaren.app.android.scripture.audio.PlaybackController;
import org.renvaren.app.android.scripture.base.BaseScriptureFragment;
import org.renvaren.app.android.scripture.layouts.InterlinearFragment;
import org.renvaren.app.android.scripture.layouts.SinglePaneFragment;
import org.renvaren.app.android.scripture.layouts.TwoPaneFragment;

import java.util.HashSet;
import java.util.Set;

// The app: the drawer activity the launcher starts.
public class ScriptureActivity extends DrawerActivity
	implements BaseScriptureFragment.FragmentDestroyedListener, BaseScriptureFragment.ReloadLibraryListener
{
	/**
	 * The two groups let onDrawerItemSelected tell a config entry from a shell entry by its group
	 * id alone.
	 */
	private static final int CONFIG_MENU_GROUP = 1;
	private static final int SHELL_MENU_GROUP = 2;
	/**
	 * Every layout screen uses this one tag, so going from one layout to another replaces the
	 * screen under the same tag.
	 */
	private static final String LAYOUT_TAG = "Fragment-Layout";

	private View contentView;
	private ConfigReader reader;
	private Project project;
	private ScriptureContext scriptureContext;
	/**
	 * Made once per activity; loadLibrary never replaces it, so a library reload keeps the same
	 * player.
	 */
	private final PlaybackController audioPlayer = new PlaybackController();
	private FilePathCache filePathCache;
	/**
	 * URLs marked as downloading. The set lives only in this instance and starts empty when the
	 * activity is created again.
	 */
	private final Set<String> downloads = new HashSet<>();
	// a finished or failed download can be asked for again
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// This is -1 when the intent carries no download id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			// The broadcast holds only the id, so the row is queried to get the URI that the set
			// is keyed by.
			Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					clearDownloading(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
				}
				// Closed whether or not the query found a row.
				cursor.close();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On a rotation this returns the reader from onRetainCustomNonConfigurationInstance; on a
		// first start it is null and the config is read again. It must run before setTitle, which
		// needs the app config that loadLibrary sets.
		loadLibrary((ConfigReader) getLastCustomNonConfigurationInstance());
		setTitle(getAppConfig().getAppName());
		createProgressDialog();
		ensureContentView();
		setupDrawer(R.id.drawer_layout, R.id.nav_view);
		fillDrawer();
		getNavigationView().setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item)
			{
				return onDrawerItemSelected(item);
			}
		});
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		applyDrawerTheme();
		applyStatusBarColor();
		applyLayoutDirection();
		applyKeepScreenOn();
		ensureAppReady();
		initAnalytics();
		// in front from its creation on, so that a recreated activity shows the trial and access messages
		getAppComponent().onActivityResumed();
		checkTrialExpiry();
		// The drawer stays locked until onReady unlocks it, so it remains locked when access is
		// refused.
		lockDrawer();
		if (!isFinishing())
		{
			checkPermissionsAndAccess(new AccessCallback()
			{
				@Override
				public void onAccessChecked(boolean granted)
				{
					if (granted)
					{
						onReady();
					}
				}
			});
		}
		IntentFilter downloadDone = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Android 13 added the export flag. The completion broadcast comes from the system's
		// download manager, so the receiver is registered as exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(downloadReceiver, downloadDone, Context.RECEIVER_EXPORTED);
		}
		else
		{
			registerReceiver(downloadReceiver, downloadDone);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, so a destroyed activity keeps no receiver.
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	// the config's menu entries, then the screens of the shell
	private void fillDrawer()
	{
		Menu menu = getNavigationView().getMenu();
		// Cleared first, because onScreenChanged refills the drawer and would otherwise add the
		// entries a second time.
		menu.clear();
		addMenuItems(menu, CONFIG_MENU_GROUP);
		addShellItem(menu, R.id.menu_single_pane, "Layout_Single_Pane");
		addShellItem(menu, R.id.menu_two_pane, "Layout_Two_Pane");
		addShellItem(menu, R.id.menu_interlinear, "Layout_Interlinear");
		addShellItem(menu, R.id.menu_settings, "Menu_Settings");
		addShellItem(menu, R.id.menu_share, "Menu_Share");
		if (isCodeRequired())
		{
			// The users entry is added only when a code is required.
			addShellItem(menu, R.id.menu_users, "Menu_Users");
		}
	}

	private void addShellItem(Menu menu, int itemId, String key)
	{
		// An order of 2000 plus the current size puts the shell entries after the config entries,
		// in the order they are added. For example, with three config entries the first shell item
		// gets order 2003. The title starts empty and is then set from the key.
		MenuItem item = menu.add(SHELL_MENU_GROUP, itemId, 2000 + menu.size(), "");
		setMenuItemTitle(item, key, null);
	}

	private boolean onDrawerItemSelected(MenuItem item)
	{
		closeDrawer();
		if (item.getGroupId() == CONFIG_MENU_GROUP)
		{
			// A config entry's item id minus 1000 is its index in the config's menu entries.
			handleMenuItem(getAppConfig().getAppDefinition().getMenuEntries().get(item.getItemId() - 1000));
		}
		else if (item.getItemId() == R.id.menu_single_pane)
		{
			showLayoutScreen(PaneLayout.SINGLE_PANE);
		}
		else if (item.getItemId() == R.id.menu_two_pane)
		{
			showLayoutScreen(PaneLayout.TWO_PANE);
		}
		else if (item.getItemId() == R.id.menu_interlinear)
		{
			showLayoutScreen(PaneLayout.VERSE_BY_VERSE);
		}
		else if (item.getItemId() == R.id.menu_settings)
		{
			replaceFragment(SettingsFragment.newInstance(), "Fragment-Settings");
			// Settings is not a layout screen, so the drawer and direction are refreshed here by
			// hand.
			onScreenChanged();
		}
		else if (item.getItemId() == R.id.menu_share)
		{
			showShareFragment();
		}
		else if (item.getItemId() == R.id.menu_users)
		{
			showPinCodeEntry();
		}
		// Every tap counts as handled, including an id that matches no branch.
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Run after the state is restored, so the toggle's indicator matches whether the drawer is
		// open.
		getDrawerToggle().syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle gets the tap first, so the home button opens the drawer.
		return getDrawerToggle().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public View getContentView()
	{
		if (contentView == null)
		{
			// Inflated once without a parent; every later call returns the same view.
			contentView = getLayoutInflater().inflate(R.layout.activity_drawer, null);
		}
		return contentView;
	}

	@Override
	protected int getContentFrameId()
	{
		return R.id.content_frame;
	}

	// the splash is the loading dialog: a message that must be read hides it
	@Override
	protected SplashHook getSplashHook()
	{
		return new SplashHook()
		{
			@Override
			public void pause()
			{
				dismissDialog();
			}
		};
	}

	// the direction the app's name is written in
	@Override
	protected int getTextDirection()
	{
		String name = getAppConfig().getAppName();
		// The base direction defaults to left-to-right, so a null name, or a name with no strongly
		// directional letters, gives LTR. A name whose first strong letter is right-to-left, such
		// as an Arabic one, gives RTL.
		boolean rtl = name != null && !new Bidi(name, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
		return rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
	}

	@Override
	protected void onReady()
	{
		dismissDialog();
		unlockDrawer();
		showActionBar();
		// the app opens on the screen of the current layout; a restored screen stays
		getSupportFragmentManager().executePendingTransactions();
		if (getSupportFragmentManager().findFragmentById(getContentFrameId()) == null)
		{
			getSupportFragmentManager().beginTransaction()
				.replace(getContentFrameId(), newLayoutScreen(project.getCurrentLayout()), LAYOUT_TAG)
				.commitAllowingStateLoss();
		}
	}

	// the screen that chooses the book collections of a layout's panes
	private Fragment newLayoutScreen(PaneLayout layout)
	{
		Passages passages = new Passages();
		passages.addAll(project.getBookCollections());
		// Any layout other than TWO_PANE and VERSE_BY_VERSE, including SINGLE_PANE, gets the
		// single pane screen.
		switch (layout)
		{
			case TWO_PANE:
				return TwoPaneFragment.newInstance(passages);
			case VERSE_BY_VERSE:
				return InterlinearFragment.newInstance(passages);
			default:
				return SinglePaneFragment.newInstance(passages);
		}
	}

	// the screen sets its layout as the current one when it resumes
	private void showLayoutScreen(PaneLayout layout)
	{
		replaceFragment(newLayoutScreen(layout), LAYOUT_TAG);
	}

	// retitles the drawer and turns the layout to the current interface language
	@Override
	protected void onScreenChanged()
	{
		fillDrawer();
		applyMenuFonts();
		// The indicator shows only when shouldShowMenu allows it.
		getDrawerToggle().setDrawerIndicatorEnabled(shouldShowMenu());
		applyLayoutDirection();
	}

	@Override
	public void onSettingChanged(Setting option)
	{
		super.onSettingChanged(option);
		// Only this setting needs the activity's own handling; the superclass handles the rest.
		if ("keep-screen-on".equals(option.getId()))
		{
			applyKeepScreenOn();
		}
	}

	// the config the activity kept, or the config read again: the project and the scripture screens' context
	private void loadLibrary(ConfigReader kept)
	{
		// Replaces the reader, config, project and context together. The audio player, the path
		// cache and the download set are kept.
		reader = (kept != null) ? kept : ConfigReader.load(this);
		setAppConfig(reader.getAppConfig());
		project = reader.getProject();
		// The resolver is bound to this project, so each reload builds a new one.
		scriptureContext = new ScriptureContext(reader.getAppConfig(),
			new AudioFileResolver(this, project, new FileStorage(this)));
	}

	public Project getProject()
	{
		return project;
	}

	public ScriptureContext getScriptureContext()
	{
		return scriptureContext;
	}

	public PlaybackController getAudioPlayer()
	{
		return audioPlayer;
	}

	public FilePathCache getFilePathCache()
	{
		if (filePathCache == null)
		{
			// Created the first time it is asked for.
			filePathCache = new FilePathCache(this);
		}
		return filePathCache;
	}

	// audio can be played or downloaded when the project has an enabled media source
	public boolean isDownloadEnabled()
	{
		if (project != null)
		{
			// The first enabled source ends the search. A null project, or no enabled source,
			// gives false.
			for (MediaSource source : project.getSettingsStore().getMediaSources())
			{
				if (source.isEnabled())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDownloading(String url)
	{
		return downloads.contains(url);
	}

	public void markDownloading(String url)
	{
		downloads.add(url);
	}

	public void clearDownloading(String url)
	{
		downloads.remove(url);
	}

	// keeps the file paths the screen found
	@Override
	public void onFragmentDestroyed(BaseScriptureFragment frag)
	{
		// Still null if no screen ever asked for the cache, and then there is nothing to save.
		if (filePathCache != null)
		{
			filePathCache.saveCache();
		}
	}

	// reads the config again and rebuilds the project
	@Override
	public void onReloadLibrary()
	{
		// Passing null forces a fresh read, and the field that
		// onRetainCustomNonConfigurationInstance returns now holds the new reader.
		loadLibrary(null);
	}

	// the config, the project and its choices outlive a rotation
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The object returned here comes back through getLastCustomNonConfigurationInstance in the
		// next onCreate.
		return reader;
	}
}
