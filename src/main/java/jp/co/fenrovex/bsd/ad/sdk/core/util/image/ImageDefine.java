package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

/**
 * Image processing of Constants.
 */
public class ImageDefine {
    /** RATIO_PREVIEW . */
    public static final int RATIO_PREVIEW = 5;
    /**	ON_MEMORY_SIZE . */
	public static final int ON_MEMORY_SIZE = 200;
    /** THUMBNAIL_SIZE	. */
	public static final int THUMBNAIL_SIZE	= 100;

}
