/*
 * Holds the height, width and per-component id and sampling factors read from a JPEG SOF0 frame
 * body, and carries them across Parcels. parse checks that the byte array is exactly as long as
 * its component count demands, then the private byte constructor reads the fixed offsets. The
 * Parcel constructor and writeToParcel use the same field order: width, height, then the Component
 * array.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/*
 * JFIFバイナリデータからSOF0の情報を読み取り、保持する<br>
 *
 */
public class BaselineInfo implements Parcelable {

    /**
     * Offsets into the frame body passed to parse; byte 0 is never read, height and width are two
     * big-endian bytes each, byte 5 is the component count, and components start at byte 6.
     */
    private static final int BYTE_OFFSET_IMAGE_HEIGHT = 1;
    private static final int BYTE_OFFSET_IMAGE_WIDTH = 3;
    private static final int BYTE_OFFSET_NUM_OF_BIT_PLANES = 5;
    private static final int BYTE_OFFSET_FIRST_COMPONENT = 6;

    public static final int	PLANES_CMYK	= 4;
    public static final int	PLANES_YCBCR	= 3;
    public static final int	PLANES_GRAYSCALE	= 1;
    public static final byte COMPONENT_ID_Y = 0x01;
    public static final byte COMPONENT_ID_CB = 0x02;
    public static final byte COMPONENT_ID_CR = 0x03;

    public static final Creator<BaselineInfo> CREATOR = new Creator<BaselineInfo>() {
        @Override
        public BaselineInfo createFromParcel(Parcel source) {
            return new BaselineInfo(source);
        }

        @Override
        public BaselineInfo[] newArray(int size) {
            return new BaselineInfo[size];
        }
    };

    @Nullable
    static BaselineInfo parse(@NonNull byte[] bytes) throws IOException {
        // bytes[5] is a signed byte, so a count above 127 reads as negative and is rejected here
        // like a count of zero.
        if (bytes.length < BYTE_OFFSET_FIRST_COMPONENT
                || bytes[BYTE_OFFSET_NUM_OF_BIT_PLANES] < 1) {
            return null;
        }

        // The length must match exactly: with 3 components that is 6 + 3 * 3 = 15 bytes; any other
        // length returns null.
        if (bytes.length != BYTE_OFFSET_FIRST_COMPONENT + Component.LENGTH
                * bytes[BYTE_OFFSET_NUM_OF_BIT_PLANES]) {
            return null;
        }

        return new BaselineInfo(bytes);
    }

    private BaselineInfo(@NonNull byte[] buffer) {
        // コンポーネント数分の情報を読み取る
        this.components = new Component[buffer[BYTE_OFFSET_NUM_OF_BIT_PLANES]];
        for (int i = 0; i < this.components.length; i++) {
            this.components[i] = new Component(
                    buffer[BYTE_OFFSET_FIRST_COMPONENT + Component.LENGTH * i],
                    buffer[BYTE_OFFSET_FIRST_COMPONENT + Component.LENGTH * i + 1]);
        }
        // Big-endian unsigned 16-bit value: bytes 0x01, 0xE0 give 1 * 256 + 224 = 480.
        this.height = Util.b2u(buffer[BYTE_OFFSET_IMAGE_HEIGHT]) * 256
                + Util.b2u(buffer[BYTE_OFFSET_IMAGE_HEIGHT + 1]);
        this.width = Util.b2u(buffer[BYTE_OFFSET_IMAGE_WIDTH]) * 256
                + Util.b2u(buffer[BYTE_OFFSET_IMAGE_WIDTH + 1]);
    }

    public final int width;
    public final int height;

    @NonNull
    public final Component[] components;

    private BaselineInfo(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        // The Parcelable[] read back is copied into a Component[] so the final field has the
        // declared type.
        Parcelable[] src = in.readParcelableArray(Component.class.getClassLoader());
        this.components = Arrays.copyOf(src, src.length, Component[].class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeParcelableArray(this.components, 0);
    }

    public static class Component implements Parcelable {

        private static final int LENGTH = 3;

        private static final int BYTE_OFFSET_SAMPLING_FACTOR = 1;

        public static final Creator<Component> CREATOR = new Creator<Component>() {
            @Override
            public Component createFromParcel(Parcel source) {
                return new Component(source);
            }

            @Override
            public Component[] newArray(int size) {
                return new Component[size];
            }
        };

        private Component(byte id, byte horizontalAndVerticalSamplingFactor) {
            this.id = id;
            // The high nibble is the horizontal factor and the low nibble the vertical: 0x21 gives
            // horizontal 2, vertical 1.
            this.horizontalSamplingFactor = (byte) ((horizontalAndVerticalSamplingFactor>>4) & 0x0F);
            this.verticalSamplingFactor = (byte) (horizontalAndVerticalSamplingFactor & 0x0F);
        }

        public final byte id;
        public final byte horizontalSamplingFactor;
        public final byte verticalSamplingFactor;

        private Component(Parcel in) {
            this.id = in.readByte();
            this.horizontalSamplingFactor = in.readByte();
            this.verticalSamplingFactor = in.readByte();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.id);
            dest.writeByte(this.horizontalSamplingFactor);
            dest.writeByte(this.verticalSamplingFactor);
        }
    }
}
