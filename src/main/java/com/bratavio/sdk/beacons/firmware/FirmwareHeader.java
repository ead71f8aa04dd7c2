/*
 * Models the 32-byte firmware image header: it parses one from a byte array, builds a default one,
 * writes one back to bytes, and carries it between Android components as a Parcelable. Parsing and
 * serialising share one layout: a length byte, a type byte, 16-bit little-endian flags, a 16-byte
 * UUID, then big-endian revision, maxSize and 16-bit burst block count, and one byte each for
 * block size and reboot time. A header that fails the size or length/type check gets -1 in every
 * numeric field, a null UUID and valid false, and toByteArray refuses to serialise those
 * sentinels.
 */
package com.bratavio.sdk.beacons.firmware;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;

public class FirmwareHeader implements android.os.Parcelable {

    //region UUIDs
    // Tags
    public static final String UUID_S_FW_TAG_V2_EFL_NO_MFG = "7df810ba-fbde-4643-90ff-2707b9a26ecf";
    public static final String UUID_S_FW_TAG_V2_EFL = "f62a9247-219a-447f-a267-cd36c9b46061";
    public static final String UUID_S_FW_TAG_V2_NO_MFG = "080cee51-fee6-4893-a0aa-8598453b2307";
    public static final String UUID_S_FW_TAG_V2 = "4c7d385f-4979-4070-9998-14479c28064d";
    public static final String UUID_S_FW_TAG_CARD_V2_NO_MFG = "09b31629-fc71-4781-ad86-ac6495222f4d";
    public static final String UUID_S_FW_TAG_CARD_V2 = "ba3b8dc4-0d27-43e6-8a2f-b3f380cc6d84";

    // Tags (KMX)
    public static final String UUID_S_FW_TAG_V2_EFL_KMX_NO_MFG = "c69763ab-0f92-41e2-93e5-942d2ead7f12";
    public static final String UUID_S_FW_TAG_V2_EFL_KMX = "5292af47-a3e0-41e4-9fb4-5a756a73cc14";

    // Beacons
    public static final String UUID_S_FW_NRF_BEACON_NO_MFG  = "e0535e42-262e-4a2e-aded-c9d9e98cbf90";
    public static final String UUID_S_FW_NRF_BEACON = "c7cbfb58-5f90-4898-ab4e-6522bc082db2";

    // TI firmware
    public static final String UUID_S_FW_TI_BEACON_NO_MFG     = "B9D0A1B5-00AD-4BEF-B1FF-4E6EAEB5EB7F";
    public static final String UUID_S_FW_TI_BEACON            = "B8D0BB43-CE26-4259-A147-1E1839E68C55";
    public static final String UUID_S_FW_TI_BLUFI_NO_MFG      = "D8AA276A-4BCB-4290-92CE-E01273F109D1";
    public static final String UUID_S_FW_TI_BLUFI             = "BBA61CD8-DF30-4818-BD69-0FF60E5AB22B";
    public static final String UUID_S_FW_TI_WBAND_NO_MFG      = "AAE43FB3-B278-4230-8B2E-6310EEDE6D96";
    public static final String UUID_S_FW_TI_WBAND             = "6737E74F-6B9A-435C-B243-464E58831F79";
    public static final String UUID_S_FW_TI_BEACON_PG2_NO_MFG = "04e3a442-4a75-4a4a-b66f-a3c6b77e84b2";
    public static final String UUID_S_FW_TI_BEACON_PG2        = "f95b92d7-0a55-49a9-8cdc-3ae1f971165d";
    public static final String UUID_S_FW_TI_BLUFI_PG2_NO_MFG  = "9c1b41f9-3bf3-409d-bc69-59d8000d2b92";
    public static final String UUID_S_FW_TI_BLUFI_PG2         = "5d646b36-7a4f-4206-9670-470bbcb348ec";
    public static final String UUID_S_FW_TI_USB_LITE_NO_MFG   = "01efdd0b-d37b-433e-a32e-fb530d094530";
    public static final String UUID_S_FW_TI_USB_LITE          = "6342218d-f20f-4310-ae6a-276f8cbbd525";
    public static final String UUID_S_FW_TI_USB_FULL_NO_MFG   = "0bccf076-5296-407c-bf91-ab4cbf4418b2";
    public static final String UUID_S_FW_TI_USB_FULL          = "beb6bb1a-3c3d-47a4-87af-2fbb97a5cb99";
    //endregion

    //region Flags
    private static final byte FLAGS_VOLATILE_IMAGE = (byte) 0x01;
    private static final byte FLAGS_SEQUENTIAL_LOAD = (byte) 0x02;
    private static final byte FLAGS_BUFFERED_WRITE = (byte) 0x04;
    private static final byte FLAGS_PRE_REBOOT = (byte) 0x08;
    private static final byte FLAGS_POST_REBOOT = (byte) 0x10;
    private static final byte FLAGS_READ_BACK = (byte) 0x20;
    //endregion

