/*
 * Opens a 24-hour time picker at the setting's stored or default time and, once a time is set,
 * stores it back as zero-padded hours and minutes and notifies the listener.
 */
package app.resources.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.common.config.settings.Setting;

import org.renvaren.app.lib.common.model.UserSettings;

// Lets the user choose the time ("HH:mm") of a time setting.
public class SettingsTimeFragment extends SettingDialogFragment {

    public static SettingsTimeFragment newInstance(int index) {
        return withIndex(new SettingsTimeFragment(), index);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Setting setting = getSetting();
        final UserSettings values = getValues();
        // The value must hold two numbers split by a colon, e.g. 07:30 gives hour 7 and minute 30;
        // anything else makes parseInt or the array index throw.
        String[] time = values.getString(setting.getId(), setting.getDefaultValue()).split(":");
        TimePickerDialog dialog = new TimePickerDialog(requireActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Locale.ROOT keeps ASCII digits, and the padding turns hour 7, minute 5 into
                // 07:05.
                values.putString(setting.getId(), String.format(Locale.ROOT, "%02d:%02d", hour, minute));
                listener.onSettingChanged(setting);
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true);
        dialog.setTitle(setting.getTitle());
        return dialog;
    }
}
