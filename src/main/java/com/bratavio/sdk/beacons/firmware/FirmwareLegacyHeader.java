/*
 * Parses a fixed 112-byte little-endian legacy firmware header: size, revision and two rfu ints,
 * followed by six 16-byte checksums. FirmwareHeader.fromLegacyHeader uses its revision and size to
 * build a current-format header, and the checksums appear only in toString.
 */
package com.bratavio.sdk.beacons.firmware;

import com.bratavio.sdk.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareLegacyHeader {
    public int revision;
     /**
      * Package-private, so FirmwareHeader.fromLegacyHeader in the same package can read it.
      */
     int size = 0;
     int[] rfu = new int[2];
     byte[] checksum_empty = new byte[16];
     byte[] checksum = new byte[16];
     byte[] checksum_empty_n = new byte[16];
     byte[] checksum_n = new byte[16];
     byte[] checksum_empty_n2 = new byte[16];
     byte[] checksum_n2 = new byte[16];

    @Override
    public String toString() {
        // Checksums print as space-separated hex through ByteUtils.b2hexString; the rfu values are
        // left out.
        return new StringBuffer()
                .append("Size: ").append(this.size)
                .append(" Revision: ").append(this.revision)
                .append(" Checksum_empty: ").append(ByteUtils.b2hexString(this.checksum_empty, 0, this.checksum_empty.length, " "))
                .append(" Checksum: ").append(ByteUtils.b2hexString(this.checksum, 0, this.checksum.length, " "))
                .append(" checksum_empty_n: ").append(ByteUtils.b2hexString(this.checksum_empty_n, 0, this.checksum_empty_n.length, " "))
                .append(" checksum_n: ").append(ByteUtils.b2hexString(this.checksum_n, 0, this.checksum_n.length, " "))
                .append(" checksum_empty_n2: ").append(ByteUtils.b2hexString(this.checksum_empty_n2, 0, this.checksum_empty_n2.length, " "))
                .append(" checksum_n2: ").append(ByteUtils.b2hexString(this.checksum_n2, 0, this.checksum_n2.length, " "))
                .toString();
    }

    /**
     * Reads from the start of data; fewer than 112 bytes makes ByteBuffer throw
     * BufferUnderflowException, and bytes past 112 are ignored. In the data, size comes before
     * revision.
     */
    public static FirmwareLegacyHeader fromData(byte[] data) {
        FirmwareLegacyHeader header = new FirmwareLegacyHeader();

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        header.size = buffer.getInt();
        header.revision = buffer.getInt();

        header.rfu[0] = buffer.getInt();
        header.rfu[1] = buffer.getInt();

        // Each call consumes the next 16 bytes, so the order of these calls decides which checksum
        // goes into which field.
        header.checksum_empty = header.getChecksum(buffer);
        header.checksum = header.getChecksum(buffer);
        header.checksum_empty_n = header.getChecksum(buffer);
        header.checksum_n = header.getChecksum(buffer);
        header.checksum_empty_n2 = header.getChecksum(buffer);
        header.checksum_n2 = header.getChecksum(buffer);

        return header;
    }

    private byte[] getChecksum(ByteBuffer buffer) {
        byte[] checksum = new byte[16];
        buffer.get(checksum);
        return checksum;
    }
}
