package canon.sdk.rendering;

/**
 * A failure of the rendering and image-processing steps, with a result code for the caller.
 */
public class CAPException extends Exception {

    public enum CAPResultCode {
        FAILED(-1),
        MEMORY_ERROR(-2);

        public final int code;

        CAPResultCode(int code) {
            this.code = code;
        }
    }

    /**
     * @param code    a {@link CAPResultCode} code; callers read only the message
     * @param message the message given back by {@link #getMessage()}
     */
    public CAPException(int code, String message) {
        super(message);
    }
}
