/*
 * Shows the device id from the listener beside a code field; OK asks the listener whether the
 * trimmed code is valid, then either closes and reports it or shows an error. The listener is set
 * by the caller and lives only in a field, while the status bar height travels in the arguments,
 * so a dialog recreated after a configuration change has no listener and closes itself. Cancel,
 * back press and touching outside all end in onCancelled.
 */
package app.resources.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.resources.R;
import lib.app.core.shared.common.util.StringUtils;

// Asks for the access code of this device; the listener checks it.
public class AccessCodeDialogFragment extends DialogFragment {

    /**
     * The dialog holds no codes of its own: the shown id and every validity check come from these
     * methods.
     */
    public interface Listener {
        void onCodeAccepted(String text);

        boolean isCodeValid(String text);

        void onCancelled();

        String getDeviceId();
    }

    private Listener listener;

    public static AccessCodeDialogFragment newInstance(int statusBarHeight) {
        AccessCodeDialogFragment fragment = new AccessCodeDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the extra top padding survives recreation, unlike the listener.
        args.putInt("status-bar-height", statusBarHeight);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_access_code, container, false);
        if (listener == null) {
            // recreated without its listener: the activity shows a new dialog
            dismissAllowingStateLoss();
            return view;
        }
        // Pushes the content below the status bar by adding its height to the layout's own top
        // padding.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + requireArguments().getInt("status-bar-height"),
                view.getPaddingRight(), view.getPaddingBottom());
        TextView deviceId = view.findViewById(R.id.lblDeviceId);
        deviceId.setText(getString(R.string.scr_device_id, StringUtils.groupCharacters(listener.getDeviceId(), 2)));
        final EditText code = view.findViewById(R.id.edtCode);
        code.setHint(R.string.scr_code_hint);
        final TextView error = view.findViewById(R.id.lblError);
        Button ok = view.findViewById(R.id.btnOk);
        ok.setText(R.string.scr_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = code.getText().toString().trim();
                // Dismiss comes first, so the dialog is already closing when the listener acts on
                // the accepted code.
                if (listener.isCodeValid(text)) {
                    dismiss();
                    listener.onCodeAccepted(text);
                } else {
                    error.setText(R.string.scr_code_wrong);
                }
            }
        });
        Button cancel = view.findViewById(R.id.btnCancel);
        cancel.setText(R.string.scr_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not call onCancel, so onCancelled fires once here and not twice.
                dismiss();
                listener.onCancelled();
            }
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached on back press or an outside touch, which bypass the Cancel button.
        super.onCancel(dialog);
        listener.onCancelled();
    }
}
