/*
 * Lists each setting of the config with its title and current value in a two-line row. A tap on a
 * list or time setting opens the activity's dialog for it, with the activity as listener, while
 * any other type is handled as an on/off switch whose stored boolean is flipped here before the
 * activity is told. updateSetting redraws all rows from the stored values.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.common.config.settings.Setting;
import app.resources.DrawerActivity;
import app.resources.R;

import org.renvaren.app.lib.common.model.UserSettings;

// The config's settings with their values; a tap changes one.
public class SettingsFragment extends BaseFragment {

    private ArrayAdapter<Setting> adapter;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_settings, container, false);
        // text1 is passed so the base adapter can bind the row; getView then overwrites both
        // lines.
        adapter = new ArrayAdapter<Setting>(requireContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, getConfig().getSettings()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Setting setting = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(setting.getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getValueText(setting));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSettingClicked(adapter.getItem(position));
            }
        });
        return list;
    }

    private UserSettings getValues() {
        return getConfig().getAppDefinition().getUserSettings();
    }

    private boolean isChecked(Setting setting) {
        // parseBoolean gives true only for a case-insensitive "true", so a missing or other
        // default reads as off.
        return getValues().getBoolean(setting.getId(), Boolean.parseBoolean(setting.getDefaultValue()));
    }

    private String getValueText(Setting setting) {
        if (setting.getType() == Setting.Type.CHECKBOX) {
            return getString(isChecked(setting) ? R.string.scr_on : R.string.scr_off);
        }
        // Non-checkbox values show their choice label when one matches, e.g. a stored en with
        // choice en/English shows English; otherwise the raw stored value, such as a time, is
        // shown.
        String value = getValues().getString(setting.getId(), setting.getDefaultValue());
        for (Setting.Choice choice : setting.getChoices()) {
            if (choice.getValue().equals(value)) {
                return choice.getLabel();
            }
        }
        return value;
    }

    private void onSettingClicked(Setting setting) {
        DrawerActivity activity = getDrawerActivity();
        if (setting.getType() == Setting.Type.LIST) {
            activity.showSettingsList(setting, activity);
        } else if (setting.getType() == Setting.Type.TIME) {
            activity.showTimeSettings(setting, activity);
        } else {
            // Toggles from the current value, using the same default as the row text.
            getValues().putBoolean(setting.getId(), !isChecked(setting));
            activity.onSettingChanged(setting);
        }
    }

    // shows the setting's new value (and the titles in a new interface language)
    public void updateSetting(Setting setting) {
        // The setting argument is not used; every row is re-bound. The adapter is null until the
        // view exists, so an earlier call does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
