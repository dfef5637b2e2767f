package app.common.config;

// An image file in the assets, and its size in pixels.
public class ImageInfo {
    private final String filename;
    private final int width;
    private final int height;

    /**
     * Width and height are 0 when the config leaves them out.
     */
    public ImageInfo(String filename, int width, int height) {
        this.filename = filename;
        this.width = width;
        this.height = height;
    }

    public String getFilename() {
        return filename;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