    private Integer length;
    private Integer type;
    private Integer revision;
    private Integer maxSize;
    private Integer burstBlocksCount;
    private Integer blockSize;
    private Integer maxRebootTime;
    private Integer flags;
    private UUID uuid;
    private boolean valid;

    /**
     * Reads exactly 32 bytes starting at offset and ignores any bytes after them; if fewer than 32
     * bytes remain, the header is marked invalid instead of throwing.
     */
    public FirmwareHeader(byte[] data, int offset) {

        if ((data.length - offset) < 32) {
            invalidate();
        }
        else {
            // wrap with an offset puts the buffer's position at offset, so each relative get below
            // reads from data[offset] onward.
            ByteBuffer bb = ByteBuffer.wrap(data, offset, 32).order(ByteOrder.LITTLE_ENDIAN);

            this.length = (int)bb.get();
            this.type = (int)bb.get();

            // Only a header whose first byte is 32 and second byte is 1 is accepted; any other
            // values, including the two just read, are replaced by invalidate's sentinels.
            if (this.length != 32 || this.type != 1) {
                invalidate();
                return;
            }

            // Masking turns the signed short into 0..65535, so header bytes 0x06 0x00 give flags
            // 6.
            this.flags = bb.getShort() & 0xFFFF;

            // Everything after the flags is big-endian, so the UUID's most significant long comes
            // from header bytes 4-11 and its least significant long from bytes 12-19.
            bb.order(ByteOrder.BIG_ENDIAN);

            this.uuid = new UUID(bb.getLong(), bb.getLong());

            this.revision = bb.getInt();
            this.maxSize = bb.getInt();
            // Read as a signed 16-bit value, so stored counts of 0x8000 and up come back negative,
            // while the two single bytes below are masked to 0..255.
            this.burstBlocksCount = (int)bb.getShort();
            this.blockSize = bb.get() & 0xFF;
            this.maxRebootTime = bb.get() & 0xFF;

            valid = true;
        }
    }

    /**
     * Defaults for a new header: valid, revision 1, maxSize 0, burstBlocksCount 4, blockSize 16,
     * reboot time 10, flags 0x06 and a random UUID, so two default headers almost never satisfy
     * canLoadFirmware.
     */
    public FirmwareHeader() {
        this.length = 32;
        this.type = 1;
        this.revision = 1;
        this.maxSize = 0;
        this.maxRebootTime = 10;
        this.blockSize = 16;
        this.burstBlocksCount = 4;
        this.flags = 0;

        addFlag((byte) (FLAGS_SEQUENTIAL_LOAD | FLAGS_BUFFERED_WRITE));

        this.uuid = UUID.randomUUID();

        valid = true;
    }

