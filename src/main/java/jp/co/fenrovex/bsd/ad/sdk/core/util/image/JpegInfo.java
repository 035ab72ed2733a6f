package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * JPEG metadata.
 * <p>
 *     Currently this class supports only baseline format.
 * </p>
 */
public class JpegInfo implements Parcelable {

    /** Image is not oriented */
    public  static final int EXIF_ORIENTATION_UNDEFINED         = -1;
    /** Image is oriented normally */
    public  static final int EXIF_ORIENTATION_1_HORIZONTAL      = 1;
    /** Image is flipped horizontal */
    public  static final int EXIF_ORIENTATION_2_MIRROR_HORIZONTAL       = 2;
    /** Image is rotated 180 */
    public  static final int EXIF_ORIENTATION_3_ROTATE_180      = 3;
    /** Image is flipped vertical */
    public  static final int EXIF_ORIENTATION_4_MIRROR_VERTICAL = 4;
    /** Image is flipped horizontally and rotated 270 CW */
    public  static final int EXIF_ORIENTATION_5_MIRROR_HORIZONTAL_AND_ROTATE_270_CW = 5;
    /** Image is rotated 90 CW */
    public  static final int EXIF_ORIENTATION_6_90_CW           = 6;
    /** Image is flipped horizontally and rotated 90 CW */
    public  static final int EXIF_ORIENTATION_7_MIRROR_HORIZONTAL_AND_ROTATE_90_CW = 7;
    /** Image is rotated 270 CW */
    public static final int EXIF_ORIENTATION_8_Rotate_270_CW    = 8;

    // =========================================================================
    // Private fields
    // =========================================================================
    /**
     * Baseline metadata.
     * <p>
     * It does not extract all information of the image header.
     * </p>
     */
    private BaselineInfo mBaselineInfo;
    /** Exif orientation. */
    private int mExifOrientation = EXIF_ORIENTATION_UNDEFINED;
    /** MARKER bytes size. */
    private static final int SEGMENT_BYTES_SIZE = 2;

    // =========================================================================
    // Constructor
    // =========================================================================
    private JpegInfo() {
        // Only created by parseHeader
    }

