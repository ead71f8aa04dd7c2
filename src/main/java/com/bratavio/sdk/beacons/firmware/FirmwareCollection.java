/*
 * Parses a firmware bundle of UUID-tagged, length-prefixed records into groups of images, and
 * finds the loader, datalog, latest or named image for a device. The constructor passes the bytes
 * to FirmwareFileReader. The reader walks the top-level records and turns each firmware block into
 * a FirmwareGroup. A group keeps only complete images whose SHA-256 matches their data. Each
 * lookup pairs every candidate image with its group's description and device types in a
 * FirmwareSummary and sorts the list newest header revision first. It then takes the first entry
 * that passes a predicate built from firmwareName and firmwareDescription and copies it into the
 * package-level Firmware type.
 */
package com.bratavio.sdk.beacons.firmware;

import com.bratavio.sdk.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Holds the parsed groups of one bundle; the groups are built once in the constructor and are read
 * by the lookup methods afterwards.
 */
public class FirmwareCollection
{
    /**
     * Record tags, compared ignoring case against the string form of each UUID read from the file.
     */
    private static final String UUID_FILE_HEADER =          "06f894dd-61fa-4784-8eb1-dcc75aaeb80c";
    private static final String UUID_FIRMWARE =             "aee1b6a6-30f5-420d-96b3-5f60bef2b8f2";
    private static final String UUID_REVISION_NUMBER =      "6969a815-545c-4835-a590-1cb8b1a7431c";
    private static final String UUID_REVISION_STRING =      "3fa4a0e6-a012-48c0-965f-c316896b4ded";
    private static final String UUID_FIRMWARE_FLAGS =       "af06fd22-fa6f-4128-8bae-14ffa34f6573";
    private static final String UUID_FIRMWARE_DEVICE_TYPES ="3e19cfbf-05d7-4c8b-99a8-cc48c2b1f6bd";
    private static final String UUID_FIRMWARE_NAME =        "8dfc8c3a-ff5e-4f6d-a104-ca9f6083acf0";
    private static final String UUID_FIRMWARE_DESCRIPTION = "6261877d-3e0d-464a-bebc-6391386c3169";
    private static final String UUID_FIRMWARE_HEADER =      "4accd169-abc3-4518-acc6-49a799551e5f";
    private static final String UUID_FIRMWARE_CHECKSUM =    "8020e31f-7f50-4e72-9ddc-5a0fdcb46cdd";
    private static final String UUID_FIRMWARE_DATA =        "f020e31f-7f50-4e72-9ddc-5a0fdcb46cdd";

    /**
     * Path that fromPath uses when it is given a null or empty path.
     */
    public static final  String DEFAULT_PATH = "firmware/firmware.sfw";

    /**
     * Single lock shared by every caller of fromPath, so file reads through it happen one at a
     * time across threads.
     */
    private static final Object syncObject = new Object();

    private List<FirmwareGroup> firmwareGroups;
    private FirmwareFileReader reader;

    /**
     * Static, so each constructor call replaces the array held for every instance; the reader
     * parses its own copy, not this field.
     */
    private static byte[] sourceData;

    /**
     * Parses eagerly. If the bytes do not begin with the file-header tag, the group list stays
     * null and every lookup returns null. A buffer that ends inside a record makes ByteBuffer
     * throw BufferUnderflowException from here.
     */
    public FirmwareCollection(byte[] data)
    {
        sourceData = data;

        reader = new FirmwareFileReader(sourceData);

        firmwareGroups = reader.getGroups();
    }

    /**
     * Reads the whole file under the shared lock and parses it into a new collection; a null or
     * empty path loads DEFAULT_PATH.
     */
    public static FirmwareCollection fromPath(String path)
    {
        byte[] data = null;

        if (path == null || path.isEmpty())
            path = DEFAULT_PATH;

        synchronized (syncObject)
        {
            data = ByteUtils.readFile(path);
        }


        System.out.println("Firmware file loaded: " + data.length);

        return new FirmwareCollection(data);
    }


    /**
     * Gives the image name expected for a device type, a device firmware UUID and the loader,
     * datalog, no-Mfg and user-advert flags. It returns null when that combination has no named
     * image. FirmwareSummary treats null as "no name constraint", except in the datalog check.
     * deviceUuid is dereferenced in every listed case, and a null deviceType fails in the enum
     * switch.
     */
    public static String firmwareName(UUID deviceUuid, DeviceType deviceType, boolean loader, boolean datalog, boolean noMfg, boolean userAdv)
    {
        switch (deviceType)
        {
            case TAG_V2:
            case TAG_V2_EFL:
            case TAG_V2_EFL_KMX:
            {
                // The no-Mfg UUIDs give a name only when noMfg is true, and the plain UUIDs only
                // when it is false; a mismatch returns null. userAdv is not read in this branch.
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX_NO_MFG))
                {
                    if (noMfg)
                    {
                        // Loader wins over datalog. If both flags are set, the loader name is
                        // returned.
                        if (loader)
                            return "ti-beacon-loader (no Mfg)";

                        if (datalog)
                            return null;

                        return "ti-beacon (no Mfg)";
                    }

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX))
                {
                    if (!noMfg)
                    {
                        if (loader)
                            return "ti-beacon-loader";

                        if (datalog)
                            return null;

                        return "ti-beacon";
                    }

                    return null;
                }

