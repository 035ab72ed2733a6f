package canon.sdk.rendering;

/**
 * Result of one rendering request made through SVGRendererClientExt1: the path of the rendered
 * file, or the message the renderer failed with.
 */
public interface SVGRendererCallback {

    void onSuccess(String path);

    void onFailure(String message);
}
