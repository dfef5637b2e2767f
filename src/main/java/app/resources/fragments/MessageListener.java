/*
 * Hears the message dialog's answers: an option checked or unchecked by its index, or a pressed
 * button.
 */
package app.resources.fragments;

import app.common.config.DialogButton;

public interface MessageListener {
    void onOptionSelected(MessageDialogFragment fragment, int index, boolean checked);

    void onButtonClicked(MessageDialogFragment fragment, DialogButton button);
}