                return null;
            }

            case TAG_24MM:
            {
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON_NO_MFG))
                {

                    // A name comes back only for the plain image: noMfg must agree with the UUID
                    // and no other flag may be set. For example, TAG_24MM with the no-Mfg UUID,
                    // noMfg true and loader true returns null.
                    if (noMfg && !loader && !datalog && !userAdv)
                        return "nordic-snf (no Mfg)";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON))
                {
                    if (!noMfg && !loader && !datalog && !userAdv)
                        return "nordic-snf";

                    return null;
                }

                return null;

            }

            case TAG_AA:
            case TAG_27MM:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON_NO_MFG))
                {

                    if (noMfg && !loader && !datalog && !userAdv)
                        return "nordic-extend (no Mfg)";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON))
                {

                    if (!noMfg && !loader && !datalog && !userAdv)
                        return "nordic-extend";

                    return null;
                }

                return null;
            }

            case TAG_CC_AA:
            case TAG_CC_27MM:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2_NO_MFG))
                {
                    // Here a no-Mfg UUID with noMfg false does not return at once. Control falls
                    // through to the second UUID check and, failing that, reaches the null at the
                    // end of the case.
                    if (noMfg)
                    {
                        if (loader)
                            return "ti-beacon-loader (no Mfg)";

                        // Unlike the other branches, this device family has a datalog name, so
                        // isDatalogFirmware can succeed for it.
                        if (datalog)
                            return "ti-beacon-datalog (no Mfg)";

                        return "ti-beacon (no Mfg)";
                    }
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2))
                {


                    if (!noMfg)
                    {
                        if (loader)
                            return "ti-beacon-loader";

                        if (datalog)
                            return "ti-beacon-datalog";

                        return "ti-beacon";
                    }

                }


                return null;
            }

            // Checks the full and lite UUID pairs in turn. Each pair maps to its own loader and
            // normal names, and datalog gives null.
            case TAG_USB:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_FULL_NO_MFG))
                {

                    if (noMfg)
                    {
                        if (loader)
                            return "usb-full-loader (no Mfg)";

                        if (datalog)
                            return null;

                        return "usb-full (no Mfg)";
                    }
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_FULL))
                {

                    if (!noMfg)
                    {
                        if (loader)
                            return "usb-full-loader";

                        if (datalog)
                            return null;

                        return "usb-full";
                    }
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_LITE_NO_MFG))
                {

                    if (noMfg)
                    {
                        if (loader)
                            return "usb-lite-loader (no Mfg)";

                        if (datalog)
                            return null;

                        return "usb-lite (no Mfg)";
                    }
                }


                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_LITE))
                {

                    if (!noMfg)
                    {
                        if (loader)
                            return "usb-lite-loader";

                        if (datalog)
                            return null;

                        return "usb-lite";
                    }
                }

                return null;
            }
            case BLE2WIFI_V2:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BLUFI_NO_MFG)){


                    if (noMfg && !loader && !datalog && !userAdv)
                        return "BluFi-ble (no Mfg)";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BLUFI)){

                    if (!noMfg && !loader && !datalog && !userAdv)
                        return "BluFi-ble";

                    return null;
                }

                return null;
            }


        }

        // Device types with no case here fall out of the switch and get null.
        return null;
    }

    /**
     * Gives the group description expected for the same inputs as firmwareName. noMfg is never
     * read here, so a no-Mfg UUID and its plain UUID map to the same text. Null again means "no
     * description constraint" in FirmwareSummary, apart from the datalog check.
     */
    public static String firmwareDescription(UUID deviceUuid, DeviceType deviceType, boolean loader, boolean datalog, boolean noMfg, boolean userAdv)
    {
        switch (deviceType)
        {
            case TAG_V2:
            {
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2))
                {
                    if (loader)
                        return "iBeek V2 LOADER";

                    // For these device types, datalog and userAdv both yield null, while loader
                    // takes priority over both.
                    if (datalog || userAdv)
                        return null;

                    return "iBeek V2";
                }

                return null;
            }

            // TAG_V2_EFL accepts both the EFL and the EFL KMX UUID pairs and returns separate
            // texts for each; TAG_V2_EFL_KMX below accepts only the KMX pair.
            case TAG_V2_EFL:
            {
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_NO_MFG))
                {
                    if (loader)
                        return "iBeek V2 EFL LOADER";

                    if (datalog || userAdv)
                        return null;

                    return "iBeek V2 EFL";
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX_NO_MFG))
                {
                    if (loader)
                        return "iBeek V2 KMX EFL LOADER";

                    if (datalog || userAdv)
                        return null;

                    return "iBeek V2 EFL KMX";
                }

                return null;
            }

            case TAG_V2_EFL_KMX:
            {
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TAG_V2_EFL_KMX_NO_MFG))
                {
                    if (loader)
                        return "iBeek V2 KMX EFL LOADER";

                    if (datalog || userAdv)
                        return null;

                    return "iBeek V2 EFL KMX";
                }

                return null;
            }

            case TAG_24MM:
            {
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON_NO_MFG))
                {

                    if (!loader && !datalog && !userAdv)
                        return "snf";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON))
                {

                    if (!loader && !datalog && !userAdv)
                        return "snf";

                    return null;
                }

                return null;

            }

            case TAG_AA:
            case TAG_27MM:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON_NO_MFG))
                {

                    if (!loader && !datalog && !userAdv)
                        return "Extend";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_NRF_BEACON))
                {

                    if (!loader && !datalog && !userAdv)
                        return "Extend";

                    return null;
                }

                return null;
            }

            case TAG_CC_AA:
            case TAG_CC_27MM:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON))
                {
                    // Priority is loader, then datalog, then user advert. For example, loader and
                    // userAdv both true give the loader text.
                    if (loader)
                        return "iBeek LOADER";

                    if (datalog)
                        return "iBeek Data Logger";

                    if (userAdv)
                        return "iBeek User Adv";

                    return "iBeek";
                }

                // The PG2 UUID pair mirrors the pair above, with its own text for each of the four
                // outcomes.
                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BEACON_PG2))
                {
                    if (loader)
                        return "iBeek PG2 LOADER";

                    if (datalog)
                        return "iBeek PG2 Data Logger";

                    if (userAdv)
                        return "iBeek PG2 User Adv";

                    return "iBeek PG2";
                }


                return null;
            }

            case TAG_USB:
            {

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_FULL_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_FULL))
                {
                    if (loader)
                        return "usb beacon Full LOADER";

                    if (datalog || userAdv)
                        return null;

                    return "usb beacon Full";
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_LITE_NO_MFG)
                        || deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_USB_LITE))
                {
                    if (loader)
                        return "usb beacon lite LOADER";

                    if (datalog || userAdv)
                        return null;

                    return "usb beacon Lite";
                }

                return null;
            }
            case BLE2WIFI_V2:{

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BLUFI_NO_MFG)){


                    if (!loader && !datalog && !userAdv)
                        return "Blufi";

                    return null;
                }

                if (deviceUuid.toString().equalsIgnoreCase(FirmwareHeader.UUID_S_FW_TI_BLUFI)){

                    if (!loader && !datalog && !userAdv)
                        return "Blufi";

                    return null;
                }

                return null;
            }


        }

        // Reached for device types with no case, which have no description.
        return null;
    }


    /**
     * Returns the live list built by the reader, or null when the file had no file-header record.
     */
    public List<FirmwareGroup> getFirmwareGroups()
    {
        return firmwareGroups;
    }

    public void setFirmwareGroups(List<FirmwareGroup> firmwareGroups)
    {
        this.firmwareGroups = firmwareGroups;
    }

    /**
     * Collects candidate images for a lookup and returns them ordered newest header revision
     * first, so callers that take the first match get the highest revision.
     */
    private List<FirmwareSummary> getFirmwareList(UUID deviceUuid, DeviceType deviceType)
    {
        // Returns an empty list when there are no groups, which happens when the file lacked a
        // file-header record, so the getters find no image and return null.
        if (firmwareGroups == null || firmwareGroups.size() == 0)
            return new ArrayList<>();

        List<FirmwareSummary> summaries = new ArrayList<>();

        for (FirmwareGroup firmwareGroup : firmwareGroups)
        {
            for (Firmware fw : firmwareGroup.firmwareList)
            {

                // With a non-null deviceUuid, an image qualifies only if its header UUID equals
                // it, and the device type is ignored. With a null deviceUuid, every image of a
                // group whose device-type bytes contain deviceType's code qualifies. The header is
                // never null here, because isValid rejected images without one.
                if (fw.header.getUuid().equals(deviceUuid) || (deviceUuid == null && ByteUtils.contains(firmwareGroup.deviceTypes, deviceType.getType())))
                {
                    summaries.add(new FirmwareSummary(firmwareGroup, fw));
                }

            }

        }

        // Relies on FirmwareSummary.compareTo, which orders by descending header revision. For
        // example, revisions 3, 7, 5 become 7, 5, 3.
        Collections.sort(summaries);

        return summaries;

    }


    /**
     * Returns the newest image with the loader flag that fits the name and description expected
     * for a loader, or null when none does. header must be non-null.
     */
    public com.bratavio.sdk.beacons.firmware.Firmware getLoaderFirmware(FirmwareHeader header, DeviceType deviceType, boolean noMfg)
    {
        List<FirmwareSummary> list = getFirmwareList(header.getUuid(), deviceType);

        FirmwareSummary match = null;

        for (FirmwareSummary summary : list)
        {
            if (summary.isLoaderFirmware(header.getUuid(), deviceType, noMfg))
            {
                match = summary;
                break;
            }
        }

        return toPublicFirmware(match);
    }

    /**
     * Returns the newest image that fits the datalog name and description. It finds nothing for
     * device types whose firmwareName gives null for datalog, such as TAG_V2.
     */
    public com.bratavio.sdk.beacons.firmware.Firmware getDatalogFirmware(FirmwareHeader header, DeviceType deviceType, boolean noMfg)
    {
        List<FirmwareSummary> list = getFirmwareList(header.getUuid(), deviceType);

        FirmwareSummary match = null;

        for (FirmwareSummary summary : list)
        {
            if (summary.isDatalogFirmware(header.getUuid(), deviceType, noMfg))
            {
                match =  summary;
                break;
            }
        }

        return toPublicFirmware(match);
    }

    /**
     * Returns the newest image without the loader, no-Mfg or legacy flags that fits the expected
     * plain name and description, or null.
     */
    public com.bratavio.sdk.beacons.firmware.Firmware getLatestFirmware(FirmwareHeader header, DeviceType deviceType, boolean noMfg)
    {
        List<FirmwareSummary> list = getFirmwareList(header.getUuid(), deviceType);

        FirmwareSummary match = null;

        for (FirmwareSummary summary : list)
        {
            if (summary.isLatestFirmware(header.getUuid(), deviceType, noMfg))
            {
                match = summary;
                break;
            }
        }

        return toPublicFirmware(match);
    }

    /**
     * Picks the newest candidate whose group description equals the given text, ignoring case.
     */
    public com.bratavio.sdk.beacons.firmware.Firmware getFirmwareForDescription(FirmwareHeader header, DeviceType deviceType, String description)
    {
        List<FirmwareSummary> list = getFirmwareList(header.getUuid(), deviceType);

        FirmwareSummary match = null;

        for (FirmwareSummary summary : list)
        {
            if (summary.getDescription().equalsIgnoreCase(description))
            {
                match = summary;
                break;
            }
        }

        return toPublicFirmware(match);
    }

    /**
     * Needs description and name to match ignoring case. A null revision accepts any revision, and
     * a non-null one must equal the header revision exactly. Because the list is sorted, a null
     * revision returns the newest matching image.
     */
    public com.bratavio.sdk.beacons.firmware.Firmware getFirmwareForName(FirmwareHeader header, DeviceType deviceType, String name, String description, Integer revision)
    {
        List<FirmwareSummary> list = getFirmwareList(header.getUuid(), deviceType);

        FirmwareSummary match = null;

        for (FirmwareSummary summary : list)
        {
            if (summary.getDescription().equalsIgnoreCase(description)
                    && summary.getFirmware().getName().equalsIgnoreCase(name)
                    && (revision == null
                    || revision.equals(summary.getFirmware().getHeader().getRevision())))
            {
                match = summary;
                break;
            }
        }

        return toPublicFirmware(match);
    }

    /**
     * The fully qualified name selects the package-level Firmware class rather than the private
     * nested class with the same simple name. Returns null for a null summary.
     */
    private com.bratavio.sdk.beacons.firmware.Firmware toPublicFirmware(FirmwareSummary summary)
    {
        com.bratavio.sdk.beacons.firmware.Firmware fw = null;

        if (summary != null && summary.getFirmware() != null)
        {
            Firmware firmware = summary.getFirmware();

            fw = new com.bratavio.sdk.beacons.firmware.Firmware();

            fw.setDescription(summary.getDescription());
            fw.setDeviceTypes(summary.getDeviceTypes());
            fw.setName(firmware.getName());
            fw.setHeader(firmware.getHeader());
            fw.setData(firmware.getData());
            fw.setChecksumData(firmware.getChecksumData());
            fw.setChecksumEmpty(firmware.getChecksumEmpty());
            // The payload is exposed as a single region that starts at 0 and spans the whole
            // image. For example, a 4096-byte image gets offset 0 and size 4096.
            fw.setOffset(0);
            fw.setSize(firmware.getData().length);
            fw.setRevision(firmware.getHeader().getRevision());
            // Only the loader flag is carried over; the no-Mfg and legacy bits stay inside the
            // nested image.
            fw.setLoader(summary.getFirmware().isLoaderImage());
        }

        return fw;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("FirmwareCollection: {\n");

        // Iterates firmwareGroups directly, so this needs the group list to have been built.
        for (FirmwareGroup g: firmwareGroups)
        {
            sb.append(g.toString());
            sb.append("\n");
        }

        return sb.append("}").toString();
    }

    /**
     * Turns the raw bytes into groups in its constructor. The bytes must be one file-header record
     * followed by top-level records, each a 16-byte UUID, a 4-byte little-endian length and that
     * many payload bytes.
     */
    private class FirmwareFileReader
    {
        /**
         * One working image shared by every firmware block this reader parses. Sub-records fill it
         * field by field, and a checksum record that makes it valid copies it out and clears it.
         */
        Firmware fw = new Firmware();
        private byte[] data;
        private ByteBuffer buffer;
        private List<FirmwareGroup> groups;

        public FirmwareFileReader(byte[] block)
        {
            // Parses a private copy, so later changes to the caller's array cannot alter what is
            // read.
            data = new byte[block.length];
            System.arraycopy(block, 0, data, 0, block.length);

            // Lengths, revisions and flags are little-endian. UUIDs are taken as raw 16-byte
            // arrays and decoded by ByteUtils, so the buffer order does not apply to them.
            buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            // file header
            UUID uuid = readUuid();

            // check if file header
            // if file header, read length, data
            if (uuidMatches(uuid, UUID_FILE_HEADER))
            {
                // The groups list is created only after the file-header tag is seen, which is what
                // lets a foreign file leave it null.
                int len = buffer.getInt();

                groups = new ArrayList<>();

                // ignore contents
                buffer.position(buffer.position() + len);

                // Walks top-level records until the buffer ends. Only firmware blocks are parsed,
                // and loadFirmwareData leaves the position at start plus the summed sub-record
                // sizes; the payload of any other record is skipped.
                while (buffer.position() < data.length)
                {
                    uuid = readUuid();

                    // read length, then load the block if it is firmware data
                    len = buffer.getInt();
                    if (uuidMatches(uuid, UUID_FIRMWARE))
                    {
                        loadFirmwareData(len);
                    }
                    else
                    {
                        buffer.position(buffer.position() + len);
                    }
                }
            }
        }

        public List<FirmwareGroup> getGroups()
        {
            return groups;
        }

        public void setGroups(List<FirmwareGroup> groups)
        {
            this.groups = groups;
        }

        /**
         * Parses one firmware block of len bytes into a FirmwareGroup. Within a block, an image's
         * name, header, flags and data records must come before its checksum record, because the
         * checksum record is what completes the image. Several images can share one block, each
         * closed by its own checksum record.
         */
        private void loadFirmwareData(int len)
        {
            int offset = 0;
            int start = buffer.position();
            UUID uuid;
            // Revision, revision text, description and device types are stored on the group, so
            // one block holds them once for all of its images; a repeated record overwrites the
            // earlier value.
            FirmwareGroup dataGroup = new FirmwareGroup();

            while (offset < len)
            {
                uuid = readUuid();
                int recordLength = buffer.getInt();

                // Each sub-record costs a 16-byte UUID, a 4-byte length and recordLength payload
                // bytes, so a name record with recordLength = 10 advances offset by 30. The position
                // is reset from this total at the end of the pass, whatever the handler actually read.
                offset += 16 + 4 + recordLength;

                if (uuidMatches(uuid, UUID_REVISION_NUMBER))
                {
                    // A revision record shorter than 4 bytes is skipped, leaving the group
                    // revision null.
                    if (recordLength >= 4)
                        dataGroup.revision = buffer.getInt();
                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_FLAGS))
                {
                    fw.fwFlags = readLong(recordLength);
                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_DEVICE_TYPES))
                {
                    // Device types are kept as raw type codes, one per byte, and matched later
                    // against DeviceType.getType().
                    dataGroup.deviceTypes = new byte[recordLength];
                    buffer.get(dataGroup.deviceTypes);
                }
                else if (uuidMatches(uuid, UUID_REVISION_STRING))
                {
                    dataGroup.revisionString = readString(recordLength);
                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_NAME))
                {
                    fw.name = readString(recordLength);
                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_DESCRIPTION))
                {
                    dataGroup.description = readString(recordLength);
                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_HEADER))
                {

                    fw.header = readFirmwareHeader(recordLength);

                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_CHECKSUM))
                {
                    // A checksum record is used only when it is exactly 64 bytes: 16 bytes of
                    // empty checksum, 16 of data checksum, then a 32-byte SHA-256. Any other
                    // length leaves the working image open.
                    if (64 == recordLength)
                    {
                        byte[] checksumEmpty = new byte[16];
                        buffer.get(checksumEmpty);
                        fw.checksumEmpty = checksumEmpty;

                        byte[] checksumData = new byte[16];
                        buffer.get(checksumData);
                        fw.checksumData = checksumData;

                        byte[] checksumSha256 = new byte[32];
                        buffer.get(checksumSha256);
                        fw.checksumSha256 = checksumSha256;


                        // The valid image is copied before the reset, so the group holds its own
                        // arrays and the next image starts blank. If the image is invalid, its
                        // fields are kept and stay until later records overwrite them.
                        if (fw.isValid())
                        {
                            Firmware firmware = new Firmware(fw);

                            fw.reset();

                            dataGroup.addFirmware(firmware);
                        }
                    }

                }
                else if (uuidMatches(uuid, UUID_FIRMWARE_DATA))
                {
                    byte[] firmwareData = new byte[recordLength];
                    buffer.get(firmwareData);
                    fw.data = firmwareData;
                }

                // Realigns to the next sub-record even when a handler read fewer bytes than
                // recordLength, or none at all for an unknown UUID. A 12-byte revision record reads
                // only 4 bytes, and the remaining 8 are skipped here.
                buffer.position(start + offset);
            }

            // A block that produced no valid image adds no group.
            if (dataGroup.firmwareList.size() > 0)
                groups.add(dataGroup);

        }

        /**
         * Always consumes 16 bytes.
         */
        private UUID readUuid()
        {
            byte[] buf = new byte[16];

            buffer.get(buf);

            return ByteUtils.UUIDFromBytesBe(buf, 0);
        }

        /**
         * Compares text forms ignoring case, so the case of the hex digits in the tag constants
         * does not matter.
         */
        private boolean uuidMatches(UUID uuid, String compare)
        {
            if (uuid.toString().equalsIgnoreCase(compare))
                return true;

            return false;
        }

        /**
         * Reads at most 8 bytes. A flags record of 12 bytes reads 8 here, and the caller's
         * realignment skips the remaining 4. An 8-byte record uses the buffer's little-endian
         * getLong, and a shorter one is converted by ByteUtils.longFromByteArray.
         */
        private long readLong(int len)
        {
            if (len > 8)
                len = 8;

            if (len == 8)
                return buffer.getLong();

            byte[] buf = new byte[len];

            buffer.get(buf, 0, len);

            return ByteUtils.longFromByteArray(buf);
        }

        /**
         * Decodes exactly len bytes as UTF-8.
         */
        String readString(int len)
        {
            byte[] buf = new byte[len];

            buffer.get(buf);


            return new String(buf , Charset.forName("UTF-8"));
        }

        /**
         * Takes only a 32-byte header. For any other length it returns null without reading, which
         * leaves the image invalid until a proper header record arrives.
         */
        FirmwareHeader readFirmwareHeader(int len)
        {
            if (len != 32) return null;

            byte[] buf = new byte[len];

            buffer.get(buf);

            return new FirmwareHeader(buf, 0);
        }

        @Override
        public String toString()
        {
            // A null list means the file lacked the header record; an empty list means no block
            // held a valid image.
            if (groups == null || groups.size() == 0)
                return "FirmwareFileReader 0 entries";

            StringBuilder sb = new StringBuilder();

            sb.append(String.format("FirmwareFileReader[%d]:", groups.size()));

            for (FirmwareGroup g : groups)
            {
                sb.append("\n" + g.toString());
            }

            return sb.toString();
        }
    }

    /**
     * One parsed firmware block: shared metadata plus the valid images found in it.
     */
    private class FirmwareGroup
    {
        private List<Firmware> firmwareList;
        private String description;
        private byte[] deviceTypes;
        /**
         * Stays null when the block had no usable revision record; getFullDescription and toString
         * print it as-is.
         */
        private Integer revision;
        private String revisionString;

        public FirmwareGroup()
        {
            firmwareList = new ArrayList<>();
        }

        /**
         * Unlike construction, this sets revision to 0 rather than null and leaves firmwareList
         * untouched.
         */
        public void reset()
        {
            description = null;
            revision = 0;
            revisionString = null;
            deviceTypes = null;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public Integer getRevision()
        {
            return revision;
        }

        public void setRevision(Integer revision)
        {
            this.revision = revision;
        }

        public String getRevisionString()
        {
            return revisionString;
        }

        public void setRevisionString(String revisionString)
        {
            this.revisionString = revisionString;
        }

        public byte[] getDeviceTypes()
        {
            return deviceTypes;
        }

        public void setDeviceTypes(byte[] deviceTypes)
        {
            this.deviceTypes = deviceTypes;
        }

        public List<Firmware> getFirmwareList()
        {
            return firmwareList;
        }

        public void setFirmwareList(List<Firmware> firmwareList)
        {
            this.firmwareList = firmwareList;
        }

        /**
         * Null images are dropped, and so is everything while the list itself is null.
         */
        public void addFirmware(Firmware fwData)
        {
            if (firmwareList != null && fwData != null)
                firmwareList.add(fwData);

        }

        /**
         * Joins description and revision. For example, description "X" with revision 5 gives "X
         * v5".
         */
        public String getFullDescription()
        {
            return description + " v" + revision;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("FirmwareDataGroup:");
            if (description != null)
                sb.append(" desc: " + description);

            sb.append(" rev: " + revision);
            if (revisionString != null)
                sb.append(" | " + revisionString);

            if (deviceTypes != null && deviceTypes.length > 0)
                sb.append(" devTypes: " + ByteUtils.b2hexString(deviceTypes, 0, deviceTypes.length, ", "));

            sb.append(" fwlist: ");
            for (Firmware fwData : firmwareList)
                sb.append(fwData.toString());

            return sb.toString();
        }
    }

    /**
     * Pairs one image with its group's description and device types so that lookups can filter and
     * sort across groups.
     */
    private class FirmwareSummary implements Comparable
    {
        private Firmware firmware;
        private String description;
        private byte[] deviceTypes;

        public FirmwareSummary()
        {
        }

        /**
         * Keeps references to the group's description and device-type array rather than copies.
         */
        public FirmwareSummary(FirmwareGroup group, Firmware firmware)
        {
            this.firmware = firmware;
            this.description = group.description;
            this.deviceTypes = group.deviceTypes;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public byte[] getDeviceTypes()
        {
            return deviceTypes;
        }

        public void setDeviceTypes(byte[] deviceTypes)
        {
            this.deviceTypes = deviceTypes;
        }

        public Firmware getFirmware()
        {
            return firmware;
        }

        public void setFirmware(Firmware firmware)
        {
            this.firmware = firmware;
        }


        /**
         * Compares against the image header's UUID; null uuid never matches.
         */
        public boolean isValidUuid(UUID uuid)
        {
            return firmware.getHeader().getUuid().equals(uuid);
        }

        public boolean isValidDeviceType(DeviceType deviceType)
        {
            return ByteUtils.contains(deviceTypes, deviceType.getType());
        }

        /**
         * The image passes if either its UUID or its device type fits. The expected name and
         * description come from the static helpers, with loader and datalog false. A null expected
         * value places no constraint.
         */
        public boolean isLatestFirmware(UUID uuid, DeviceType deviceType, boolean noMfg)
        {
            if (!isValidUuid(uuid) && !isValidDeviceType(deviceType))
                return false;

            String name = firmwareName(uuid, deviceType, false, false, noMfg, false);
            String description = firmwareDescription(uuid, deviceType, false, false, noMfg, false);

            boolean result = name == null || name.equalsIgnoreCase(firmware.getName());
            result = result && (description == null || description.equalsIgnoreCase(this.description));

            // Any image carrying the loader, no-Mfg or legacy flag is refused. This holds whatever
            // the noMfg argument, which only steers the expected name.
            return result && !firmware.isLoaderImage() && !firmware.isNoMfgImage() && !firmware.isLegacyImage();
        }

        /**
         * Like isLatestFirmware, but the expected values are computed for a loader and the image
         * must carry the loader flag; no-Mfg and legacy flags are not checked.
         */
        public boolean isLoaderFirmware(UUID uuid, DeviceType deviceType, boolean noMfg)
        {
            if (!isValidUuid(uuid) && !isValidDeviceType(deviceType))
                return false;

            String name = firmwareName(uuid, deviceType, true, false, noMfg, false);
            String description = firmwareDescription(uuid, deviceType, true, false, noMfg, false);

            boolean result = name == null || name.equalsIgnoreCase(firmware.getName());
            result = result && (description == null || description.equalsIgnoreCase(this.description));

            return result && firmware.isLoaderImage();
        }

        /**
         * Datalog images are recognised by name and description only, since no flag marks them.
         */
        public boolean isDatalogFirmware(UUID uuid, DeviceType deviceType, boolean noMfg)
        {
            if (!isValidUuid(uuid) && !isValidDeviceType(deviceType))
                return false;

            String name = firmwareName(uuid, deviceType, false, true, noMfg, false);
            String description = firmwareDescription(uuid, deviceType, false, true, noMfg, false);

            boolean result = name == null || name.equalsIgnoreCase(firmware.getName());
            result = result && (description == null || description.equalsIgnoreCase(this.description));

            // Both expected values must exist. For combinations where either helper returns null
            // for datalog, this is always false.
            return result && name != null && description != null;
        }

        /**
         * Both arguments are ignored; the answer comes from the image flags alone.
         */
        public boolean isNoMfgFirmware(UUID uuid, DeviceType deviceType)
        {


            return firmware.isNoMfgImage();
        }

        public boolean isLegacyFirmware(UUID uuid, DeviceType deviceType)
        {
            return firmware.isLegacyImage();
        }

        @Override
        public String toString()
        {
            return "FirmwareSummary{" +
                    "description='" + description + '\'' +
                    ", deviceTypes=" + Arrays.toString(deviceTypes) +
                    ", firmware=" + firmware +
                    '}';
        }

        /**
         * Orders by descending header revision, so a summary with revision 7 sorts before one with
         * 5. Anything that is not a FirmwareSummary compares as equal.
         */
        @Override
        public int compareTo(Object o)
        {
            int result = 0;

            if (o instanceof FirmwareSummary)
            {
                FirmwareSummary summary = (FirmwareSummary) o;
                Integer rev = getFirmware().getHeader().getRevision();

                // newest revision first
                result = summary.getFirmware().getHeader().getRevision().compareTo(rev);
            }

            return result;
        }
    }


    /**
     * Parsed image: name, 32-byte header, checksums, payload and flag bits. It doubles as the
     * reader's working buffer and as the stored copy.
     */
    private class Firmware
    {
        /**
         * Bit masks tested against fwFlags. For example, flags 6 mark a loader and legacy image
         * that is not a no-Mfg image.
         */
        public static final byte FLAGS_NO_MFG_IMAGE = 1;
        public static final byte FLAGS_LOADER_IMAGE = 2;
        public static final byte FLAGS_LEGACY_IMAGE = 4;

        private String name;
        private FirmwareHeader header;
        private byte[] checksumEmpty;
        private byte[] checksumData;
        private byte[] checksumSha256;
        private byte[] data;
        /**
         * Starts at 0 so that an image with no flags record has no bits set.
         */
        private Long fwFlags = 0L;

        public Firmware()
        {

        }

        /**
         * Deep copy. The arrays are duplicated and the header is rebuilt from its bytes, so the
         * copy shares no mutable array or header object with the source.
         */
        public Firmware(Firmware fw)
        {
            if (fw.name != null)
                this.name = fw.name;

            if (fw.header != null)
                this.header = new FirmwareHeader(fw.header.toByteArray(), 0);

            this.checksumEmpty = copyData(fw.checksumEmpty);
            this.checksumData = copyData(fw.checksumData);

            this.checksumSha256 = copyData(fw.checksumSha256);

            this.data = copyData(fw.data);

            this.fwFlags = fw.fwFlags;

        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public FirmwareHeader getHeader()
        {
            return header;
        }

        public void setHeader(FirmwareHeader header)
        {
            this.header = header;
        }

        public Long getFwFlags()
        {
            return fwFlags;
        }

        public void setFwFlags(Long fwFlags)
        {
            this.fwFlags = fwFlags;
        }

        public byte[] getChecksumEmpty()
        {
            return checksumEmpty;
        }

        public void setChecksumEmpty(byte[] checksumEmpty)
        {
            this.checksumEmpty = checksumEmpty;
        }

        public byte[] getChecksumData()
        {
            return checksumData;
        }

        public void setChecksumData(byte[] checksumData)
        {
            this.checksumData = checksumData;
        }

        public byte[] getChecksumSha256()
        {
            return checksumSha256;
        }

        public void setChecksumSha256(byte[] checksumSha256)
        {
            this.checksumSha256 = checksumSha256;
        }

        public byte[] getData()
        {
            return data;
        }

        public void setData(byte[] data)
        {
            this.data = data;
        }

        public boolean isNoMfgImage()
        {

            // The constant widens to long, so only bit 0 of fwFlags is tested.
            return (fwFlags & FLAGS_NO_MFG_IMAGE) == FLAGS_NO_MFG_IMAGE;
        }

        public boolean isLoaderImage()
        {
            return (fwFlags & FLAGS_LOADER_IMAGE) == FLAGS_LOADER_IMAGE;
        }

        public boolean isLegacyImage()
        {
            return (fwFlags & FLAGS_LEGACY_IMAGE) == FLAGS_LEGACY_IMAGE;
        }
        /**
         * Flags go to 0 rather than null, as they start, so a following image without a flags
         * record reads as having no flag bits set.
         */
        public void reset()
        {
            name = null;
            header = null;
            checksumEmpty = null;
            checksumData = null;
            data = null;

            fwFlags = 0L;
        }

        private byte[] copyData (byte[] data)
        {
            if (data != null)
            {
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);

                return copy;
            }

            return null;
        }

        /**
         * Requires all six parts, then accepts the image only if the SHA-256 of data equals the
         * stored 32-byte digest. The empty and data checksums must be present but are not verified
         * here.
         */
        public boolean isValid()
        {
            if (name == null
                    || header == null
                    || checksumEmpty == null
                    || checksumData == null
                    || data == null
                    || checksumSha256 == null)
                return false;

            MessageDigest md = null;

            try
            {
                md = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e)
            {
            }

            // If the platform offers no SHA-256 provider, every image counts as invalid and no
            // group is ever added.
            if (md == null)
                return false;

            md.reset();

            md.update(data, 0, data.length);

            byte[] digest = md.digest();

            if (Arrays.equals(digest, checksumSha256))
                return true;

            return false;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("FirmwareData:");
            if (name != null)
                sb.append(" name: " + name);

            sb.append(" flags: " + Long.toBinaryString(fwFlags));

            if (header != null)
                sb.append(" hdr: " + header.toString());

            if (checksumEmpty != null)
                sb.append(" cse: " + ByteUtils.b2hexString(checksumEmpty, 0, checksumEmpty.length, ":"));

            if (checksumData != null)
                sb.append(" csd: " + ByteUtils.b2hexString(checksumData, 0, checksumData.length, ":"));

            // Prints at most the first 32 payload bytes, so large images stay readable in logs.
            if (data != null)
                sb.append(" data: " + ByteUtils.b2hexString(data, 0, data.length > 32 ? 32 : data.length, ":"));

            sb.append(" ");

            return sb.toString();
        }
    }
}
