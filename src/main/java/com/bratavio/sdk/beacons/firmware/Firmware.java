/*
 * Represents one firmware image together with an offset and size, a revision, a pair of checksums
 * and a header. Static factories load raw bytes either from Android assets with a filesystem
 * fallback or through ByteUtils.readFile. The bytes are then either parsed as a single legacy
 * image in the private constructor or handed to FirmwareCollection, which selects an entry by
 * description, by name and revision, or as a loader, datalog or latest build. isValid reports
 * whether the required fields were filled, since parsing leaves them null when the header's UUID
 * is not recognised.
 */
package com.bratavio.sdk.beacons.firmware;

import android.content.Context;

import com.bratavio.sdk.utilities.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

public class Firmware {

    private static final String DEFAULT_FILE_PATH = FirmwareCollection.DEFAULT_PATH;
    /**
     * Substituted for a null file name only when the legacy flag is set; otherwise the
     * collection's default path is read.
     */
    private static final String TICCAA_LEGACY_DEFAULT_FILE_PATH = "firmware/bleTag_cc_27_nl_enc.bin";
    /**
     * Shared by all instances; only the getFirmwareFile overload without a Context locks on it, so
     * file reads through that overload run one at a time.
     */
    private static Object syncObject = new Object();

    private FirmwareHeader header;
    private FirmwareLegacyHeader legacyHeader;
    private String name;
    private String description;
    private byte[] deviceTypes;
    private Integer revision;
    private Integer size;
    private Integer offset;
    private byte[] checksumEmpty;
    /**
     * The checksum pair is copied from the legacy header, which holds one pair per layout; the
     * constructor picks the pair by UUID group.
     */
    private byte[] checksumData;
    private byte[] data;
    private boolean loader;

    public Firmware() {

    }

