/*
 * Offers two buttons that open the system share chooser: one sends a store link for the configured
 * package name as plain text, the other copies the installed APK into the cache and sends it
 * through a content URI. The second checks the storage permission first; when it is missing it is
 * requested with code 203, and nothing is shared until onPermissionGranted runs.
 */
package app.resources.fragments;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.resources.PermissionHelper;
import app.resources.R;
import lib.app.core.shared.common.util.FileUtils;

// Shares the app's store link, or the app's own file.
public class ShareFragment extends BaseFragment {

    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    public int getScreenId() {
        // Overrides the base's 0 so the activity can tell this screen apart.
        return 4;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        Button link = view.findViewById(R.id.btnShareLink);
        link.setText(R.string.scr_share_link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                // The link ends with the package name from the config, not the one of the running
                // context.
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                        + getConfig().getAppPackageName());
                send(intent);
            }
        });
        Button file = view.findViewById(R.id.btnShareApp);
        file.setText(R.string.scr_share_app);
        file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper helper = new PermissionHelper(requireActivity());
                // Android 13 and later never grant it, and the cache folder needs none
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || helper.hasPermission(PERMISSION)) {
                    onPermissionGranted();
                } else {
                    // The answer reaches the activity with code 203; this click shares nothing by
                    // itself.
                    helper.requestPermission(PERMISSION, 203);
                }
            }
        });
        return view;
    }

    // the storage permission is granted, or not asked for: share a copy of the app's file
    public void onPermissionGranted() {
        File folder = new File(requireContext().getCacheDir(), "share");
        // Runs of non-word characters become one underscore, e.g. "My App!" gives My_App_.apk.
        File copy = new File(folder, getConfig().getAppName().replaceAll("\\W+", "_") + ".apk");
        // Made before the output is opened; if it cannot be made, the stream throws and the error
        // is shown.
        folder.mkdirs();
        // sourceDir is the path of the installed APK.
        try (InputStream in = new FileInputStream(requireContext().getApplicationInfo().sourceDir);
             OutputStream out = new FileOutputStream(copy)) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            // On a failed copy the exception message is shown and nothing is shared.
            showError(e.getMessage());
            return;
        }
        // The authority is the package name plus .files, as openFile uses.
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".files", copy);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the cache file through the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send(intent);
    }

    private void send(Intent intent) {
        // The app name serves as both the subject and the chooser title.
        intent.putExtra(Intent.EXTRA_SUBJECT, getConfig().getAppName());
        startActivity(Intent.createChooser(intent, getConfig().getAppName()));
    }
}
