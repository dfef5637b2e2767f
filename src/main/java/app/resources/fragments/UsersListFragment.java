/*
 * Shows one line per device in the access config: the user id, a colon, and the device id passed
 * through groupCharacters with 2.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.common.config.Device;
import app.resources.R;
import lib.app.core.shared.common.util.StringUtils;

// The users of the access config and their devices.
public class UsersListFragment extends BaseFragment {

    private ArrayAdapter<String> adapter;

    public static UsersListFragment newInstance() {
        return new UsersListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_users_list, container, false);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // Called after setAdapter, so the first fill lands in the list.
        refresh();
        return list;
    }

    /**
     * Rebuilds the whole list from the config each time; before the view exists the adapter is
     * null and nothing happens.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.clear();
            for (Device device : getConfig().getAppDefinition().getAccessConfig().getDevices()) {
                adapter.add(device.getUserId() + ": " + StringUtils.groupCharacters(device.getId(), 2));
            }
        }
    }
}
