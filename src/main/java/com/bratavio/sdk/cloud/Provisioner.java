/*
 * Runs a cloud-directed provisioning session for one BLE device. The device record is looked up,
 * then registered or updated on the BluzoneClient service, and a provisioning transaction is
 * opened. The server is then polled for base64-encoded commands, which this class runs against the
 * device over BLE. Each batch is acknowledged, its commands run one at a time through
 * mPendingCommand, and their responses are posted with the next poll; that poll's answer also
 * carries status, description and error text. Many boolean flags are shared between network
 * callbacks, BLE listener callbacks and timers; mProvisioning makes late callbacks return early.
 * Sessions end in didFinishProvisioningWithError, which releases the wake lock, resets state and
 * reports to the ProvisioningCallback.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.ConfigurableBeacon;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.callbacks.BeaconCallback;
import com.bratavio.sdk.cloud.callbacks.ProvisioningCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class Provisioner implements ConfigurableBeacon.ConfigurableBeaconListener {
    private static final String TAG = Provisioner.class.getName();
    /**
     * Upper-case hex digits, indexed by a nibble value from 0 to 15; bytesToHex uses them for log
     * output.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Wraps the SBeacon given to the constructor. Every BLE read, write, discovery, connect and
     * disconnect goes through it, and its identifier keys the server requests.
     */
    private ProvisionableDevice mDevice;

    /**
     * Session flags. mConnecting and mDisconnecting block polls while a link change is in
     * progress. mFinished marks that a posted response saw a finishing status, so a later answer
     * without commands can end the session. mCanceled stops the state, disconnect and timer
     * callbacks from acting.
     */
    private boolean mCanceled;
    private boolean mDisconnecting;
    private boolean mConnecting;
    private boolean mConnected;
    private boolean mRemoteConnect;
    private boolean mFinished;
    private boolean mProvisioning;
    /**
     * While set, polls and command scheduling are skipped; a poll answer clears it once the first
     * posted response parses as a Master Disconnect.
     */
    private boolean mDisconnectCommandWaiting;

    private boolean ignoreDisconnect;
    private ProvisioningCallback mProvisioningCallback;

    /**
     * Set from the provision answer. Polls, acknowledgements, monitoring requests and the cancel
     * request are all addressed with it.
     */
    private String mTransactionIdentifier;
    private String mDeviceName;
    /**
     * Holds the error text from the latest poll answer that had one. While it is non-empty, status
     * changes are not forwarded, and finishProvisioning ends the session with it as a -102 error.
     */
    private String mError;
    /**
     * Holds the raw server status. It is set to "NONE" when polling starts, so the poll handler's
     * equalsIgnoreCase calls have a value; each non-null status in a poll answer replaces it.
     */
    private String mStatus;
    private String mDescription;
    private String mNotes;
    private List<Tag> mTags;

    private double mLatitude;
    private double mLongitude;
    private int mLocationIdentifier;
    private int mTemplateIdentifier;
    /**
     * Counts consecutive empty polls and failed poll requests together. It is reset when a poll
     * brings commands and compared with 12 to end the session with -101.
     */
    private int mFailureCount;
    private JsonObject mMetaData;

    /**
     * Index for locally created responses; it wraps within 0 to 32767.
     */
    private short mLocalCommandIndex;
    private CountDownTimer mCommandTimer;
    /**
     * Commands parsed from the latest batch that have not started yet; processNextCommand takes
     * them from the front.
     */
    private List<ProvisioningCommand> mCommands = new ArrayList<>();
    /**
     * Responses from the current batch's commands, posted together once mCommands is empty.
     */
    private List<ProvisioningCommand> mCommandResponses = new ArrayList<>();
    /**
     * Local connect and disconnect responses. Each new one is posted together with those still in
     * the list, and the list is emptied by the next poll answer.
     */
    private List<ProvisioningCommand> mLocalCommands = new ArrayList<>();
    /**
     * The list last passed to processResponses: the same object as mLocalCommands or
     * mCommandResponses, not a copy.
     */
    private List<ProvisioningCommand> mCurrentResponseList = new ArrayList<>();
    /**
     * Discovery cache with two kinds of entries. The key "characteristicHandles" maps to a HashMap
     * from handle number to CharacteristicHandle. Each characteristic UUID string maps to a
     * HashMap holding characteristicUUID, serviceUUID and handle. onDisconnect clears it.
     */
    private HashMap<String, Object> mServices = new HashMap<>();

    private PowerManager.WakeLock mWakeLock;
    /**
     * Incremented by each startProvisioning and reset only when retryOrQuitProvisioningWithError
     * gives up at 3.
     */
    private int mRetryCount;
    /**
     * Next handle number for a newly discovered characteristic; it starts at 1 and goes back to 1
     * when the cache is cleared.
     */
    private int mCharacteristicHandlerIndex = 1;
    private CountDownTimer mConnectTimer;
    /**
     * Set on the first automatic reconnect in onDisconnect and never cleared in this class, so
     * each Provisioner object makes that reconnect at most once.
     */
    boolean didRetryConnection = false;
    /**
     * The single command running now. While it is non-null, processNextCommand starts nothing
     * else; handleCommandCompletion or resetCommands clears it.
     */
    private ProvisioningCommand mPendingCommand;
    private boolean mProcessingCommand, mShouldBeConnected;

    private Context mContext;

    /**
     * Only stores its inputs; nothing reaches the server or the device until startProvisioning.
     */
    public Provisioner(SBeacon device, int templateIdentifier, Context context) {
        mDevice = new ProvisionableDevice(device);
        mTemplateIdentifier = templateIdentifier;
        mContext = context;
    }

    /**
     * Starts or restarts a session. The callback is stored before the busy check, so a rejected
     * second call still redirects the running session's events to the new callback. Blufi devices
     * go straight to opening a transaction; beacons first have their cloud record looked up, then
     * updated or registered. retryOrQuitProvisioningWithError calls this again after clearing
     * mProvisioning, so the busy check passes.
     */
    public void startProvisioning(ProvisioningCallback callback) {
        mProvisioningCallback = callback;

        if (mProvisioning) {
            mProvisioningCallback.onError(new Error(mContext.getString(R.string.bzc_already_provisioning), -100));
            return;
        }

        mRetryCount++;
        mProvisioning = true;
        acquireWakeLock();

        if (deviceType().equals("blufi")) {
            beginProvisioning();
        } else {
            registerOrGetDevice();
        }

    }

    /**
     * Holds a partial wake lock so the CPU keeps running through the long chain of network and BLE
     * callbacks; didFinishProvisioningWithError releases it.
     */
    private void acquireWakeLock() {
        // A retry's start keeps the lock that the first start still holds.
        if (mWakeLock != null && mWakeLock.isHeld())
            return;
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ProvisioningWakeLock");
        mWakeLock.acquire();
    }

    /**
     * Reached from startProvisioning only when the type is not "blufi", so on that path
     * deviceType() is "beacon" and getBeacon runs.
     */
    private void registerOrGetDevice() {
        if (deviceType().equals("beacon"))
            getBeacon();
        else
            getBlufi();
    }

    /**
     * Looks the beacon up in the current project. A found record is updated; any failure, not only
     * a missing record, leads to registering it.
     */
    private void getBeacon() {
        long projectId = User.getCurrentUser().getCurrentProject().getProjectId();
        String deviceId = mDevice.getIdentifier().toString();
        BluzoneClient.getInstance().getBluzoneService()
                .getBeacon(projectId, deviceId)
                .enqueue(new BluzoneCallback<Beacon>() {
                    @Override
                    void onSuccess(Response<Beacon> response) {
                        updateDevice();
                    }


                    @Override
                    void onFail(Error error) {
                        registerDevice();
                    }
                });
    }

    /**
     * The same lookup for a blufi record: found means update, and any failure means register.
     */
    private void getBlufi() {
        long projectId = User.getCurrentUser().getCurrentProject().getProjectId();
        String deviceId = mDevice.getIdentifier().toString();
        BluzoneClient.getInstance().getBluzoneService()
                .getBlufi(projectId, deviceId)
                .enqueue(new BluzoneCallback<Blufi>() {
                    @Override
                    void onSuccess(Response<Blufi> response) {
                        updateDevice();
                    }


                    @Override
                    void onFail(Error error) {
                        registerDevice();
                    }
                });
    }

    /**
     * Creates the record from the non-creating request fields. If the manager type is set and is
     * not "app", the no-error end path runs without opening a transaction: it fetches the device
     * and reports it. Otherwise a transaction is opened.
     */
    private void registerDevice() {
        String endpoint = deviceType();
        ProvisioningRequest params = requestForTransaction(false);

        BluzoneClient.getInstance().getBluzoneService()
                .registerDevice(endpoint, params)
                .enqueue(new BluzoneCallback<Device>() {
                    @Override
                    void onSuccess(Response<Device> response) {
                        if (response.body().getManagerType() != null && !response.body().getManagerType().equalsIgnoreCase("app")) {
                            didFinishProvisioningWithError(null);
                        } else {
                            beginProvisioning();
                        }
                    }


                    @Override
                    void onFail(Error error) {
                        didFinishProvisioningWithError(error);
                    }
                });
    }

    /**
     * Sends the same fields to the existing record under the device identifier, and applies the
     * same manager-type rule as registerDevice.
     */
    private void updateDevice() {
        String endpoint = deviceType();
        String identifier = mDevice.getIdentifier().toString();
        ProvisioningRequest params = requestForTransaction(false);
        BluzoneClient.getInstance().getBluzoneService()
                .updateDevice(endpoint, identifier, params)
                .enqueue(new BluzoneCallback<Device>() {
                    @Override
                    void onSuccess(Response<Device> response) {
                        if (response.body().getManagerType() != null && !response.body().getManagerType().equalsIgnoreCase("app")) {
                            didFinishProvisioningWithError(null);
                        } else {
                            beginProvisioning();
                        }
                    }


                    @Override
                    void onFail(Error error) {
                        didFinishProvisioningWithError(error);
                    }
                });
    }

    /**
     * Opens a transaction using the creating fields (gid, blufi, sid64). A null body and any
     * status other than "connect" both end with -500.
     */
    private void beginProvisioning() {
        ProvisioningRequest params = requestForTransaction(true);

        BluzoneClient.getInstance().getBluzoneService()
                .provision(params)
                .enqueue(new BluzoneCallback<ProvisioningResponse>() {
                    @Override
                    void onSuccess(Response<ProvisioningResponse> response) {
                        if (response.body() == null) {
                            didFinishProvisioningWithError(
                                    new Error(mContext.getString(R.string.bzc_cannot_provision), -500)
                            );
                        } else {
                            mTransactionIdentifier = response.body().getTransactionId();
                            // Command polling starts only when the returned status is "connect";
                            // any other status ends the session as a null body does.
                            if (response.body().getStatus().equalsIgnoreCase("connect")) {
                                mCanceled = false;
                                mError = null;
                                // Session flags and queues are reset, and mStatus is set, before
                                // the first poll, because the poll handler reads mStatus.
                                resetProvisioningState();
                                mStatus = "NONE";
                                requestNewCommands();
                            } else {
                                didFinishProvisioningWithError(
                                        new Error(mContext.getString(R.string.bzc_cannot_provision), -500)
                                );
                            }
                        }
                    }


                    @Override
                    void onFail(Error error) {
                        didFinishProvisioningWithError(error);
                    }
                });

    }

    /**
     * Polls with nothing to report; it runs whenever the queue is empty or a poll has to be
     * repeated.
     */
    private void requestNewCommands() {
        if (mDisconnectCommandWaiting)
            return;
        requestNewCommands(new ArrayList<Integer>(), new ArrayList<String>());
    }

    /**
     * Posts the given response indices and base64 responses, then handles the answer. The call is
     * dropped while a connect or disconnect is in progress. processDidConnect and onDisconnect
     * clear those flags before posting their local response, and that post restarts polling.
     */
    private void requestNewCommands(final List<Integer> commandIds, final List<String> commandResponses) {
        if (mConnecting || mDisconnecting)
            return;

        final ProvisioningCommandsRequest params = new ProvisioningCommandsRequest();
        params.setCommandIds(commandIds);
        params.setCommandResponses(commandResponses);

        BluzoneClient.getInstance().getBluzoneService()
                .newProvisioningCommands(mTransactionIdentifier, params)
                .enqueue(new BluzoneCallback<ProvisioningCommandsResponse>() {
                    @Override
                    void onSuccess(Response<ProvisioningCommandsResponse> response) {
                        if (!mProvisioning) {
                            return;
                        }
                        ProvisioningCommandsResponse body = response.body();
                        // A missing body repeats the poll without the ids just sent.
                        if (body == null) {
                            requestNewCommands();
                            return;
                        }

                        // Each answer with a body clears the pending command and all queues: the
                        // responses just sent, and any commands from the earlier batch still
                        // waiting.
                        resetCommands();

                        if (body.getError() != null) {
                            mError = body.getError();
                        }

                        if (mDisconnectCommandWaiting) {
                            // Only the first posted response is examined, and only its first
                            // parsed command.
                            ProvisioningCommand parsed = ProvisioningCommand.commandsForBase64EncodedString(commandResponses.get(0)).get(0);

                            if (parsed != null && parsed.getCommandId() == CommandIdentifier.Master && parsed.getServiceId() == BLECommand.Disconnect.getValue()) {
                                mDisconnectCommandWaiting = false;
                                mFinished = true;
                            }
                        }

                        if (body.getStatus() != null) {
                            mStatus = body.getStatus();
                            notifyStatusChanged(mStatus);
                        }
                        if (body.getDescription() != null) {
                            mDescription = body.getDescription();
                            notifyDescriptionChanged(mDescription);
                        }

                        // Acts only when mStatus is "state_monitor"; it fetches monitor text
                        // without waiting, and the rest of this handler goes on.
                        checkMonitoringStatus();
                        mCurrentResponseList.clear();

                        // New commands reset the failure count and go to acknowledgement. Without
                        // commands, the session can end here only if this answer carried a status
                        // and mFinished was set by processResponses.
                        if (body.getCommands().size() > 0) {
                            mFailureCount = 0;
                            scheduleRemoteCommands(body.getCommands());
                        } else if (body.getStatus() != null && mFinished && finishProvisioning()) {
                            return;
                        } else if (isIdle()) {
                            int timeDelay = 0;
                            // Idle re-polls back off by 100 ms per consecutive empty answer: the
                            // first waits 100 ms, the fifth 500 ms. A poll that carried no
                            // responses and finds the count above 12 ends with -101. That is the
                            // 14th such answer in a row, after 13 delayed re-polls totalling 9.1
                            // s. A poll that carried responses only raises the count. While the
                            // status is firmware-update waiting, the count is reset and the
                            // re-poll has no delay.
                            if (!mStatus.equalsIgnoreCase("state_fw_update_waiting")) {
                                if (commandResponses.size() == 0 && body.getCommands().size() == 0 && mFailureCount > 12) {
                                    mFailureCount = 0;
                                    Error err = new Error(mContext.getString(R.string.bzc_stopped_responding), -101);
                                    didFinishProvisioningWithError(err);
                                    return;
                                } else {
                                    mFailureCount += 1;
                                    timeDelay = mFailureCount * 100;
                                }
                            } else {
                                mFailureCount = 0;
                            }

                            new CountDownTimer(timeDelay, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    requestNewCommands();
                                }
                            }.start();
                        } else {
                            // Not idle means a connect is in progress or a disconnect is waiting.
                            // With mConnecting set, the guard at the top of requestNewCommands
                            // drops this poll, and processDidConnect resumes polling.
                            requestNewCommands();
                            mFailureCount = 0;
                        }
                    }

                    @Override
                    void onFail(Error error) {
                        // A failure arriving after provisioning ended is ignored too.
                        if (!mProvisioning) {
                            return;
                        }
                        // This counter is shared with the empty-poll count. A failure once it has
                        // reached 12 ends with -101. Otherwise the same ids and responses are
                        // resent so they are not lost.
                        if (mFailureCount >= 12) {
                            mFailureCount = 0;
                            Error err = new Error(mContext.getString(R.string.bzc_stopped_responding), -101);
                            didFinishProvisioningWithError(err);
                        } else {
                            mFailureCount += 1;
                            requestNewCommands(params.commandIds, params.commandResponses);
                        }
                    }
                });

    }

    /**
     * A base64 string can hold several commands, and all of them are queued. Only the index of the
     * last queued command is taken per string, masked to 0 to 65535, so a short index of -1 is
     * acknowledged as 65535.
     */
    private void scheduleRemoteCommands(List<String> commands) {
        if (mDisconnectCommandWaiting) {
            return;
        }
        List<Integer> commandIndices = new ArrayList<>();
        for (String base64EncodedString : commands) {
            ArrayList<ProvisioningCommand> parsedCommands = ProvisioningCommand.commandsForBase64EncodedString(base64EncodedString);
            mCommands.addAll(parsedCommands);
            ProvisioningCommand lastCommand = mCommands.get(mCommands.size() - 1);
            commandIndices.add(lastCommand.getCommandIndex() & 0xFFFF);
        }
        ackCommandIndexes(commandIndices);
    }

    /**
     * Acknowledgement body: the device identifier and the acknowledged indices.
     */
    class AckRequest {
        String gid;
        List<Integer> seq;

        public String getGid() {
            return gid;
        }

        public void setGid(String gid) {
            this.gid = gid;
        }

        public List<Integer> getSeq() {
            return seq;
        }

        public void setSeq(List<Integer> seq) {
            this.seq = seq;
        }
    }

    /**
     * Sends the indices both in the body and as a colon-joined query value, so [3, 7] gives "3:7".
     * The batch runs only after the server accepts the acknowledgement; a failed acknowledgement
     * cancels the whole session.
     */
    private void ackCommandIndexes(List<Integer> commandIndices) {
        if (commandIndices.size() == 0) {
            return;
        }
        AckRequest params = new AckRequest();
        params.setGid(mDevice.getIdentifier().toString());
        params.setSeq(commandIndices);
        String queryParam = TextUtils.join(":", params.getSeq());
        BluzoneClient.getInstance().getBluzoneService()
                .ackCommandIndexes(mTransactionIdentifier, queryParam, params)
                .enqueue(new BluzoneCallback<ResponseBody>() {
                    @Override
                    void onSuccess(Response<ResponseBody> response) {
                        processCommands();
                    }

                    @Override
                    void onFail(Error error) {
                        cancelProvisioningWithError(error);
                    }
                });
    }

    /**
     * Starts the acknowledged batch, or polls again when parsing produced no commands.
     */
    private void processCommands() {
        if (mCommands.size() == 0) {
            requestNewCommands();
            return;
        }
        processNextCommand();
    }

    /**
     * Takes the front command as the pending one. A non-None result means no BLE callback will
     * follow, so a response with that status is appended at once, and appending also moves the
     * queue on.
     */
    private void processNextCommand() {
        if (mPendingCommand != null || mCommands.size() == 0) {
            return;
        }
        mPendingCommand = mCommands.get(0);
        mCommands.remove(0);
        ErrorStatus result = ErrorStatus.None;

        switch (mPendingCommand.getCommandId()) {
            // Connect returns Pending, so a Pending response is queued and the queue moves on
            // while the link is being made. A Disconnect with no link returns None: nothing is
            // appended and mPendingCommand stays set until a poll answer resets the queues.
            case Master:
                result = processMasterCommand(mPendingCommand);
                if (result != ErrorStatus.None) {
                    ProvisioningCommand response = ProvisioningCommand.responseCommandForCommand(mPendingCommand, null,
                            result, 0);
                    appendCommandResponse(response);
                }
                break;
            case Service:
                result = processServiceCommand(mPendingCommand);
                // For service commands, None means the BLE operation was started and its callback
                // will append the response. WriteNoResponse has no callback, so it is completed
                // here: the next command starts, or the responses are sent when it was the last.
                if (result != ErrorStatus.None) {
                    ProvisioningCommand response = ProvisioningCommand.responseCommandForCommand(mPendingCommand, null,
                            result, 0);
                    appendCommandResponse(response);
                } else {
                    if (mPendingCommand.getServiceId() == ServiceIdentifier.WriteNoResponse.getValue()) {
                        handleCommandCompletion();
                    }
                }
                break;
        }
    }

    /**
     * Maps the service id to a BLE operation. Each operation returns None once started; its
     * callback then appends the response, except for WriteNoResponse, which has no callback.
     */
    private ErrorStatus processServiceCommand(final ProvisioningCommand command) {
        ErrorStatus result = ErrorStatus.None;
        ServiceIdentifier identifier = ServiceIdentifier.getByValue(command.getServiceId());

        switch (identifier) {
            case Read:
                result = processReadCommand(command);
                break;
            case Write:
                result = processWriteCommand(command);
                break;
            case WriteRead:
                result = processWriteReadCommand(command);
                break;
            case WriteNoResponse:
                result = processWriteNoResponse(command);
                break;
            case DiscoverCharacteristic:
                result = processDiscoveryCommand(command);
                break;
        }

        return result;
    }

    /**
     * Master commands carry the link action in their service id. Connect also sets mRemoteConnect.
     */
    private ErrorStatus processMasterCommand(final ProvisioningCommand command) {
        ErrorStatus result = ErrorStatus.None;
        BLECommand commandId = BLECommand.getByValue(command.getServiceId());
        switch (commandId) {
            case Connect:
                mRemoteConnect = true;
                result = processConnectCommand();
                break;
            case Disconnect:
                result = processDisconnectCommand();
                break;
        }
        return result;
    }

    /**
     * Resolves a command's handle through the handle map that discovery builds. Before any
     * discovery the map is absent and the lookup on it throws; the catch turns that, and any other
     * exception, into null, which callers report as NotFound.
     */
    private CharacteristicHandle getCharacteristicForCommand(ProvisioningCommand command) {
        HashMap characteristicHandles;
        try {
            characteristicHandles = (HashMap) mServices.get("characteristicHandles");
            return (CharacteristicHandle) characteristicHandles.get(command.getCharacteristicHandle());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs exactly 4 data bytes. On success the response is the first 2 command bytes followed by
     * the value read, so a 3-byte value gives a 5-byte response. On a non-zero status the whole
     * command data is returned with status Read.
     */
    private ErrorStatus processReadCommand(final ProvisioningCommand command) {
        if (command.getData().length != 4) {
            return ErrorStatus.Parameter;
        } else {
            CharacteristicHandle characteristic = getCharacteristicForCommand(command);
            if (characteristic == null) {
                return ErrorStatus.NotFound;
            }
            mDevice.readCharacteristic(characteristic.getServiceUUID(), characteristic.getCharacteristicUUID(), new CommandCallback() {
                @Override
                public void onComplete(byte[] result, int status) {

                    Logger.d("Provisioner", "readCharacteristic: " + command.getCharacteristicHandle() + " index: " + command.getCommandIndex() + "result:" + bytesToHex(result) + " status : " + status);

                    ProvisioningCommand response;
                    if (status != 0) {
                        response = ProvisioningCommand.responseCommandForCommand(command, command.getData(), ErrorStatus.Read, 0);
                    } else {
                        ByteBuffer buffer = ByteBuffer.allocate(result.length + 2);
                        buffer.put(command.getData(), 0, 2);
                        buffer.put(result);
                        response = ProvisioningCommand.responseCommandForCommand(command, buffer.array(), ErrorStatus.None, 0);
                    }
                    appendCommandResponse(response);
                }
            });
        }
        return ErrorStatus.None;
    }

    /**
     * Needs at least 4 data bytes; the bytes from index 4 on are written, so exactly 4 bytes
     * writes an empty value. The response carries only the first 2 command bytes, with status
     * Write when the callback status is non-zero.
     */
    private ErrorStatus processWriteCommand(final ProvisioningCommand command) {
        if (command.getData().length < 4) {
            return ErrorStatus.Parameter;
        } else {
            CharacteristicHandle characteristic = getCharacteristicForCommand(command);
            if (characteristic == null) {
                return ErrorStatus.NotFound;
            }
            byte[] commandData = Arrays.copyOfRange(command.getData(), 4, command.getData().length);
            final String hex = bytesToHex(commandData);

            mDevice.writeDataToCharacteristic(commandData, characteristic.getServiceUUID(), characteristic.getCharacteristicUUID(), new CommandCallback() {
                @Override
                public void onComplete(byte[] result, int status) {
                    ErrorStatus errorStatus = ErrorStatus.None;
                    if (status != 0) {
                        errorStatus = ErrorStatus.Write;
                    }
                    Logger.d("Provisioner", "WriteDataToChar:" + command.getCharacteristicHandle() + "data: " + hex + " index: " + command.getCommandIndex() + " result:" + result + " status : " + status);
                    ProvisioningCommand response = ProvisioningCommand.responseCommandForCommand(command, Arrays.copyOfRange(command.getData(), 0, 2),
                            errorStatus, 0);
                    appendCommandResponse(response);
                }
            });
        }


        return ErrorStatus.None;
    }

    /**
     * Writes the bytes from index 4 on and answers like a read: on success, the first 2 command
     * bytes plus the returned value; on a non-zero status, the whole command data with status
     * Read.
     */
    private ErrorStatus processWriteReadCommand(final ProvisioningCommand command) {

        if (command.getData().length < 4) {
            return ErrorStatus.Parameter;
        } else {
            CharacteristicHandle characteristic = getCharacteristicForCommand(command);
            if (characteristic == null) {
                return ErrorStatus.NotFound;
            }
            byte[] commandData = Arrays.copyOfRange(command.getData(), 4, command.getData().length);
            final String hex = bytesToHex(commandData);
            mDevice.writeReadDataFromCharacteristic(commandData, characteristic.getServiceUUID(),
                    characteristic.getCharacteristicUUID(), new CommandCallback() {
                        @Override
                        public void onComplete(byte[] result, int status) {


                            Logger.d("Provisioner", "writeReadDataToChar: " + command.getCharacteristicHandle() + "data: " + hex + " index: " + command.getCommandIndex() + "result:" + result + " status : " + status);

                            ProvisioningCommand response;
                            if (status != 0) {
                                response = ProvisioningCommand.responseCommandForCommand(command, command.getData(), ErrorStatus.Read, 0);
                            } else {
                                ByteBuffer buffer = ByteBuffer.allocate(result.length + 2);
                                buffer.put(command.getData(), 0, 2);
                                buffer.put(result);
                                response = ProvisioningCommand.responseCommandForCommand(command, buffer.array(), ErrorStatus.None, 0);
                            }
                            appendCommandResponse(response);
                        }
                    });
        }

        return ErrorStatus.None;
    }

    /**
     * The write has no completion callback, so this method appends no response; processNextCommand
     * completes the command as soon as this returns None.
     */
    private ErrorStatus processWriteNoResponse(final ProvisioningCommand command) {
        if (command.getData().length < 4) {
            return ErrorStatus.Parameter;
        } else {
            CharacteristicHandle characteristic = getCharacteristicForCommand(command);
            if (characteristic == null) {
                return ErrorStatus.NotFound;
            }
            byte[] commandData = Arrays.copyOfRange(command.getData(), 4, command.getData().length);
            final String hex = bytesToHex(commandData);
            mDevice.writeNoResponseToCharacteristic(commandData, characteristic.getServiceUUID(), characteristic.getCharacteristicUUID());

            Logger.d("Provisioner", "writeNoResponse: " + command.getCharacteristicHandle() + " index: " + command.getCommandIndex() + "data: " + hex);
        }

        return ErrorStatus.None;
    }

    /**
     * Needs at least 7 data bytes. Byte 2 holds two 4-bit UUID type codes: the high nibble for the
     * service and the low nibble for the characteristic. The response is 4 bytes: the first 2
     * command bytes, then the handle in little-endian order, so handle 258 (0x0102) gives 0x02,
     * 0x01.
     */
    private ErrorStatus processDiscoveryCommand(final ProvisioningCommand command) {
        if (command.getData().length < 7) {
            return ErrorStatus.Parameter;
        } else {
            final byte[] responseData = new byte[4];
            responseData[0] = command.getData()[0];
            responseData[1] = command.getData()[1];

            // The same Range object is passed to both UUID parses.
            final ProvisioningCommand.Range range = new ProvisioningCommand.Range(3, 0);
            final UUID serviceUUID = command.uuidWithType((byte) (command.getData()[2] >> 4), range);
            if (serviceUUID == null)
                return ErrorStatus.Parameter;

            final UUID characteristicUUID = command.uuidWithType((byte) (command.getData()[2] & 0x0f), range);
            if (characteristicUUID == null) {
                return ErrorStatus.Parameter;
            }


            // The handle map is created here so that the discovery callback can add to it.
            if (mServices.get("characteristicHandles") == null) {
                mServices.put("characteristicHandles", new HashMap());
            }

            HashMap info = (HashMap) mServices.get(characteristicUUID.toString());

            // characteristic exists
            if (info != null) {
                // A cached characteristic is answered at once with its stored handle, without
                // touching the device.
                Integer index = (Integer) info.get("handle");
                responseData[2] = (byte) (index & 0x000000FF);
                responseData[3] = (byte) (index >> 8);
                ProvisioningCommand response = ProvisioningCommand.responseCommandForCommand(command, responseData, ErrorStatus.None, 0);
                appendCommandResponse(response);
            }

            // we haven't discovered the characteristic
            else {
                mDevice.discoverCharacteristic(new ParcelUuid(serviceUUID), new DiscoverCharacteristicCallback() {
                    @Override
                    public void onCharacteristicDiscovery(List<ParcelUuid> results) {
                        // Only result entries equal to the wanted characteristic get a handle, and
                        // each match takes a new number. With no match the response is still sent
                        // with status None, and the handle bytes are left at 0.
                        for (ParcelUuid parcelUuid : results) {
                            if (parcelUuid.getUuid().equals(characteristicUUID)) {
                                HashMap info = new HashMap();
                                info.put("characteristicUUID", parcelUuid);
                                info.put("serviceUUID", serviceUUID);
                                info.put("handle", mCharacteristicHandlerIndex);
                                mServices.put(characteristicUUID.toString(), info);
                                HashMap handles = (HashMap) mServices.get("characteristicHandles");
                                CharacteristicHandle characteristicHandle = new CharacteristicHandle(new ParcelUuid(serviceUUID), parcelUuid);
                                handles.put(mCharacteristicHandlerIndex, characteristicHandle);
                                responseData[2] = (byte) (mCharacteristicHandlerIndex & 0x000000FF);
                                responseData[3] = (byte) (mCharacteristicHandlerIndex >> 8);
                                mCharacteristicHandlerIndex++;
                            }
                        }

                        ProvisioningCommand response = ProvisioningCommand.responseCommandForCommand(command, responseData, ErrorStatus.None, 0);
                        appendCommandResponse(response);
                    }
                });
            }
        }
        return ErrorStatus.None;
    }

    /**
     * Starts the link with a 60-second guard timer and this object as the listener; onConnect,
     * onDisconnect or the timer decides the outcome.
     */
    private ErrorStatus processConnectCommand() {
        mConnecting = true;
        startConnectionTimer(60000); // 1 minute to connect
        mDevice.connect(mContext, null, this);
        return ErrorStatus.Pending;
    }

    /**
     * mConnecting must be cleared before the local response is posted; otherwise
     * requestNewCommands would drop that post.
     */
    private void processDidConnect() {
        mConnecting = false;
        mConnected = true;
        cancelConnectionTimer();
        ProvisioningCommand command = ProvisioningCommand.connectCommandResponse();
        processLocalCommand(command);
    }

    /**
     * mDisconnecting marks the drop as requested, so onDisconnect does not reconnect. The result
     * is Pending only when a link exists, and None otherwise.
     */
    private ErrorStatus processDisconnectCommand() {
        mDisconnecting = true;
        ErrorStatus result = ErrorStatus.None;
        if (mConnected) {
            result = ErrorStatus.Pending;
        }
        Logger.i(TAG, "disconnecting");
        mDevice.disconnect();

        return result;
    }

    /**
     * Gives the response the next local index, masked to 15 bits so 32767 is followed by 0. It is
     * posted together with any local responses that a poll answer has not cleared yet.
     */
    private void processLocalCommand(ProvisioningCommand command) {
        command.setCommandIndex(mLocalCommandIndex);
        mLocalCommandIndex = (short) ((mLocalCommandIndex + 1) & 0x7FFF);
        mLocalCommands.add(command);
        processResponses(mLocalCommands);
    }

    /**
     * Builds parallel lists of indices, masked to 0 to 65535, and base64 responses.
     */
    private void processResponses(List<ProvisioningCommand> responseCommands) {

        List<Integer> commandIds = new ArrayList<>();
        List<String> commandResponses = new ArrayList<>();

        for (ProvisioningCommand command : responseCommands) {
            commandIds.add(command.getCommandIndex() & 0xFFFF);
            commandResponses.add(command.base64StringRepresentation());
        }

        // A status of "" or "state_done" marks the session finished before posting, so a later
        // answer without commands can end it.
        if (mStatus != null && (mStatus.equalsIgnoreCase("") || mStatus.equalsIgnoreCase("state_done"))) {
            mFinished = true;
        }

        mCurrentResponseList = responseCommands;
        requestNewCommands(commandIds, commandResponses);
    }

    /**
     * Responses are recorded only while a command is pending. A late BLE callback after a reset
     * adds nothing, but it still runs handleCommandCompletion.
     */
    private void appendCommandResponse(ProvisioningCommand response) {
        if (mPendingCommand != null) {
            mCommandResponses.add(response);
        }
        handleCommandCompletion();
    }

    /**
     * Clears the pending slot first, since processNextCommand refuses to start while it is set.
     */
    private void handleCommandCompletion() {
        mPendingCommand = null;
        if (mCommands.size() == 0) {
            remoteQueueProcessed();
        } else {
            processNextCommand();
        }
    }

    /**
     * Sends the batch's responses with the next poll, or polls with nothing to report when there
     * are none.
     */
    private void remoteQueueProcessed() {
        if (mCommandResponses.size() == 0) {
            requestNewCommands();
        } else {
            processResponses(mCommandResponses);
        }
    }


    /**
     * Handles are valid only for one link, so after each disconnect the whole cache and the
     * numbering start over.
     */
    private void invalidateCharacteristics() {
        mServices.clear();
        mCharacteristicHandlerIndex = 1;
    }

    /**
     * startProvisioning counts the attempts, so the first start makes the count 1. The session
     * runs at most three times: failures at counts 1 and 2 restart it, and a failure at 3 resets
     * the count and ends with the error. One exact error message selects the blufi-specific
     * description.
     */
    private void retryOrQuitProvisioningWithError(Error error) {
        if (mRetryCount >= 3) {
            mRetryCount = 0;
            didFinishProvisioningWithError(error);
        } else {
            if (error != null && error.getMessage() != null &&
                    error.getMessage().equalsIgnoreCase("Blufi couldn't connect to cloud"))  {
                notifyDescriptionChanged(mContext.getString(R.string.bzc_could_not_connect_blufi));
            }
            else {
                notifyDescriptionChanged(mContext.getString(R.string.bzc_provisioning_failed));
            }
            mProvisioning = false;
            startProvisioning(mProvisioningCallback);
        }
    }

    /**
     * Ignored after the session has ended; otherwise it hands over to processDidConnect.
     */
    @Override
    public void onConnect(BeaconConfiguration bConfig) {
        if (!mProvisioning)
            return;

        mConnected = true;
        mConnecting = false;
        processDidConnect();

    }

    // Maps the connecting and discovering states to the disconnected and discovery statuses
    @Override
    public void onStateChange(int state) {
        // States other than connecting and discovering report nothing.
        if (mCanceled || !mProvisioning) {
            return;
        }
        if (state == ConfigurableBeacon.STATE_CONNECTING) {
            notifyStatusChanged("state_disconnected");
        } else if (state == ConfigurableBeacon.STATE_DISCOVERING) {
            notifyStatusChanged("state_discovery");
        }
    }

    /**
     * Interface callback onDisconnect when an SBeacon is disconnected
     */
    @Override
    public void onDisconnect(int status) {
        // The cache is cleared before the early return, so even a drop after cancellation
        // invalidates the handles.
        invalidateCharacteristics();
        Logger.i(TAG, "Disconnected Status: " + status);

        if (mCanceled || !mProvisioning) {
            return;
        }


        // The first drop that no Disconnect command asked for gets one silent reconnect with a
        // fresh 60-second timer.
        if (!didRetryConnection && !mDisconnecting) {
            didRetryConnection = true;
            cancelConnectionTimer();
            startConnectionTimer(60000);
            mDevice.connect(mContext, null, this);
            return;
        }

        // A drop while still connecting, or with a non-zero status, counts as a failed attempt and
        // either restarts or ends the session.
        if (mConnecting || status != 0) {
            retryOrQuitProvisioningWithError(new Error(mContext.getString(R.string.bzc_could_not_connect_local), -103));
            return;
        }

        // A clean, requested drop. mDisconnecting is cleared before posting, because
        // requestNewCommands drops polls while it is set.
        mDisconnecting = false;
        ProvisioningCommand command = ProvisioningCommand.disconnectCommandResponse();
        processLocalCommand(command);
    }

    @Override
    public void onWrite(BeaconConfiguration bConfig) {

    }

    /**
     * Only logs the status; it changes no session state.
     */
    @Override
    public void onFail(int status) {
        Logger.i(TAG, "onFail: " + status);
    }

    /**
     * Returns whether the session ended. Finishing happens only on these three statuses. Any other
     * status leaves the session running, and the caller polls on.
     */
    private boolean finishProvisioning() {
        if (mStatus.equalsIgnoreCase("state_done") ||
                mStatus.equalsIgnoreCase("state_disconnected") ||
                mStatus.equalsIgnoreCase("state_none")) {
            if (mError != null && !mError.isEmpty()) {
                cancelProvisioningWithError(new Error(mError, -102));
            } else {
                didFinishProvisioningWithError(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the session canceled so BLE and timer callbacks stop acting, drops the link if it is
     * up, and cancels the server transaction; that request's answer reports the given error. If
     * the session has already ended, the no-error end path runs first.
     */
    private void cancelProvisioningWithError(Error error) {
        mCanceled = true;
        if (!mProvisioning) {
            didFinishProvisioningWithError(null);
        }
        if (mConnected) {
            mDevice.disconnect();
        }
        cancelTransaction(error);
    }

    public void cancelProvisioning() {
        // Marks the drop as requested and the session as canceled, so neither onDisconnect nor
        // the connection timer reconnects or retries.
        mDisconnecting = true;
        mCanceled = true;

        // Error code 0 carries the user-cancel text; onError receives it when the server cancel
        // request returns.
        final Error error = new Error(mContext.getString(R.string.bzc_user_initiated_cancel), 0);

        cancelTransaction(error);
    }

    /**
     * Disconnects and cancels on the server. Success and failure of that request both report the
     * same error, so the caller learns that the session ended either way.
     */
    private void cancelTransaction(final Error error) {
        mDevice.disconnect();

        BluzoneClient.getInstance().getBluzoneService()
                .cancelProvisioning(mTransactionIdentifier)
                .enqueue(new BluzoneCallback<ResponseBody>() {
                    @Override
                    void onSuccess(Response<ResponseBody> response) {
                        didFinishProvisioningWithError(error);
                    }

                    @Override
                    void onFail(Error err) {
                        didFinishProvisioningWithError(error);
                    }
                });

    }

    /**
     * The lock release, the reset and clearing mProvisioning all come before the disconnect, so a
     * resulting onDisconnect returns early instead of reconnecting. A null error means success:
     * the provisioned record is fetched and passed to the callback, or the fetch error is passed
     * instead.
     */
    private void didFinishProvisioningWithError(final Error error) {
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        resetProvisioningState();
        mProvisioning = false;
        if (mDevice.getConnectionState() != ConfigurableBeacon.STATE_DISCONNECTED) {
            mDevice.disconnect();
        }

        if (error != null) {
            notifyProvisioningComplete(null, error);
        } else {
            if (deviceType().equalsIgnoreCase("blufi")) {
                BluzoneClient.getInstance().getBluzoneService()
                        .getProvisionedBlufi(mDevice.getIdentifier().toString())
                        .enqueue(new BluzoneCallback<Blufi>() {
                            @Override
                            void onSuccess(Response<Blufi> response) {
                                notifyProvisioningComplete(response.body(), null);
                            }

                            @Override
                            void onFail(Error error) {
                                notifyProvisioningComplete(null, error);
                            }
                        });
            } else {
                Device.getBeacon(mDevice.getIdentifier().toString(), new BeaconCallback() {
                    @Override
                    public void onComplete(Beacon device, Error error) {
                        notifyProvisioningComplete(device, error);
                    }
                });
            }
        }
    }

    /**
     * True only when no command is running, queued or unsent, no disconnect is waiting and no
     * connect is in progress.
     */
    private boolean isIdle() {
        if (mPendingCommand != null)
            return false;

        if (mCommands.size() > 0)
            return false;

        if (mCommandResponses.size() > 0)
            return false;

        if (mDisconnectCommandWaiting)
            return false;

        return !mConnecting;

    }

    /**
     * Clears mProvisioning as well. It then calls onError when an error is given, and otherwise
     * onSuccess with the device, which may be null.
     */
    private void notifyProvisioningComplete(Device device, Error error) {
        mProvisioning = false;
        if (error != null) {
            mProvisioningCallback.onError(error);
        } else {
            mProvisioningCallback.onSuccess(device);
        }
    }

    /**
     * Status changes are held back while server error text is present, and the raw "state_monitor"
     * status is not passed on; the monitoring text built by checkMonitoringStatus comes through
     * here instead.
     */
    private void notifyStatusChanged(String status) {
        if (mError != null && ! mError.isEmpty()) {
            return;
        }

        if (status.equalsIgnoreCase("state_monitor"))
            return;


        mProvisioningCallback.onStatusChange(humanReadableStatus(status));
    }

    private void notifyDescriptionChanged(String description) {
        mProvisioningCallback.onDescriptionChange(description);
    }

    /**
     * Empties all command state and leaves the session flags untouched.
     */
    private void resetCommands() {
        mPendingCommand = null;
        mCommands.clear();
        mCommandResponses.clear();
        mLocalCommands.clear();
    }

    /**
     * Returns the link flags to idle and empties the queues; mProvisioning is left as it is.
     */
    private void resetProvisioningState() {
        mDisconnecting = false;
        mConnecting = false;
        mConnected = false;
        mCanceled = false;
        mFinished = false;
        resetCommands();
    }

    /**
     * Replaces mConnectTimer with a new countdown that calls connectionTimerDidFire when it runs
     * out; its one-second ticks do nothing.
     */
    private void startConnectionTimer(long milliseconds) {
        mConnectTimer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                connectionTimerDidFire();
            }
        }.start();
    }


    private void cancelConnectionTimer() {
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
        }
    }

    /**
     * Ignored once the session is canceled or has ended.
     */
    private void connectionTimerDidFire() {
        if (mCanceled || !mProvisioning) {
            return;
        }

        // Timer fired while not connecting but already connected
        if (!mConnecting && mConnected) {
            if (mShouldBeConnected)
                processConnectCommand();
        } else {
            // The link is still not made. If the one reconnect has already been used, the session
            // is canceled with -103. Before that, disconnecting leads onDisconnect, when
            // mDisconnecting is unset, into its one reconnect with a new 60-second timer.
            if (didRetryConnection) {
                Log.i(TAG, "connection took too long");
                cancelProvisioningWithError(new Error(mContext.getString(R.string.bzc_connection_took_too_long), -103));
            } else {
                // do another disconnect and see what happens
                mDevice.disconnect();
            }
        }
    }

    /**
     * Acts only for the "state_monitor" status: it fetches the wifi and ws states and reports them
     * through the monitor format string. A wifi state containing "N/A" is replaced by the checking
     * text. A null wifi state or a failed request reports nothing.
     */
    private void checkMonitoringStatus() {
        if (mStatus.equalsIgnoreCase("state_monitor")) {
            String identifier = getTransactionIdentifier();
            BluzoneClient.getInstance().getBluzoneService()
                    .getMonitoringStatus(identifier)
                    .enqueue(new BluzoneCallback<ProvisioningStatusResponse>() {
                        @Override
                        void onSuccess(Response<ProvisioningStatusResponse> response) {
                            String wifiState = response.body().getWifiState();
                            if (wifiState == null) return;
                            if (wifiState.contains("N/A")) {
                                wifiState = mContext.getString(R.string.bzc_status_checking);
                            }

                            String humanReadablePath = mContext.getString(R.string.bzc_monitor_format, wifiState.toLowerCase(),
                                    response.body().getWsState().toLowerCase());
                            notifyStatusChanged(humanReadablePath);

                        }

                        @Override
                        void onFail(Error error) {

                        }
                    });
        }
    }

    /**
     * Answer of the monitoring request: a wifi state and a ws state.
     */
    class ProvisioningStatusResponse {
        private String wifiState;
        private String wsState;

        public String getWifiState() {
            return wifiState;
        }

        public String getWsState() {
            return wsState;
        }
    }

    /**
     * Only the exact type string "SBeacon" gives "beacon"; any other type is treated as "blufi".
     * The result is both the branch key and the endpoint name for register and update.
     */
    private String deviceType() {
        String type = "blufi";
        if (mDevice.getTypeString().equals("SBeacon"))
            type = "beacon";
        return type;
    }

    /**
     * Two upper-case digits per byte; each byte is masked first, so negative bytes map into 0 to
     * 255, and {0x0A, (byte) 0xFF} gives "0AFF". null gives "(null)", so log lines with a missing
     * result still build.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "(null)";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Name, notes and tags are read when each request is built, so they must be set before
     * startProvisioning to reach the server. A null name is sent as "Beacon".
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(List<Tag> tags) {
        this.mTags = tags;
    }

    /**
     * Overwritten by the provision answer when a transaction opens.
     */
    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public void setTransactionIdentifier(String transactionIdentifier) {
        this.mTransactionIdentifier = transactionIdentifier;
    }

    /**
     * Sent as templateId in every request built by requestForTransaction.
     */
    public int getTemplateIdentifier() {
        return mTemplateIdentifier;
    }

    public void setTemplateIdentifier(int templateIdentifier) {
        this.mTemplateIdentifier = templateIdentifier;
    }

    /**
     * Latitude and longitude are put into every request.
     */
    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    /**
     * The location is included only when it is above 0, so 0 means none.
     */
    public int getLocationIdentifier() {
        return mLocationIdentifier;
    }

    public void setLocationIdentifier(int locationId) {
        this.mLocationIdentifier = locationId;
    }

    /**
     * The service and characteristic UUID pair that a handle number stands for; read, write and
     * write-read commands pass both to the device.
     */
    private class CharacteristicHandle {
        private ParcelUuid serviceUUID;
        private ParcelUuid characteristicUUID;

        public CharacteristicHandle(ParcelUuid serviceUUID, ParcelUuid characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
        }

        public ParcelUuid getServiceUUID() {
            return serviceUUID;
        }

        public ParcelUuid getCharacteristicUUID() {
            return characteristicUUID;
        }
    }

    /**
     * Body for register, update and provision. Boxed fields stay null unless set: gid, blufi and
     * sid64 are set only for the provision request, and locationId only when it is positive.
     * altitude is never set here and stays 0.
     */
    class ProvisioningRequest {
        private String name;
        private String notes;
        private List<Tag> tags;
        private String gid;
        private String deviceId;
        private Integer templateId;

        @SerializedName("blufi")
        private Boolean blufi;
        private String sid64;

        private double latitude;
        private double longitude;
        private double altitude;
        private Integer locationId;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public List<Tag> getTags() {
            return tags;
        }

        public void setTags(List<Tag> tags) {
            this.tags = tags;
        }

        public String getGid() {
            return gid;
        }

        public void setGid(String gid) {
            this.gid = gid;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public Integer getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Integer templateId) {
            this.templateId = templateId;
        }

        public Boolean getBlufi() {
            return blufi;
        }

        public void setBlufi(Boolean blufi) {
            this.blufi = blufi;
        }

        public String getSid64() {
            return sid64;
        }

        public void setSid64(String sid64) {
            this.sid64 = sid64;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getAltitude() {
            return altitude;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public Integer getLocationId() {
            return locationId;
        }

        public void setLocationId(Integer locationId) {
            this.locationId = locationId;
        }
    }

    /**
     * The device identifier always fills deviceId; when creating, it also fills gid and sid64, and
     * the blufi flag records the device type.
     */
    private ProvisioningRequest requestForTransaction(boolean creating) {
        final ProvisioningRequest parameters = new ProvisioningRequest();
        parameters.setName(mDeviceName != null ? mDeviceName : "Beacon");
        parameters.setNotes(mNotes);
        parameters.setTags(mTags);
        final boolean blufi = deviceType().equals("blufi");
        if (creating) {
            parameters.setGid(mDevice.getIdentifier().toString());
            parameters.setBlufi(blufi);
            parameters.setSid64(mDevice.getIdentifier().toString());

        }

        parameters.setDeviceId(mDevice.getIdentifier().toString());
        parameters.setTemplateId(mTemplateIdentifier);
        parameters.setLatitude(mLatitude);
        parameters.setLongitude(mLongitude);
        if (mLocationIdentifier > 0) {
            parameters.setLocationId(mLocationIdentifier);
        }
        return parameters;
    }

    /**
     * Answer to provision: the transaction id for later calls, and a status that must be "connect"
     * for polling to start.
     */
    class ProvisioningResponse {
        private String transactionId;
        private String status;

        public String getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Poll body: indices and base64 responses at matching positions; both lists are empty for a
     * plain poll.
     */
    class ProvisioningCommandsRequest {
        List<Integer> commandIds;
        List<String> commandResponses;

        public List<Integer> getCommandIds() {
            return commandIds;
        }

        public void setCommandIds(List<Integer> commandIds) {
            this.commandIds = commandIds;
        }

        public List<String> getCommandResponses() {
            return commandResponses;
        }

        public void setCommandResponses(List<String> commandResponses) {
            this.commandResponses = commandResponses;
        }
    }

    /**
     * Poll answer. Status, description and error are applied only when non-null; commands holds
     * new base64 command strings.
     */
    class ProvisioningCommandsResponse {
        private String status;
        private String description;
        private String error;
        private List<String> commands;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public List<String> getCommands() {
            return commands;
        }

        public void setCommands(List<String> commands) {
            this.commands = commands;
        }
    }

    /**
     * Maps raw statuses to display text by case-insensitive substring tests in a fixed order, and
     * the first match wins. So "state_fw_update_waiting" hits the waiting text before the general
     * "state_fw" test. "provisioning canceled" and "provisioning" must match exactly. "state_none"
     * becomes an empty string. Unmatched text, including the monitoring text from
     * checkMonitoringStatus, is returned lower-cased.
     */
    private String humanReadableStatus(String status) {
        String lowercaseStatus = status.toLowerCase();

        String readableStatus = lowercaseStatus;
        if (lowercaseStatus.contains("state_enc")) {
            readableStatus = mContext.getString(R.string.bzc_state_authenticating);
        } else if (lowercaseStatus.contains("resource not found") ||
                lowercaseStatus.contains("error_404")) {
            readableStatus = mContext.getString(R.string.bzc_state_not_found);
        } else if (lowercaseStatus.contains("state_disconnected")) {
            // The same "state_disconnected" status reads as completed once mFinished is set, and
            // as connecting before that.
            if (mFinished) {
                readableStatus = mContext.getString(R.string.bzc_state_completed);
            } else {
                readableStatus = mContext.getString(R.string.bzc_state_connecting);
            }

        } else if (lowercaseStatus.contains("state_connected")) {
            readableStatus = mContext.getString(R.string.bzc_state_connected);
        } else if (lowercaseStatus.equalsIgnoreCase("provisioning canceled")) {
            readableStatus = mContext.getString(R.string.bzc_state_canceled);
        } else if (lowercaseStatus.contains("state_stage") || lowercaseStatus.equalsIgnoreCase("provisioning")) {
            readableStatus = mContext.getString(R.string.bzc_state_provisioning);
        } else if (lowercaseStatus.contains("state_monitor")) {
            readableStatus = mContext.getString(R.string.bzc_state_monitoring);
        } else if (lowercaseStatus.contains("state_fw_update_waiting")) {
            readableStatus = mContext.getString(R.string.bzc_state_update_waiting);
        } else if (lowercaseStatus.contains("state_fw")) {
            readableStatus = mContext.getString(R.string.bzc_state_firmware_update);
        } else if (lowercaseStatus.contains("updating")) {
            readableStatus = mContext.getString(R.string.bzc_state_updating);
        } else if (lowercaseStatus.contains("active")) {
            readableStatus = mContext.getString(R.string.bzc_state_active);
        } else if (lowercaseStatus.contains("registered")) {
            readableStatus = mContext.getString(R.string.bzc_state_registered);
        } else if (lowercaseStatus.contains("update_failed")) {
            readableStatus = mContext.getString(R.string.bzc_state_update_failed);
        } else if (lowercaseStatus.contains("state_done")) {
            readableStatus = mContext.getString(R.string.bzc_state_completed);
        } else if (lowercaseStatus.contains("state_none")) {
            readableStatus = "";
        } else if (lowercaseStatus.contains("too many wrong connection attempts")) {
            readableStatus = mContext.getString(R.string.bzc_state_connection_failed);
        } else if (lowercaseStatus.contains("encryption failed: wrong key")) {
            readableStatus = mContext.getString(R.string.bzc_state_auth_failed);
        } else if (lowercaseStatus.contains("state_discovery")) {
            readableStatus = mContext.getString(R.string.bzc_state_discovering);
        }
        return readableStatus;
    }
}
