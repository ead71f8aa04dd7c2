/*
 * Converts provisioning commands between objects and a base64 wire format of length-prefixed
 * frames. Each frame is a 2-byte little-endian length L counting the bytes after it, then a 2-byte
 * little-endian command index, a command id byte, a service id byte and L-4 payload bytes. Parsing
 * walks a decoded buffer with a mutable Range cursor, and base64StringRepresentation writes the
 * same layout back. The other builders make status responses and fixed connect and disconnect
 * messages.
 */
package com.bratavio.sdk.cloud;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

class ProvisioningCommand {
    /**
     * The Bluetooth base UUID after its first 32 bits, which a 2- or 4-byte UUID fills.
     */
    private static final String BLUETOOTH_BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

    /**
     * A cursor over a byte array: commandWithData and uuidWithType move offset forward as they
     * consume bytes, and commandWithData also shrinks length.
     */
    public static class Range {
        private int offset;

        private int length;

        Range(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    private CommandIdentifier commandId;
    private byte serviceId;
    private short commandIndex;
    private byte data[];
    /**
     * Set only through setCharacteristicHandle; getCharacteristicHandle reads the payload instead
     * of this field.
     */
    private int characteristicHandle;
    private UUID serviceUUID;
    private UUID characteristicUUID;

    public ProvisioningCommand() {
    }

    public CommandIdentifier getCommandId() {
        return commandId;
    }

    public void setCommandId(CommandIdentifier commandId) {
        this.commandId = commandId;
    }

    public byte getServiceId() {
        return serviceId;
    }

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public short getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(short commandIndex) {
        this.commandIndex = commandIndex;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCharacteristicHandle(int characteristicHandle) {
        this.characteristicHandle = characteristicHandle;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public void setCharacteristicUUID(UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
    }

    static ArrayList<ProvisioningCommand> commandsForBase64EncodedString(String base64EncodedString) {
        // Little-endian fields are decoded by hand during parsing.
        byte[] bytes = Base64.decode(base64EncodedString, Base64.DEFAULT);

        // Malformed base64 makes the Base64.decode above throw IllegalArgumentException before any
        // parsing starts.
        ArrayList<ProvisioningCommand> commands = new ArrayList<>();

        // Stops when fewer than 6 bytes remain or a frame claims more bytes than remain, so
        // trailing bytes are dropped without error. For example, 10 bytes holding one 8-byte frame
        // yield one command and leave 2 bytes unread.
        Range range = new Range(0, bytes.length);
        while (range.length >= 6) {
            ProvisioningCommand command = ProvisioningCommand.commandWithData(bytes, range);
            if (command == null) {
                break;
            }

            commands.add(command);
        }

        return commands;
    }

    static ProvisioningCommand commandWithData(byte[] data, Range range) {
        if (range.length < 6) {
            return null;
        }

        // Example: a frame starting 06 00 gives L = 6, so it needs 8 bytes in all and carries a
        // 2-byte payload after the 6-byte header.
        int totalCmdLength = (data[range.offset + 0] & 0xFF) | ((data[range.offset + 1] & 0xFF) << 8);

        if (range.length < totalCmdLength + 2) {
            return null;
        }

        ProvisioningCommand command = new ProvisioningCommand();

        command.commandIndex = (short) ((data[range.offset + 2] & 0xFF) | ((data[range.offset + 3] & 0xFF) << 8));
        command.commandId = CommandIdentifier.getByValue(data[range.offset + 4]);
        command.serviceId = data[range.offset + 5];

        // A frame with L equal to 4 has no payload and leaves data null.
        if (totalCmdLength > 4) {
            command.data = Arrays.copyOfRange(data, range.offset + 6, range.offset + totalCmdLength + 2);
        }

        // Moves past the whole frame so the next call starts at the following length field.
        range.offset += (totalCmdLength + 2);
        range.length -= (totalCmdLength + 2);

        return command;
    }

    static ProvisioningCommand responseCommandForCommand(ProvisioningCommand command, byte[] responseData, ErrorStatus status, int extra) {
        ProvisioningCommand responseCommand = new ProvisioningCommand();

        responseCommand.commandId = CommandIdentifier.Status;
        responseCommand.serviceId = 0;
        // Marks the response by setting the top bit of the 16-bit index, so index 0x0005 becomes
        // 0x8005. The cast applies to 0x80 before the shift, so the OR is done in int and then
        // narrowed back to short.
        responseCommand.commandIndex = (short) (command.commandIndex | (short) 0x80 << 8);

        // The fixed part is 10 bytes: 2 for the combined id, 4 for the status and 4 for extra.
        int totalLength = 10; // command + status + extra
        if (responseData != null) {
            totalLength += responseData.length;
        }

        // The payload fields use the platform's native byte order, unlike the explicit
        // little-endian frame header written by base64StringRepresentation.
        ByteBuffer b = ByteBuffer.allocate(totalLength).order(ByteOrder.nativeOrder());

        byte commandValue = command.commandId.getValue();

        // Packs the original service id into the high byte and its command id into the low byte,
        // so service 2 with command 3 gives 0x0203.
        short idServiceIndex = (short) ((command.serviceId << 8) | commandValue);

        b.putShort(idServiceIndex);
        b.putInt(status.getValue());
        b.putInt(extra);


        if (responseData != null) {
            b.put(responseData);
        }

        responseCommand.data = b.array();

        return responseCommand;
    }

    static ProvisioningCommand connectCommandResponse() {
        ProvisioningCommand command = new ProvisioningCommand();
        command.commandId = CommandIdentifier.Master;
        command.serviceId = BLECommand.Connect.getValue();
        command.commandIndex = 0;
        // Nine zero bytes of payload, so the encoded frame is 15 bytes with a length field of 13.
        command.data = new byte[9];

        return command;
    }

    static ProvisioningCommand disconnectCommandResponse() {
        ProvisioningCommand command = new ProvisioningCommand();
        command.commandId = CommandIdentifier.Master;
        command.serviceId = BLECommand.Disconnect.getValue();
        command.commandIndex = 0;
        command.data = new byte[9];

        return command;
    }

    String base64StringRepresentation() {
        // For a 9-byte payload this is 13, and the buffer is 15 bytes. A payload over 32763 bytes
        // makes the short negative, and allocate then throws.
        short length = (short) ((data != null ? data.length : 0) + 4); // includes 2 byte index, command ID and service ID

        ByteBuffer result = ByteBuffer.allocate(length + 2).order(ByteOrder.LITTLE_ENDIAN);

        result.putShort(length);
        result.putShort(commandIndex);
        // commandId must be set, or this line throws a NullPointerException.
        result.put(commandId.getValue());
        result.put(serviceId);
        if(data !=null)
        {
            result.put(data);
        }

        Logger.i("base64",byteArrayToHex(result.array()));
        return Base64.encodeToString(result.array(),Base64.NO_WRAP);
    }

    public int getCharacteristicHandle() {
        // Takes payload bytes 2 and 3 as a little-endian value, so data must hold at least 4
        // bytes.
        return ((data[2] & 0xFF) | ((data[3] & 0xFF) << 8));
    }

    /**
     * Reads a UUID at range.offset and advances the offset past it. type 0, 1 and 2 take 2, 4 and
     * 16 bytes, read big-endian; a 2- or 4-byte UUID is placed in the Bluetooth base UUID. Returns
     * null if too few bytes remain or the type is unknown.
     */
    UUID uuidWithType(byte type, Range range) {
        UUID uuid = null;

        switch (type) {
            case 0:
                // Bounds are checked against the whole payload rather than range.length, and only
                // range.offset moves.
                if ((data.length - range.offset) < 2) {
                    return null;
                } else {

                    // Type 0 example: bytes 12 34 become 00001234 followed by the base suffix.
                    uuid =  UUID.fromString("0000" + byteArrayToHex(Arrays.copyOfRange(data,range.offset,range.offset+2)) + BLUETOOTH_BASE_UUID_SUFFIX);
                    range.offset += 2;
                }
                break;
            case 1:
                if ((data.length - range.offset) < 4) {
                    return null;
                } else {
                    uuid = UUID.fromString(byteArrayToHex(Arrays.copyOfRange(data,range.offset,range.offset+4)) + BLUETOOTH_BASE_UUID_SUFFIX);
                    range.offset += 4;
                }
                break;
            case 2:
            {
                if ((data.length - range.offset) < 16) {
                    return null;
                } else {
                    uuid = UUIDFromBytes(Arrays.copyOfRange(data,range.offset,range.offset+16));
                    range.offset += 16;
                }
                break;
            }
        }

        return uuid;
    }

    public static UUID UUIDFromBytes(byte[] bytes) {
        // The first 8 bytes form the most significant half. Fewer than 16 bytes throws a
        // BufferUnderflowException, and any extra bytes are ignored.
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    private String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

}
