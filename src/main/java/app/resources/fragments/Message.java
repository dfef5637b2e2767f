package app.resources.fragments;

import java.util.EnumSet;

import app.common.config.DialogButton;

// What the message dialog shows: a title, a text, its buttons and who hears them.
public class Message {
    private final String title;
    private final String text;
    private EnumSet<DialogButton> buttons = EnumSet.noneOf(DialogButton.class);
    private MessageListener listener;

    public Message(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getText() {
        return text;
    }

    // a message with a text also goes to the log
    public boolean isLogged() {
        return text != null && !text.isEmpty();
    }

    public EnumSet<DialogButton> getButtons() {
        return buttons;
    }

    public void setButtons(EnumSet<DialogButton> buttons) {
        this.buttons = buttons;
    }

    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
