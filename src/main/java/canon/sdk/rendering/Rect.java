package canon.sdk.rendering;

/**
 * A place for an image on a page: width and height are the size the image must have there,
 * actualWidth and actualHeight the size the processed image has now.
 */
public class Rect {
    public int width;
    public int height;
    public int actualWidth;
    public int actualHeight;

    public Rect(int width_, int height_, int actualWidth_, int actualHeight_) {
        width = width_;
        height = height_;
        actualWidth = actualWidth_;
        actualHeight = actualHeight_;
    }
}
