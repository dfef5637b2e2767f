/*
 * Base for dialogs that edit one setting: a subclass factory stores the setting's position with
 * withIndex, and getSetting looks it up in the hosting DrawerActivity's settings list. The change
 * listener is set by the caller or, after recreation, taken from the activity in onAttach.
 */
package app.resources.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.common.config.settings.Setting;
import app.resources.DrawerActivity;

import org.renvaren.app.android.common.components.SettingChangeListener;
import org.renvaren.app.lib.common.model.UserSettings;

// A dialog that edits the activity's setting at the argument "index".
public abstract class SettingDialogFragment extends DialogFragment {

    protected SettingChangeListener listener;

    /**
     * Generic so each subclass factory gets its own type back without a cast.
     */
    protected static <T extends SettingDialogFragment> T withIndex(T fragment, int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(SettingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context must implement SettingChangeListener here, or the cast throws.
        if (listener == null) {
            // recreated without its listener: the activity hears the change
            listener = (SettingChangeListener) context;
        }
    }

    protected Setting getSetting() {
        return ((DrawerActivity) requireActivity()).getAppConfig().getSettings().get(requireArguments().getInt("index"));
    }

    protected UserSettings getValues() {
        return ((DrawerActivity) requireActivity()).getAppConfig().getAppDefinition().getUserSettings();
    }
}
