package app.resources.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import app.common.config.settings.Setting;
import app.resources.DrawerActivity;

import org.renvaren.app.android.common.components.SettingChangeListener;
import org.renvaren.app.lib.common.model.UserSettings;

// Lets the user choose the time ("HH:mm") of a time setting.
public class SettingsTimeFragment extends DialogFragment {

    private SettingChangeListener listener;

    public static SettingsTimeFragment newInstance(int index) {
        SettingsTimeFragment fragment = new SettingsTimeFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SettingChangeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DrawerActivity activity = (DrawerActivity) requireActivity();
        final Setting setting = activity.getAppConfig().getSettings().get(requireArguments().getInt("index"));
        final UserSettings values = activity.getAppConfig().getAppDefinition().getUserSettings();
        String[] time = values.getString(setting.getId(), setting.getDefaultValue()).split(":");
        TimePickerDialog dialog = new TimePickerDialog(activity, (view, hour, minute) -> {
            values.putString(setting.getId(), String.format(Locale.ROOT, "%02d:%02d", hour, minute));
            listener.onSettingChanged(setting);
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true);
        dialog.setTitle(setting.getTitle());
        return dialog;
    }
}
