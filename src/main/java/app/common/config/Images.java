/*
 * Images of a menu entry, looked up by exact size, with the first one as the default.
 */
package app.common.config;

import java.util.ArrayList;

public class Images extends ArrayList<ImageInfo> {
    // The image of exactly that size, or null
    public ImageInfo findImage(int width, int height) {
        for (ImageInfo image : this) {
            if (image.getWidth() == width && image.getHeight() == height) {
                return image;
            }
        }
        return null;
    }

    public ImageInfo getDefaultImage() {
        // Returns null when the list is empty.
        return isEmpty() ? null : get(0);
    }
}