    /**
     * The legacy header is always read from data, but data, revision, header, offset, size and the
     * checksums are filled only when the supplied header's UUID is in one of the two recognised
     * groups. Otherwise they stay null and isValid returns false.
     */
    private Firmware(byte[] data, FirmwareHeader header) {

        legacyHeader = FirmwareLegacyHeader.fromData(data);
        UUID obtainedUUID = header.getUuid();
        boolean uuidFound = false;
        // The UUIDs ending in NO_MFG select the first layout: with a legacy size of 1000, offset
        // becomes 1112 and size 1016, and the _n checksums are used.
        if ((obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_NRF_BEACON_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_WBAND_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BLUFI_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BLUFI_PG2_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2_NO_MFG))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_CARD_V2_NO_MFG)))) {
            uuidFound = true;
            offset = 112 + legacyHeader.size;
            size = 16 + legacyHeader.size;

            checksumData = legacyHeader.checksum_n;
            checksumEmpty = legacyHeader.checksum_empty_n;
        } else if ((obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_NRF_BEACON))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_WBAND))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BLUFI))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BLUFI_PG2))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2_EFL))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_V2))) ||
                (obtainedUUID.equals(UUID.fromString(FirmwareHeader.UUID_S_FW_TAG_CARD_V2)))) {
            uuidFound = true;
            // The other ten UUIDs select the second layout, which skips twice the legacy size plus
            // 16 more bytes: a legacy size of 1000 gives offset 2128, while size stays 1016 and
            // the _n2 checksums are used.
            offset = 112 + (2 * legacyHeader.size) + 16;
            size = 16 + legacyHeader.size;

            checksumData = legacyHeader.checksum_n2;
            checksumEmpty = legacyHeader.checksum_empty_n2;
        }

        if (uuidFound) {
            this.data = data;
            revision = legacyHeader.revision;
            // The stored header is rebuilt from the caller's header and the legacy header through
            // FirmwareHeader.fromLegacyHeader, rather than the caller's header being kept as is.
            this.header = FirmwareHeader.fromLegacyHeader(header, legacyHeader);
            loader = false;
        }
    }

    /**
     * Reads the file through the overload without a Context, using the legacy default name when
     * fileName is null, then parses it as a single legacy image.
     */
    public static Firmware fromLegacyFile(String fileName, FirmwareHeader header) {
        byte[] fileData = getFirmwareFile(fileName, true);

        return new Firmware(fileData, header);
    }

    /**
     * The whole file is handed to FirmwareCollection, which picks the entry whose description
     * matches for this header and device type.
     */
    public static Firmware fromFile(String fileName, FirmwareHeader header, DeviceType deviceType, String description, Context context) {

        byte[] fileData = getFirmwareFile(fileName, false, context);
        FirmwareCollection fc = new FirmwareCollection(fileData);

        return fc.getFirmwareForDescription(header, deviceType, description);
    }

    public static Firmware fromFile(String fileName, FirmwareHeader header, DeviceType deviceType, boolean isLoader, boolean includeBeta, boolean isDatalog, Context context) {

        byte[] fileData = getFirmwareFile(fileName, false, context);
        FirmwareCollection fc = new FirmwareCollection(fileData);

        // isLoader takes precedence over isDatalog; with both false the latest firmware for the
        // device type is returned, and includeBeta is passed to whichever lookup runs.
        return isLoader ?
                fc.getLoaderFirmware(header, deviceType, includeBeta) :
                (isDatalog ?
                        fc.getDatalogFirmware(header, deviceType, includeBeta) :
                        fc.getLatestFirmware(header, deviceType, includeBeta));
    }

    public static Firmware fromFile(String fileName, FirmwareHeader header, DeviceType deviceType, String name, String description, Integer revision) {

        byte[] fileData = getFirmwareFile(fileName, false);

        // Returns null when the file could not be read, before any FirmwareCollection is built.
        if (fileData == null) {
            return null;
        }

        FirmwareCollection fc = new FirmwareCollection(fileData);

        return fc.getFirmwareForName(header, deviceType, name, description, revision);
    }

    /**
     * Looks the name up in the app's assets first and, if opening or reading there throws, treats
     * it as a filesystem path. Returns null when context is null, the file is absent or reading
     * fails.
     */
    public static byte[] getFirmwareFile(String fileName, boolean isLegacy, Context context) {
        if (context == null) {
            return null;
        }

        if (fileName == null) {
            fileName = isLegacy ?
                    TICCAA_LEGACY_DEFAULT_FILE_PATH :
                    DEFAULT_FILE_PATH;
        }

        try {
            return getBytes(context.getAssets().open(fileName));
        } catch (Exception e) {
            // keep going - try another way
        }

        File iFile = new File(fileName);
        if (!iFile.exists()) {
            return null;
        }

        try {
            return getBytes(new FileInputStream(iFile));
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read, closing the stream afterwards;
     * any exception yields null.
     */
    private static byte[] getBytes(InputStream iStream) {
        try {
            byte[] buffer = new byte[iStream.available()];
            iStream.read(buffer);
            iStream.close();

            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getFirmwareFile(String fileName, boolean isLegacy) {
        if (fileName == null) {
            fileName = isLegacy ?
                    TICCAA_LEGACY_DEFAULT_FILE_PATH :
                    DEFAULT_FILE_PATH;
        }

        // Locking on the shared syncObject serialises concurrent ByteUtils.readFile calls made
        // through this method.
        synchronized (syncObject) {
            return ByteUtils.readFile(fileName);
        }
    }

    public FirmwareHeader getHeader() {
        return header;
    }

    public void setHeader(FirmwareHeader header) {
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getDeviceTypes() {
        return deviceTypes;
    }

    public void setDeviceTypes(byte[] deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public byte[] getChecksumEmpty() {
        return checksumEmpty;
    }

    public void setChecksumEmpty(byte[] checksumEmpty) {
        this.checksumEmpty = checksumEmpty;
    }

    public byte[] getChecksumData() {
        return checksumData;
    }

    public void setChecksumData(byte[] checksumData) {
        this.checksumData = checksumData;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isLoader() {
        return loader;
    }

    public void setLoader(boolean loader) {
        this.loader = loader;
    }

    /**
     * Name, description, device types and the loader flag are not checked; every other field must
     * be non-null and the header must pass its own isValid. An image whose UUID matched neither
     * legacy group is therefore rejected.
     */
    public boolean isValid() {
        if (data == null) {
            return false;
        }
        if (size == null) {
            return false;
        }

        if (revision == null) {
            return false;
        }

        if (offset == null) {
            return false;
        }

        if (header == null || !header.isValid()) {
            return false;
        }

        if (checksumEmpty == null) {
            return false;
        }

        return checksumData != null;
    }

    @Override
    public String toString() {
        // Device types and checksums are printed as hex, or "null" when absent.
        return new StringBuffer()
                .append("Name: ").append(name)
                .append(" :: Description: ").append(description)
                .append(" :: Device types: ").append(deviceTypes != null ?
                        ByteUtils.b2hexString(deviceTypes, 0, deviceTypes.length, ", ") :
                        null)
                .append(" :: Size: ").append(size)
                .append(" :: Revision: ").append(revision)
                .append(" :: Checksum_empty: ").append(checksumEmpty != null ?
                        ByteUtils.b2hexString(checksumEmpty, 0, checksumEmpty.length, " ") : null)
                .append(" :: Checksum: ").append(checksumData != null ?
                        ByteUtils.b2hexString(checksumData, 0, checksumData.length, " ") : null)
                .append(" :: Loader: ").append(loader)
                .toString();
    }
}
