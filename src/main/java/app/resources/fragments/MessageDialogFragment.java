/*
 * Builds a dialog from a Message kept in a field rather than in the arguments, so a recreated
 * instance has none and dismisses itself. The caller may call setProgress before or after the view
 * exists; the value is stored and applied once the progress bar is found. The OK button, shown
 * only when the message lists it, closes the dialog and then tells the message's listener, if any.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.config.DialogButton;
import app.resources.R;

// Shows a Message: title, text, OK, and a progress bar once setProgress is called.
public class MessageDialogFragment extends DialogFragment {
    private Message message;
    private ProgressBar progressBar;
    /**
     * Negative means no progress has been set yet, so the bar is left as the layout defines it.
     */
    private int progress = -1;

    public static MessageDialogFragment newInstance(Message message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.message = message;
        // Back press and outside touches cannot close it; only OK or the caller can.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (message == null) {
            // recreated without its message
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Skips binding when the message is missing; onCreate has already asked for dismissal.
        if (message == null) {
            return view;
        }
        TextView title = view.findViewById(R.id.message_title);
        title.setText(message.getTitle());
        title.setVisibility(message.hasTitle() ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.message_text)).setText(message.getText());
        progressBar = view.findViewById(R.id.message_progress);
        // Replays a value that was set before the view existed.
        if (progress >= 0) {
            setProgress(progress);
        }
        Button ok = view.findViewById(R.id.message_ok);
        ok.setVisibility(message.getButtons().contains(DialogButton.OK) ? View.VISIBLE : View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (message.getListener() != null) {
                    message.getListener().onButtonClicked(MessageDialogFragment.this, DialogButton.OK);
                }
            }
        });
        return view;
    }

    public void setProgress(int value) {
        progress = value;
        // Before onCreateView the bar is null, so the value only waits in the progress field.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(value);
        }
    }
}
