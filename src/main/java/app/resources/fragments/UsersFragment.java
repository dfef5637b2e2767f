/*
 * One screen with two uses chosen by the mode argument, which is also its screen id. In register
 * mode OK stores a non-empty name in the user settings and tells the listener it is finished; in
 * the other mode OK turns the typed device id into an access code through the listener and shows
 * it. The listener lives only in a field, so a recreated screen leaves at once.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.R;

// Mode 24: the user registers with a name. Mode 22: shows the access code of a device id.
public class UsersFragment extends BaseFragment {

    public interface Listener {
        void onFinished();

        String getAccessCode(String text);
    }

    private Listener listener;

    public static UsersFragment newInstance(int mode) {
        UsersFragment fragment = new UsersFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getScreenId() {
        // The mode passed to newInstance doubles as the screen id.
        return requireArguments().getInt("mode");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        if (listener == null) {
            // recreated without its listener: back to the screen before
            getParentFragmentManager().popBackStack();
            return view;
        }
        // Any mode other than 24 is handled as the device id lookup.
        final boolean register = getScreenId() == 24;
        TextView title = view.findViewById(R.id.lblTitle);
        title.setText(register ? R.string.scr_register : R.string.scr_add_user);
        final EditText input = view.findViewById(R.id.edtName);
        input.setHint(register ? R.string.scr_name_hint : R.string.scr_device_hint);
        final TextView result = view.findViewById(R.id.lblResult);
        TextView ok = view.findViewById(R.id.btnOk);
        ok.setText(R.string.scr_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (register && text.isEmpty()) {
                    result.setText(R.string.scr_name_empty);
                } else if (register) {
                    // Stored in the same user settings store that the settings screens read and
                    // write.
                    getConfig().getAppDefinition().getUserSettings().putString("registered-user-id", text);
                    listener.onFinished();
                } else if (!text.isEmpty()) {
                    // Spaces are removed first, so an id typed with spaces between groups gives
                    // the same code; an empty entry does nothing.
                    result.setText(listener.getAccessCode(text.replace(" ", "")));
                }
            }
        });
        return view;
    }
}
