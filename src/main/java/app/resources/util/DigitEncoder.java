package app.resources.util;

// Turns a text (a device id) into digits, mixed with a key.
public class DigitEncoder {
    private final String key;

    public DigitEncoder(String key) {
        this.key = key != null ? key : "";
    }

    public String encode(String text) {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            int k = key.isEmpty() ? 0 : key.charAt(index % key.length());
            sb.append((char) ('0' + (text.charAt(index) * 7 + k) % 10));
        }
        return sb.toString();
    }
}
