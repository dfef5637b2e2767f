/*
 * Checks the typed PIN against the PIN in the config's access settings and reacts according to the
 * mode argument. A wrong or empty entry shows an error; with a correct PIN, mode 2 leaves by
 * popping the back stack, and any other mode hides the PIN field and OK and reveals two option
 * buttons. Those buttons report their fixed index to the hosting activity.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.R;

// Asks for the PIN; mode 1 then offers the users' options, mode 2 just closes.
public class PinEntryFragment extends BaseFragment {

    public interface Listener {
        void onUsersOptionSelected(int index);
    }

    public static PinEntryFragment newInstance(int mode) {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_entry, container, false);
        final EditText pin = view.findViewById(R.id.edtPin);
        pin.setHint(R.string.scr_pin_hint);
        final TextView error = view.findViewById(R.id.lblError);
        final Button ok = view.findViewById(R.id.btnOk);
        // Option indexes are 1 for adding a user and 2 for the users list; both stay as the layout
        // sets them until a correct PIN makes them visible.
        final Button addUser = option(view, R.id.btnAddUser, R.string.scr_add_user, 1);
        final Button users = option(view, R.id.btnUsers, R.string.scr_users, 2);
        ok.setText(R.string.scr_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = pin.getText().toString();
                // The field is cleared on every attempt, right or wrong.
                pin.setText("");
                // An empty entry is always rejected, so an empty configured PIN can never be
                // matched.
                if (text.isEmpty() || !text.equals(getConfig().getAppDefinition().getAccessConfig().getPin())) {
                    error.setText(R.string.scr_pin_wrong);
                } else if (requireArguments().getInt("mode") == 2) {
                    getParentFragmentManager().popBackStack();
                } else {
                    error.setText("");
                    pin.setVisibility(View.GONE);
                    ok.setVisibility(View.GONE);
                    addUser.setVisibility(View.VISIBLE);
                    users.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    private Button option(View view, int id, int textId, final int index) {
        Button button = view.findViewById(id);
        button.setText(textId);
        // The activity is cast at click time, so a host that does not implement Listener throws a
        // ClassCastException only then.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Listener) requireActivity()).onUsersOptionSelected(index);
            }
        });
        return button;
    }
}
