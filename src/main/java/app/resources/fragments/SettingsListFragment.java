package app.resources.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.common.config.settings.Setting;
import app.resources.DrawerActivity;

import org.renvaren.app.android.common.components.SettingChangeListener;
import org.renvaren.app.lib.common.model.UserSettings;

// Lets the user choose one of a list setting's choices.
public class SettingsListFragment extends DialogFragment {

    private SettingChangeListener listener;

    public static SettingsListFragment newInstance(int index) {
        SettingsListFragment fragment = new SettingsListFragment();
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
        final List<Setting.Choice> choices = setting.getChoices();
        String value = values.getString(setting.getId(), setting.getDefaultValue());
        String[] labels = new String[choices.size()];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).getLabel();
            if (choices.get(i).getValue().equals(value)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(activity).setTitle(setting.getTitle())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    values.putString(setting.getId(), choices.get(which).getValue());
                    dismiss();
                    listener.onSettingChanged(setting);
                }).create();
    }
}
