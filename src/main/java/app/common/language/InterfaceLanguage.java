/*
 * An interface language: its code, its text direction and a font size percentage. ConfigReader
 * builds it from "interface-languages", with right-to-left defaulting to false and the size to
 * 100.
 */
package app.common.language;

public class InterfaceLanguage {
    private final String code;
    private final WritingSystem writingSystem;
    private final int fontSizePercent;

    public InterfaceLanguage(String code, boolean rightToLeft, int fontSizePercent) {
        this.code = code;
        this.writingSystem = new WritingSystem(rightToLeft);
        this.fontSizePercent = fontSizePercent;
    }

    public String getCode() {
        return code;
    }

    public WritingSystem getWritingSystem() {
        return writingSystem;
    }

    public int getFontSizePercent() {
        return fontSizePercent;
    }

    public static class WritingSystem {
        private final boolean rightToLeft;

        /**
         * Package-private, so only InterfaceLanguage creates it.
         */
        WritingSystem(boolean rightToLeft) {
            this.rightToLeft = rightToLeft;
        }

        public boolean isRightToLeft() {
            return rightToLeft;
        }
    }
}
