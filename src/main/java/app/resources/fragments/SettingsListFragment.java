/*
 * Builds a single-choice dialog from the choices of the setting at the stored index, with the
 * stored or default value preselected. Picking an item saves its value, closes the dialog and
 * notifies the listener.
 */
package app.resources.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import app.common.config.settings.Setting;

import org.renvaren.app.lib.common.model.UserSettings;

// Lets the user choose one of a list setting's choices.
public class SettingsListFragment extends SettingDialogFragment {

    public static SettingsListFragment newInstance(int index) {
        return withIndex(new SettingsListFragment(), index);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Setting setting = getSetting();
        final UserSettings values = getValues();
        final List<Setting.Choice> choices = setting.getChoices();
        String value = values.getString(setting.getId(), setting.getDefaultValue());
        String[] labels = new String[choices.size()];
        // Stays -1 when no choice matches, so nothing is preselected; with duplicate values the
        // last match wins.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).getLabel();
            if (choices.get(i).getValue().equals(value)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireActivity()).setTitle(setting.getTitle())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the listener is told, so the listener reads the new value.
                        values.putString(setting.getId(), choices.get(which).getValue());
                        dismiss();
                        listener.onSettingChanged(setting);
                    }
                }).create();
    }
}
