/*
 * Stand-in for the cloud portal's provisioning transaction (used by PortalServer, not the real
 * service): a plain fixed sequence of command records in the ProvisioningCommand wire format -
 * Connect; discover the IO characteristic; write the template's values (WRITE_PROPERTY, SAVE) and
 * read them back (READ_PROPERTY); Disconnect with status "state_done" - recording every reply and
 * ack in log. Byte values come from the SDK's CommandIdentifier/BLECommand/ServiceIdentifier enums,
 * the frames from BratavioServiceUUIDs. No GATT frame carries a blufi template's Wi-Fi settings, so
 * for a blufi it reads BLUFI_STATUS back instead.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.bratavio.sdk.service.BratavioServiceUUIDs.*;
import static standin.PortalServer.obj;
import static standin.PortalServer.str;

class ProvisioningTransaction {
    enum Step { CONNECT, CONNECTING, DISCOVERING, WRITING, DISCONNECTING, DONE, CANCELED }

    private static final byte STATUS = code("CommandIdentifier", "Status"), MASTER = code("CommandIdentifier", "Master"),
            SERVICE = code("CommandIdentifier", "Service"), CONNECT = code("BLECommand", "Connect"),
            DISCONNECT = code("BLECommand", "Disconnect"), DISCOVER = code("ServiceIdentifier", "DiscoverCharacteristic"),
            WRITE = code("ServiceIdentifier", "Write"), WRITE_READ = code("ServiceIdentifier", "WriteRead");

    final String id, type, deviceId;
    final long projectId;
    final JsonObject request, template;
    final JsonArray log = new JsonArray();
    String error;
    private Step mStep = Step.CONNECT;
    private String mStatus = "connect", mDescription;
    private boolean mJustDone;
    private int mNextIndex = 1;
    /** Service commands of the current step: index to the expected read-back (null: none). */
    private final Map<Integer, byte[]> mPending = new LinkedHashMap<>();
    private final Set<Integer> mSent = new HashSet<>();

    ProvisioningTransaction(String id, String type, String deviceId, long projectId, JsonObject request, JsonObject template) {
        this.id = id;
        this.type = type;
        this.deviceId = deviceId;
        this.projectId = projectId;
        this.request = request;
        this.template = template;
    }

    /** Answers a setup poll: takes the app's replies, hands out the next commands. */
    JsonObject setup(JsonObject body) {
        log.add(obj("setup", body, "time", System.currentTimeMillis()));
        Map<Integer, byte[]> statuses = new HashMap<>();
        Set<Integer> masters = new HashSet<>();
        for (JsonElement e : body.has("commandResponses") ? body.getAsJsonArray("commandResponses") : new JsonArray()) {
            ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(e.getAsString())).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 6) {
                int length = b.getShort() & 0xFFFF, index = b.getShort() & 0x7FFF;
                byte command = b.get(), service = b.get();
                if (length < 4 || b.remaining() < length - 4) break;
                byte[] data = new byte[length - 4];
                b.get(data);
                if (command == MASTER) masters.add((int) service);
                // A Status record: echoed id/service, status and extra (the app's native order), payload.
                if (command == STATUS && data.length >= 10) statuses.put(index, data);
            }
        }
        List<String> commands = new ArrayList<>();
        boolean replied = statuses.keySet().containsAll(mPending.keySet());
        if (mStep == Step.CONNECT) {
            command(commands, MASTER, CONNECT, new byte[0]);
            step(Step.CONNECTING, "state_disconnected", "Connecting to the device");
        } else if (mStep == Step.CONNECTING && masters.contains((int) CONNECT)) {
            byte[] uuids = ByteBuffer.allocate(33).put((byte) 0x22).put(bytes(COMBINED_SERVICE_UUID)).put(bytes(IO_CHARACTERISTIC_UUID)).array();
            service(commands, DISCOVER, null, uuids, null);
            step(Step.DISCOVERING, "state_connected", "Discovering the IO characteristic");
        } else if (mStep == Step.DISCOVERING && replied) {
            byte[] reply = statuses.get(mPending.keySet().iterator().next());
            int handle = reply.length >= 14 ? (reply[12] & 0xFF) | (reply[13] & 0xFF) << 8 : 0;
            if (status(reply) != 0 || handle == 0) disconnect(commands, "The device has no IO characteristic");
            else writes(commands, handle);
        } else if (mStep == Step.WRITING && replied) {
            disconnect(commands, readBack(statuses));
        } else if (mStep == Step.DISCONNECTING && masters.contains((int) DISCONNECT)) {
            mJustDone = true;
            step(Step.DONE, "state_done", error == null ? "Provisioned" : "Provisioning failed");
        }
        JsonArray list = new JsonArray();
        commands.forEach(list::add);
        return obj("status", mStatus, "description", mDescription, "error", error, "commands", list);
    }

    /** True once, on the poll that brought the Disconnect reply. */
    boolean finished() {
        boolean done = mJustDone;
        mJustDone = false;
        return done;
    }

    JsonObject ack(String indexes, JsonObject body) {
        log.add(obj("ack", indexes, "body", body, "time", System.currentTimeMillis()));
        for (String index : indexes.split(":")) {
            if (!mSent.contains(Integer.parseInt(index.trim()))) throw new PortalServer.Fail(400, "Command " + index + " was never sent");
        }
        return obj("acked", indexes);
    }

    JsonObject status() {
        String ssid = type.equals("blufi") && mStep == Step.DONE ? str(template, "ssid") : null;
        return obj("wifiState", ssid != null ? ssid : "N/A", "wsState", mStep.name().toLowerCase());
    }

    JsonObject cancel() {
        log.add(obj("cancel", true, "time", System.currentTimeMillis()));
        step(Step.CANCELED, "provisioning canceled", "Canceled by the app");
        return obj("status", mStatus);
    }

    private void step(Step step, String status, String description) {
        mStep = step;
        mStatus = status;
        mDescription = description;
    }

    private void disconnect(List<String> commands, String failure) {
        error = failure;
        command(commands, MASTER, DISCONNECT, new byte[0]);
        step(Step.DISCONNECTING, "state_done", failure == null ? "Disconnecting" : failure);
    }

    /** WRITE_PROPERTY of each template value and SAVE, then READ_PROPERTY of each. */
    private void writes(List<String> commands, int handle) {
        mPending.clear();
        Map<Integer, byte[]> values = new LinkedHashMap<>();
        if (type.equals("beacon") && flag("iBeacon")) {
            values.put(PROPERTY_IBEACON, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(bytes(UUID.fromString(str(template, "iBeaconUuid"))))
                    .putShort((short) template.get("iBeaconMajor").getAsInt()).putShort((short) template.get("iBeaconMinor").getAsInt()).array());
        }
        if (type.equals("beacon") && flag("eddystoneUid")) {
            values.put(PROPERTY_EDDYSTONE_UID, ByteBuffer.allocate(16).put(hex(str(template, "eddystoneUidNamespace"), 10))
                    .put(hex(str(template, "eddystoneUidInstance"), 6)).array());
        }
        if (type.equals("beacon") && flag("eddystoneUrl")) {
            values.put(PROPERTY_EDDYSTONE_URL, str(template, "eddystoneUrlUrl").getBytes(StandardCharsets.UTF_8));
        }
        values.forEach((property, value) -> service(commands, WRITE, handle, frame(OP_WRITE_PROPERTY, property, value), null));
        if (!values.isEmpty()) service(commands, WRITE, handle, new byte[]{(byte) OP_SAVE}, null);
        values.forEach((property, value) -> service(commands, WRITE_READ, handle, frame(OP_READ_PROPERTY, property, new byte[0]),
                frame(OP_READ_PROPERTY, property, value)));
        if (values.isEmpty()) service(commands, WRITE_READ, handle, new byte[]{(byte) (type.equals("blufi") ? OP_BLUFI_STATUS : OP_DEVICE_INFO)}, null);
        step(Step.WRITING, "state_stage", "Writing " + values.size() + " values of template " + str(template, "name"));
    }

    /** Logs each reply; null when every command succeeded and read back what was written. */
    private String readBack(Map<Integer, byte[]> statuses) {
        String failure = null;
        for (Map.Entry<Integer, byte[]> e : mPending.entrySet()) {
            byte[] reply = statuses.get(e.getKey()), value = Arrays.copyOfRange(reply, Math.min(12, reply.length), reply.length);
            log.add(obj("reply", e.getKey(), "status", status(reply), "value", toHex(value)));
            if (failure == null && status(reply) != 0) {
                failure = String.format("Command %d failed with status 0x%04X", e.getKey(), status(reply));
            } else if (failure == null && e.getValue() != null && !Arrays.equals(value, e.getValue())) {
                failure = "Command " + e.getKey() + " read back " + toHex(value) + " instead of " + toHex(e.getValue());
            }
        }
        return failure;
    }

    private static int status(byte[] reply) {
        return ByteBuffer.wrap(reply, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private boolean flag(String key) {
        JsonElement e = template.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** A Service record: [echo = its index, characteristic handle, frame...]. */
    private void service(List<String> commands, byte service, Integer handle, byte[] frame, byte[] expected) {
        ByteBuffer data = ByteBuffer.allocate(frame.length + (handle != null ? 4 : 2)).order(ByteOrder.LITTLE_ENDIAN).putShort((short) mNextIndex);
        if (handle != null) data.putShort(handle.shortValue());
        mPending.put(mNextIndex, expected);
        command(commands, SERVICE, service, data.put(frame).array());
    }

    /** [length L counting the bytes after itself, index, command, service, data]. */
    private void command(List<String> commands, byte command, byte service, byte[] data) {
        if (command == MASTER) mPending.clear();
        mSent.add(mNextIndex);
        ByteBuffer b = ByteBuffer.allocate(data.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (data.length + 4)).putShort((short) mNextIndex++).put(command).put(service).put(data);
        commands.add(Base64.getEncoder().encodeToString(b.array()));
    }

    private static byte[] frame(int opcode, int property, byte[] value) {
        return ByteBuffer.allocate(2 + value.length).put((byte) opcode).put((byte) property).put(value).array();
    }

    private static byte[] bytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static byte[] hex(String text, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length && 2 * i + 2 <= text.length(); i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** The byte value of a constant of one of the SDK's package-private command enums. */
    @SuppressWarnings("unchecked")
    private static byte code(String enumName, String constant) {
        try {
            Class<?> c = Class.forName("com.bratavio.sdk.cloud." + enumName);
            Method getValue = c.getDeclaredMethod("getValue");
            getValue.setAccessible(true);
            return (Byte) getValue.invoke(Enum.valueOf(c.asSubclass(Enum.class), constant));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
