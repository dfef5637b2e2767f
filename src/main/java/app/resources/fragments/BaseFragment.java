/*
 * Gives the app's screens shared access to their host activity, the config, translations, styling
 * and device facts, plus one blocking progress dialog and a way to open files in other apps. Most
 * helpers reach the config through the host, so they work only while the fragment is attached to a
 * DrawerActivity. showProgress replaces any dialog already showing, and dismissProgress closes and
 * forgets it.
 */
package app.resources.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Locale;

import app.common.AppConfig;
import app.common.AppDefinition;
import app.common.util.Translations;
import app.resources.DrawerActivity;
import app.resources.PlatformHelper;
import app.resources.util.UiUtils;
import lib.app.core.android.common.io.PathUtils;
import lib.app.core.shared.common.media.MediaSource;
import lib.app.core.shared.scripture.model.Project;

import org.renvaren.app.android.common.ui.ProgressDialogConfig;
import org.renvaren.app.android.common.ui.ProgressDialogHandle;
import org.renvaren.app.lib.common.AppContext;
import org.renvaren.app.lib.common.model.ProgressAction;
import org.renvaren.app.lib.common.model.ProgressStyle;

// The base of the app's screens: what they ask of the activity, the config and the device.
public class BaseFragment extends Fragment {
    /**
     * The open progress dialog, or null; its cancel button hands this handle to the listener.
     */
    private ProgressDialogHandle progressHandle;

    // the screen number the activity keeps while this fragment shows; 0 = none
    public int getScreenId() {
        return 0;
    }

    protected DrawerActivity getDrawerActivity() {
        // Null when detached or hosted by another activity; showError checks for this, getConfig
        // does not.
        return getActivity() instanceof DrawerActivity ? (DrawerActivity) getActivity() : null;
    }

    protected DrawerActivity getApp() {
        return getDrawerActivity();
    }

    protected AppContext getAppContext() {
        // Requires the application object to implement AppContext, else the cast throws.
        return (AppContext) requireActivity().getApplication();
    }

    protected AppConfig getConfig() {
        // Needs a DrawerActivity host; without one this call fails with a NullPointerException.
        return getDrawerActivity().getAppConfig();
    }

    protected String getText(String key) {
        return Translations.INSTANCE.translate(key);
    }

    protected int toPixels(int dp) {
        return UiUtils.dpToPx(requireContext(), dp);
    }

    protected PlatformHelper getFontProvider() {
        return PlatformHelper.INSTANCE;
    }

    protected void applyStyle(TextView view, String selector) {
        // The typeface is null when the selector has no font-family; a font file in assets/fonts
        // is tried before a system family.
        Typeface typeface = getFontProvider().getTypeface(getConfig(), selector, requireContext());
        UiUtils.applyStyle(getConfig().getAppDefinition(), view, selector, typeface);
    }

    protected void applyStyle(Project project, TextView view, String selector, Typeface typeface) {
        UiUtils.applyStyle(project.getSettingsStore(), view, selector, typeface);
    }

    // a user setting that is on; a feature of the app turns it on by default
    protected boolean isSettingEnabled(String id) {
        AppDefinition app = getConfig().getAppDefinition();
        // A stored value wins, even false; only a missing setting falls back to the feature flag.
        return app.getUserSettings().getBoolean(id, app.hasFeature(id));
    }

    public void showProgress(ProgressDialogConfig config) {
        // Closes any earlier dialog first, so only one is held and none is left open behind the
        // new one.
        dismissProgress();
        ProgressBar bar = new ProgressBar(requireContext());
        bar.setIndeterminate(config.getStyle() == ProgressStyle.INDETERMINATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(config.getTitle()).setMessage(config.getMessage()).setView(bar).setCancelable(false);
        if (config.getActions().contains(ProgressAction.CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (config.getListener() != null) {
                        // Reads the field at click time, which holds this dialog's handle unless a
                        // later showProgress replaced it.
                        config.getListener().onAction(progressHandle, ProgressAction.CANCEL);
                    }
                }
            });
        }
        progressHandle = new ProgressDialogHandle(builder.show());
    }

    public void dismissProgress() {
        if (progressHandle != null) {
            progressHandle.dismiss();
            progressHandle = null;
        }
    }

    protected void showError(String message) {
        DrawerActivity activity = getDrawerActivity();
        if (activity != null) {
            activity.showAlert(getConfig().getAppName(), message);
        }
    }

    // opens a file (a path or a URI) in the app the device has for its type
    protected void openFile(String path) {
        Uri uri = path.contains("://") ? Uri.parse(path) : FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".files", new File(path));
        // Takes the text after the last dot, e.g. /x/Book.PDF gives pdf and so application/pdf;
        // with no dot the whole path is looked up.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // Lets the viewer read a content URI it has no permission of its own for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles this type, so the path itself is shown as the error text.
            showError(path);
        }
    }

    protected boolean isOnline() {
        return AppConfig.getConnectedNetwork(requireContext()) != null;
    }

    protected DownloadManager getDownloadManager() {
        return (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // the source's base URL joined with the file name
    protected String getMediaUrl(MediaSource source, String fileName) {
        return PathUtils.append(source.getBaseUrl(), fileName);
    }

    protected int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    // the text size (px) of the screen's body text: 14sp
    protected int getTextSize() {
        // 14sp scaled by density and font scale, then rounded; e.g. at a scaled density of 2.0 it
        // gives 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    protected boolean isPortrait() {
        // Anything but landscape counts as portrait, including an undefined orientation.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isAudioEnabled() {
        // Off unless a subclass overrides it.
        return false;
    }
}
