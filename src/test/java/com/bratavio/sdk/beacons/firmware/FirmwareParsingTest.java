/*
 * Tests the reading of firmware headers and firmware files by building their bytes in memory.
 * header lays out a 32-byte device header, rec wraps a payload as a typed record, image and
 * collection nest records into a whole collection file, and legacyFile writes a 112-byte legacy
 * header. FirmwareHeader is checked field by field. Firmware.fromLegacyFile and Firmware.fromFile
 * read files from a temporary folder, while FirmwareCollection is built straight from bytes. The
 * collection tests check which images are kept, which count as latest or loader, and how extra or
 * missing records are handled.
 */
package com.bratavio.sdk.beacons.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public class FirmwareParsingTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The UUID every built image header carries and the one headerFor(APP_UUID) reports, so
     * collection images match the device.
     */
    private static final UUID APP_UUID = UUID.fromString("11111111-2222-3333-4444-555555555555");

    /** 32-byte header: length, type, flags (LE), then UUID, revision, size, burst, block, reboot (BE). */
    private static byte[] header(UUID uuid, int type, int revision) {
        // order() affects only the puts after it, so the flags go little-endian and everything
        // from the UUID on goes big-endian. The sizes add up to 1+1+2+16+4+4+2+1+1 = 32.
        return ByteBuffer.allocate(32).put((byte) 32).put((byte) type)
                .order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x8006).order(ByteOrder.BIG_ENDIAN)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putInt(revision).putInt(0x10000).putShort((short) 4).put((byte) 0xF0).put((byte) 10)
                .array();
    }

    /** The header a device reports. */
    private static FirmwareHeader headerFor(UUID uuid) {
        // Type 1 and revision 1, read from offset 0.
        return new FirmwareHeader(header(uuid, 1, 1), 0);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** A collection record: type UUID (BE), payload length (LE int), payload. */
    private static byte[] rec(String type, byte[] payload) {
        UUID u = UUID.fromString(type);
        // A record is 16 UUID bytes, a 4-byte length and the payload, hence 20 + payload.length; a
        // 4-byte payload gives a 24-byte record.
        return ByteBuffer.allocate(20 + payload.length).putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length).put(payload).array();
    }

    /** An image's records; flags -1 leaves out the flags record. */
    private static byte[] image(String name, int flags, int revision, byte[] data, boolean goodDigest) throws Exception {
        // The bad case hashes a single zero byte instead of the data, which mismatches as long as
        // the data is anything else.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(goodDigest ? data : new byte[1]);
        // Records go in this order: flags, name, image header, data, then 32 zero bytes followed
        // by the 32-byte digest.
        return concat(flags < 0 ? new byte[0] : rec("af06fd22-fa6f-4128-8bae-14ffa34f6573", new byte[]{(byte) flags}),
                rec("8dfc8c3a-ff5e-4f6d-a104-ca9f6083acf0", name.getBytes(StandardCharsets.UTF_8)),
                rec("4accd169-abc3-4518-acc6-49a799551e5f", header(APP_UUID, 1, revision)),
                rec("f020e31f-7f50-4e72-9ddc-5a0fdcb46cdd", data),
                rec("8020e31f-7f50-4e72-9ddc-5a0fdcb46cdd", concat(new byte[32], sha)));
    }

    /** File header record, then one firmware block: revision, device types, description, images. */
    private static byte[] collection(byte[]... images) {
        byte[] block = concat(rec("6969a815-545c-4835-a590-1cb8b1a7431c", new byte[]{3, 0, 0, 0}),
                rec("3e19cfbf-05d7-4c8b-99a8-cc48c2b1f6bd", new byte[]{0x39}),
                rec("6261877d-3e0d-464a-bebc-6391386c3169", "LTX".getBytes(StandardCharsets.UTF_8)),
                concat(images));
        // The leading record has a 4-byte payload and so takes exactly 24 bytes; the tests that
        // cut the file at 24 rely on that.
        return concat(rec("06f894dd-61fa-4784-8eb1-dcc75aaeb80c", new byte[4]),
                rec("aee1b6a6-30f5-420d-96b3-5f60bef2b8f2", block));
    }

    /** Legacy header: size and revision (LE), two reserved ints, six checksums filled 1 to 6. */
    private File legacyFile() throws Exception {
        // Four 4-byte ints plus six 16-byte checksums fill the 112 bytes: size 1000, revision 7,
        // two zeros, then checksum i filled with the value i.
        ByteBuffer b = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(7).putInt(0).putInt(0);
        for (int i = 1; i <= 6; i++) {
            byte[] checksum = new byte[16];
            Arrays.fill(checksum, (byte) i);
            b.put(checksum);
        }
        File file = mFolder.newFile("legacy.bin");
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static byte[] filled(int value) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void headerReadsLittleEndianFlagsThenBigEndianFields() {
        // Four padding bytes in front check that the offset argument is used. Byte order shows in
        // the numbers. Revision 258 is stored as 00 00 01 02 and would read 0x02010000
        // little-endian, and flags 0x8006 are stored as 06 80. The block-size byte 0xF0 must read
        // unsigned to give 240 rather than -16.
        FirmwareHeader header = new FirmwareHeader(concat(new byte[4], header(APP_UUID, 1, 258)), 4);

        assertTrue(header.isValid());
        assertEquals(0x8006, (int) header.getFlags());
        assertEquals(APP_UUID, header.getUuid());
        assertEquals(258, (int) header.getRevision());
        assertEquals(0x10000, (int) header.getMaxSize());
        assertEquals(4, (int) header.getBurstBlocksCount());
        assertEquals(240, (int) header.getBlockSize());
        assertEquals(10, (int) header.getMaxRebootTime());
    }

    @Test
    public void headerOfAnotherTypeIsInvalid() {
        // A type byte of 2 instead of 1 makes the header invalid, and its UUID then reads as null.
        FirmwareHeader header = new FirmwareHeader(header(APP_UUID, 2, 1), 0);

        assertFalse(header.isValid());
        assertEquals(null, header.getUuid());
    }

    @Test
    public void legacyImageOfFirstGroupFollowsOneImageAndUsesNChecksums() throws Exception {
        UUID uuid = UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON_NO_MFG);
        Firmware fw = Firmware.fromLegacyFile(legacyFile().getPath(), headerFor(uuid));

        assertTrue(fw.isValid());
        // The legacy header's size field of 1000 becomes the max size in place of the device
        // header's 0x10000. The checksums filled with 3 and 4, the third and fourth of six, are
        // the ones picked.
        assertEquals(1112, (int) fw.getOffset());
        assertEquals(1016, (int) fw.getSize());
        assertEquals(7, (int) fw.getRevision());
        assertEquals(1000, (int) fw.getHeader().getMaxSize());
        assertArrayEquals(filled(3), fw.getChecksumEmpty());
        assertArrayEquals(filled(4), fw.getChecksumData());
    }

    @Test
    public void legacyImageOfSecondGroupFollowsTwoImagesAndUsesN2Checksums() throws Exception {
        UUID uuid = UUID.fromString(FirmwareHeader.UUID_S_FW_TI_BEACON);
        Firmware fw = Firmware.fromLegacyFile(legacyFile().getPath(), headerFor(uuid));

        // 2128 is 1112 plus 1016, the size asserted for the first group, and the fifth and sixth
        // checksums are picked.
        assertEquals(2128, (int) fw.getOffset());
        assertArrayEquals(filled(5), fw.getChecksumEmpty());
        assertArrayEquals(filled(6), fw.getChecksumData());
    }

    @Test
    public void legacyImageOfUnknownUuidIsInvalid() throws Exception {
        // APP_UUID is in neither legacy group, so no image can be chosen.
        assertFalse(Firmware.fromLegacyFile(legacyFile().getPath(), headerFor(APP_UUID)).isValid());
    }

    @Test
    public void collectionFileGivesImageByNameWithGroupDescription() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        File file = mFolder.newFile("firmware.sfw");
        // A single image named ltx-app, with flags 0 and revision 5 in its header.
        Files.write(file.toPath(), collection(image("ltx-app", 0, 5, data, true)));

        // Description and device types come from the block's records, not the image's. Revision
        // comes from the image header, and flags 0 leave it no loader.
        Firmware fw = Firmware.fromFile(file.getPath(), headerFor(APP_UUID), DeviceType.TAG_LTX, "ltx-app", "LTX", null);

        assertEquals("LTX", fw.getDescription());
        assertArrayEquals(new byte[]{0x39}, fw.getDeviceTypes());
        assertArrayEquals(data, fw.getData());
        assertEquals(5, (int) fw.getRevision());
        assertFalse(fw.isLoader());
    }

    @Test
    public void imageWhoseDigestDoesNotMatchIsDropped() throws Exception {
        // The only image fails its digest check, and no group is kept without images.
        FirmwareCollection fc = new FirmwareCollection(collection(image("ltx-app", 0, 5, new byte[]{1}, false)));

        assertTrue(fc.getFirmwareGroups().isEmpty());
    }

    @Test
    public void latestIsTheNewestNonLoaderImageAndLoaderIsTheFlaggedOne() throws Exception {
        // The loader's revision 9 is the highest, yet latest is the app at 6, so the image with
        // flags 2 is left out of latest and found as the loader instead.
        FirmwareCollection fc = new FirmwareCollection(collection(
                image("app", 0, 4, new byte[]{1}, true),
                image("app", 0, 6, new byte[]{2}, true),
                image("loader", 2, 9, new byte[]{3}, true)));

        assertEquals(6, (int) fc.getLatestFirmware(headerFor(APP_UUID), DeviceType.TAG_LTX, false).getRevision());
        assertEquals("loader", fc.getLoaderFirmware(headerFor(APP_UUID), DeviceType.TAG_LTX, false).getName());
    }

    @Test
    public void defaultHeaderSerializesAndAnInvalidHeaderCannotBeLoaded() {
        // A default header survives toByteArray and a read back. A 4-byte header is invalid, so
        // canLoadFirmware refuses it. toString of an empty Firmware prints a null checksum instead
        // of throwing.
        assertTrue(new FirmwareHeader(new FirmwareHeader().toByteArray(), 0).isValid());
        assertFalse(headerFor(APP_UUID).canLoadFirmware(new FirmwareHeader(new byte[4], 0)));
        assertTrue(new Firmware().toString().contains("Checksum: null"));
    }

    @Test
    public void recordsBesideFirmwareBlocksAreSkipped() throws Exception {
        byte[] file = collection(image("app", 0, 5, new byte[]{1}, true));
        byte[] other = rec("12345678-1234-1234-1234-123456789abc", new byte[]{1, 2, 3});

        // The unknown record is spliced right after the 24-byte file header record, in front of
        // the firmware block.
        FirmwareCollection fc = new FirmwareCollection(concat(Arrays.copyOfRange(file, 0, 24), other,
                Arrays.copyOfRange(file, 24, file.length)));

        assertEquals(1, fc.getFirmwareGroups().size());
    }

    @Test
    public void firstImageWithoutFlagsIsLatestAndAFileWithoutFileHeaderGivesNone() throws Exception {
        // With the flags record left out, the single image still counts as latest.
        byte[] file = collection(image("app", -1, 5, new byte[]{1}, true));

        assertEquals(5, (int) new FirmwareCollection(file).getLatestFirmware(headerFor(APP_UUID), DeviceType.TAG_LTX, false).getRevision());
        // Dropping the first 24 bytes removes the file header record, and then no latest firmware
        // is found.
        assertNull(new FirmwareCollection(Arrays.copyOfRange(file, 24, file.length))
                .getLatestFirmware(headerFor(APP_UUID), DeviceType.TAG_LTX, false));
    }
}