    /**
     * Creates an JpegInfo from a parcel.
     * This is used for re-creating the object when it is sent
     * through an Intent.
     *
     * @param in the parcel containing the data to be extracted
     */
    private JpegInfo(Parcel in) {
        mBaselineInfo = in.readParcelable(JpegInfo.class.getClassLoader());
        mExifOrientation = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mBaselineInfo, 0);
        dest.writeInt(mExifOrientation);
    }

    /** {@link android.os.Parcelable.Creator} */
    public static final Parcelable.Creator<JpegInfo> CREATOR
            = new Parcelable.Creator<JpegInfo>() {
        @Override
        public JpegInfo createFromParcel(final Parcel in) {
            return new JpegInfo(in);
        }

        @Override
        public JpegInfo[] newArray(final int size) {
            return new JpegInfo[size];
        }
    };

    // =========================================================================
    // Public methods
    // =========================================================================
    /**
     * Baseline metadata.
     * <p>
     * It does not extract all information of the image header.
     * </p>
     * @return {@code null} if it can't acquire baseline information.
     */
    @Nullable
    public BaselineInfo getBaselineInfo() {
        return mBaselineInfo;
    }

    /**
     * Return exif orientation.
     *
     * @return  {@link #EXIF_ORIENTATION_1_HORIZONTAL},
     *          {@link #EXIF_ORIENTATION_2_MIRROR_HORIZONTAL},
     *          {@link #EXIF_ORIENTATION_3_ROTATE_180},
     *          {@link #EXIF_ORIENTATION_4_MIRROR_VERTICAL},
     *          {@link #EXIF_ORIENTATION_5_MIRROR_HORIZONTAL_AND_ROTATE_270_CW},
     *          {@link #EXIF_ORIENTATION_6_90_CW},
     *          {@link #EXIF_ORIENTATION_7_MIRROR_HORIZONTAL_AND_ROTATE_90_CW},
     *          {@link #EXIF_ORIENTATION_8_Rotate_270_CW} or
     *          {@link #EXIF_ORIENTATION_UNDEFINED}.
     */
    public int getExifOrientation() {
        return mExifOrientation;
    }

    /**
     * Read {@code JpegInfo} from given URI data.
     *
     * @param resolver ContentResolver.
     * @param uri The URI of data.
     * @return {@code JpegInfo}. This is {@code null} if can't read URI or it's not JPEG.
     */
    @Nullable
    public static JpegInfo readFrom(ContentResolver resolver, Uri uri) {
        ParcelFileDescriptor pfd = null;
        FileInputStream stream = null;
        try {
            pfd = resolver.openFileDescriptor(uri, "");
            if (pfd == null) {
                return null;
            }
            stream = new FileInputStream(pfd.getFileDescriptor());
            JpegInfo result = parseHeader(stream);
            if (result == null) {
                return null;
            }
            result.mExifOrientation = getExifOrientation(JpegUtil.getExifInterface(resolver, uri, ""));
            return result;
        } catch (IOException e) {
            Mes.e(e.toString());
            return null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    /**
     * Parse JPEG header.
     * <p>
     * When reach unexpected marker, it throws {@link RuntimeException}.
     * </p>
     * @param is The stream of JPEG data.
     * @return {@code null} if it can't parse header.
     * @throws IOException Failed read header, {@code is} can't read header.
     */
    private static JpegInfo parseHeader(InputStream is) throws IOException {
        JpegInfo result = new JpegInfo();
        // The first bytes is SOI.
        if (!MARKER.SOI.is(read(is, SEGMENT_BYTES_SIZE))) {
            return null;
        }
        // stop processing at SOS marker because there is no other necessary markers.
        while (true) {
            MARKER cur = MARKER.parse(read(is, SEGMENT_BYTES_SIZE));
            if (cur == MARKER.SOS) {
                return result;
            }
            // skip data
            byte[] bytes_size = read(is, SEGMENT_BYTES_SIZE);
            int skip_size = Util.b2u(bytes_size[0]) * 256 + Util.b2u(bytes_size[1]) - SEGMENT_BYTES_SIZE;
            if (skip_size < 1) {
                return null;
            }
            if (cur == null || cur == MARKER.SOI) {
                if (skip_size != is.skip(skip_size)) {
                    return null;
                }
            } else if (cur == MARKER.SOF0) {
                result.mBaselineInfo = BaselineInfo.parse(read(is, skip_size));
            } else {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Reads the bytes from the stream.
     *
     * @param is The stream.
     * @param bytes The bytes count to read.
     * @return The read data.
     * @throws IOException Can't read enough bytes data.
     */
    @NonNull
    private static byte[] read(InputStream is, int bytes) throws IOException {
        byte[] result = new byte[bytes];
        int total = 0;
        do {
            int n = is.read(result, total, bytes - total);
            if (n == -1) {
                throw new IOException();
            }
            total += n;
        } while (total != bytes);
        return result;
    }

    /**
     * Return exif orientation.
     *
     * @param exif {@code ExifInterface}.
     * @return  {@link #EXIF_ORIENTATION_1_HORIZONTAL},
     *          {@link #EXIF_ORIENTATION_2_MIRROR_HORIZONTAL},
     *          {@link #EXIF_ORIENTATION_3_ROTATE_180},
     *          {@link #EXIF_ORIENTATION_4_MIRROR_VERTICAL},
     *          {@link #EXIF_ORIENTATION_5_MIRROR_HORIZONTAL_AND_ROTATE_270_CW},
     *          {@link #EXIF_ORIENTATION_6_90_CW},
     *          {@link #EXIF_ORIENTATION_7_MIRROR_HORIZONTAL_AND_ROTATE_90_CW},
     *          {@link #EXIF_ORIENTATION_8_Rotate_270_CW} or
     *          {@link #EXIF_ORIENTATION_UNDEFINED}.
     */
    private static int getExifOrientation(@Nullable ExifInterface exif) {
        if (exif == null) {
            return EXIF_ORIENTATION_UNDEFINED;
        }

        int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                EXIF_ORIENTATION_UNDEFINED);
        if (value < EXIF_ORIENTATION_1_HORIZONTAL || value > EXIF_ORIENTATION_8_Rotate_270_CW) {
            return EXIF_ORIENTATION_UNDEFINED;
        }
        return value;
    }

    enum MARKER {
        SOI(new byte[]{}),
        SOF0(new byte[]{}),
        SOS(new byte[]{});

        static final int BYTES_SIZE = 2;

        final byte[] bytes;

        MARKER(byte[] bytes) {
            this.bytes = bytes;
        }

        static MARKER parse(byte[] src) {
            for (MARKER m : values()) {
                if (Arrays.equals(src, m.bytes)) {
                    return m;
                }
            }
            return null;
        }

        boolean is(byte[] src) {
            return Arrays.equals(src, bytes);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }
}
