package com.bratavio.sdk.utilities;

import android.os.ParcelUuid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Byte helpers shared by the beacon parsers and the firmware reader.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex with no separator; null gives "null".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return b2hexString(bytes, 0, bytes.length, "");
    }

    /**
     * len bytes from offset as uppercase hex pairs joined by separator.
     */
    public static String b2hexString(byte[] bytes, int offset, int len, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            if (i > offset) {
                sb.append(separator);
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Up to four bytes, big-endian (the byte order of iBeacon and Eddystone fields). Four bytes
     * may come out negative.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 16 bytes, most significant first.
     */
    public static ParcelUuid bytesToUuid(byte[] bytes) {
        return new ParcelUuid(UUIDFromBytesBe(bytes, 0));
    }

    /**
     * 16 bytes from offset, most significant first.
     */
    public static UUID UUIDFromBytesBe(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * The 16 bytes of uuid, most significant first; the inverse of UUIDFromBytesBe.
     */
    public static byte[] beUuidBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * Up to eight bytes, little-endian, like the 8-byte values of the firmware file.
     */
    public static long longFromByteArray(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static boolean contains(byte[] bytes, byte value) {
        if (bytes == null) {
            return false;
        }
        for (byte b : bytes) {
            if (b == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