    /**
     * Serialises fwHeader with the legacy revision and size put in its place, then parses the
     * bytes again. The result keeps fwHeader's UUID, flags and block settings and is checked again
     * by the parsing constructor. A legacy value of -1 falls back to fwHeader's own revision or
     * maxSize.
     */
    public static FirmwareHeader fromLegacyHeader(FirmwareHeader fwHeader, FirmwareLegacyHeader fwLegacyHeader) {
        byte[] array = fwHeader.toByteArray(fwLegacyHeader.revision, fwLegacyHeader.size);
        return new FirmwareHeader(array, 0);
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Integer getBurstBlocksCount() {
        return burstBlocksCount;
    }

    public void setBurstBlocksCount(Integer burstBlocksCount) {
        this.burstBlocksCount = burstBlocksCount;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public Integer getMaxRebootTime() {
        return maxRebootTime;
    }

    public void setMaxRebootTime(Integer maxRebootTime) {
        this.maxRebootTime = maxRebootTime;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isValid() { return valid; }

    /**
     * Throws NullPointerException on an invalid header, because invalidate leaves uuid null.
     */
    public String getUuidString() {
        return this.uuid.toString(); }

    /**
     * True only when every bit of flag is set: with flags 0x06, testFlag(0x02) is true but
     * testFlag(0x03) is false.
     */
    public boolean testFlag(byte flag) {
        return ((this.flags & flag) == flag);
    }

    /**
     * The byte is sign-extended before the OR; every FLAGS_ constant is below 0x80, so only the
     * intended bits change.
     */
    public void addFlag(byte flag) {
        this.flags = this.flags | flag;
    }

    public byte[] toByteArray(Integer fwRev, Integer fwSize) {

        if (uuid == null)
            return null;

        if (revision == -1)
            return null;

        if (fwRev == -1)
            fwRev = revision;

        if (maxSize == -1)
            return null;

        if (fwSize == -1)
            fwSize = maxSize;

        if (burstBlocksCount == -1)
            return null;

        // Offsets: 0 length, 1 type, 2-3 flags, 4-19 UUID, 20-23 revision, 24-27 size, 28-29 burst
        // count, 30 block size, 31 reboot time, which are the positions the parsing constructor
        // reads.
        ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);

        bb.put((byte)length.intValue());
        bb.put((byte)type.intValue());
        bb.putShort((short)flags.intValue());

        // put(byte[]) copies raw bytes, so the buffer's byte order has no effect here; the UUID's
        // byte layout comes entirely from ByteUtils.beUuidBytes.
        bb.put(ByteUtils.beUuidBytes(uuid));

        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putInt(fwRev);
        bb.putInt(fwSize);
        bb.putShort(burstBlocksCount.shortValue());
        bb.put((byte)blockSize.intValue());
        bb.put((byte)maxRebootTime.intValue());

        // array() returns the whole 32-byte backing array whatever the position is.
        bb.rewind();

        return bb.array();
    }

    /**
     * Serialises with the header's own revision and maxSize, with no substitution.
     */
    public byte[] toByteArray() {
        return toByteArray(revision, maxSize);
    }

    /**
     * Compares only the argument's UUID, block size and validity; revision, size and flags do not
     * affect the result. Objects.equals lets two null UUIDs match, but the isValid check then
     * still rejects an invalid argument.
     */
    public boolean canLoadFirmware(FirmwareHeader fi) {

        // Match uuid!
        if (!Objects.equals(fi.uuid, uuid))
            return false;

        // Match block size!
        if (!Objects.equals(fi.blockSize, blockSize))
            return false;

        // Match valid
        if (!fi.isValid())
            return false;

        return true;
    }

    public boolean isInternalUse() {
        boolean bMatching = false;

        // UUID.toString gives lowercase hex while one of these constants is uppercase, hence
        // equalsIgnoreCase; valid is tested first so a null uuid is never dereferenced.
        if ( valid &&
                (uuid.toString().equalsIgnoreCase(UUID_S_FW_TI_BLUFI_PG2_NO_MFG) ||
                uuid.toString().equalsIgnoreCase(UUID_S_FW_TI_BLUFI_NO_MFG))) {
            bMatching = true;
        }

        return bMatching;

    }

    /**
     * The -1 values are what toByteArray checks before it serialises anything.
     */
    private void invalidate() {

        this.length = -1;
        this.type = -1;
        this.flags = -1;
        this.uuid = null;
        this.revision = -1;
        this.maxSize = -1;
        this.burstBlocksCount = -1;
        this.blockSize = -1;
        this.maxRebootTime = -1;

        valid = false;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        // For an invalid header, toBinaryString of flags -1 prints thirty-two 1 digits, and the
        // null uuid prints as "null".
        sb.append("FirmwareHeader { ")
          .append("length: ").append(this.length)
          .append(" :: type: ").append(this.type)
          .append(" :: flags: ").append(Integer.toBinaryString(this.flags))
          .append(" :: uuid: ").append(this.uuid)
          .append(" :: revision: ");

        // Integer.toUnsignedString needs API 26; on those devices a -1 field prints as 4294967295,
        // while older devices print -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sb.append(Integer.toUnsignedString(this.revision, 10))
                    .append(" :: maxSize: ").append(Integer.toUnsignedString(this.maxSize, 10))
                    .append(" :: burstBlocksCount: ").append(Integer.toUnsignedString(this.burstBlocksCount, 10));
        }
        else {
            sb.append(this.revision)
                    .append(" :: maxSize: ").append(this.maxSize)
                    .append(" :: burstBlocksCount: ").append(this.burstBlocksCount);
        }
        sb.append(" }");

        return sb.toString();
    }

    //region Parcelable impl.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor must read back in the
        // same order; writeValue also handles null Integers.
        dest.writeValue(this.length);
        dest.writeValue(this.type);
        dest.writeValue(this.revision);
        dest.writeValue(this.maxSize);
        dest.writeValue(this.burstBlocksCount);
        dest.writeValue(this.blockSize);
        dest.writeValue(this.maxRebootTime);
        dest.writeValue(this.flags);
        dest.writeSerializable(this.uuid);
        dest.writeByte(this.valid ? (byte) 1 : (byte) 0);
    }

    public static final Creator<FirmwareHeader> CREATOR = new Creator<FirmwareHeader>() {
        @Override
        public FirmwareHeader createFromParcel(Parcel source) {
            return new FirmwareHeader(source);
        }

        @Override
        public FirmwareHeader[] newArray(int size) {
            return new FirmwareHeader[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; changing the order on only one side misaligns
     * every later field.
     */
    protected FirmwareHeader(Parcel in) {
        this.length = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.revision = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.burstBlocksCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.blockSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxRebootTime = (Integer) in.readValue(Integer.class.getClassLoader());
        this.flags = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uuid = (UUID) in.readSerializable();
        this.valid = in.readByte() != 0;
    }
    //endregion
}
