/*
 * Shadows the native printer-info codec: encode writes the fifteen FIELDS in order, each as a
 * presence flag plus length-prefixed UTF-8 bytes, and passes them to the class's own encode with a
 * random 16-byte IV and the key() value; decode runs dencode on mData and hands the fields to set
 * in the same order. Both return 0, or -1 on failure or a null mData.
 */
package stubs.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;

/**
 * Stand-in for the maker's native printer-info codec of {@link DeliveryPrinterInfo}. Encode packs
 * the 15 printer values (each a flag byte and UTF-8 text) and has the class's own encode() cipher
 * them with AES/CBC; the key is SHA-256 of package name + characteristic id (first 16 bytes), the IV
 * random and handed back as the parameters. Decode reverses it and calls the class's set(String x15).
 */
@Implements(DeliveryPrinterInfo.class)
public class ShadowDeliveryPrinterInfo {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String[] FIELDS = {"mStrTimeStamp", "mMacAddress", "mDeviceId", "mStrIsSettingByApmode",
            "mStrConnectionType", "mNickname", "mStrProtocolSearching", "mStrProtocolGettingstatus",
            "mStrProtocolPrinting", "mStrProtocolScanning", "mXmlCapPrint", "mXmlConfPrint", "mXmlCapDevice",
            "mXmlConfDevice", "mStrScanType"};

    @RealObject
    private DeliveryPrinterInfo realObject;

    @Implementation
    protected int WrapperEncodePrinterInfo() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String name : FIELDS) {
                String value = ReflectionHelpers.getField(realObject, name);
                out.writeBoolean(value != null);
                if (value != null) {
                    byte[] b = value.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            ReflectionHelpers.callInstanceMethod(realObject, "encode",
                    ClassParameter.from(byte[].class, bytes.toByteArray()),
                    ClassParameter.from(byte[].class, key()),
                    ClassParameter.from(byte[].class, iv),
                    ClassParameter.from(byte[].class, iv),
                    ClassParameter.from(String.class, ALGORITHM),
                    ClassParameter.from(String.class, TRANSFORMATION));
            return realObject.mData != null ? 0 : -1;
        } catch (IOException | NoSuchAlgorithmException e) {
            return -1;
        }
    }

    @Implementation
    protected int WrapperDencodePrinterInfo() {
        try {
            ReflectionHelpers.callInstanceMethod(realObject, "dencode",
                    ClassParameter.from(byte[].class, realObject.mData),
                    ClassParameter.from(byte[].class, key()),
                    ClassParameter.from(byte[].class, realObject.mParms),
                    ClassParameter.from(String.class, ALGORITHM),
                    ClassParameter.from(String.class, TRANSFORMATION));
            if (realObject.mData == null) {
                return -1;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(realObject.mData));
            ClassParameter<?>[] values = new ClassParameter<?>[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                String value = null;
                if (in.readBoolean()) {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    value = new String(b, StandardCharsets.UTF_8);
                }
                values[i] = ClassParameter.from(String.class, value);
            }
            ReflectionHelpers.callInstanceMethod(realObject, "set", values);
            return 0;
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return -1;
        }
    }

    private byte[] key() throws NoSuchAlgorithmException {
        String seed = realObject.mCpisPackageName + realObject.mCharacteristicId;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }
}
