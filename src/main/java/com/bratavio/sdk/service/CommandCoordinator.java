/*
 * Runs the commands for one beacon connection one at a time and turns their results into
 * connection states and listener callbacks. Each enqueued command goes into mCommandQueue and gets
 * a CommandRunnable on a single-thread executor. The runnable takes the only permit of
 * mCommandLock before executing, and only dequeueCommand, reached from the command's completion,
 * gives it back. One BluetoothGattCallback forwards each GATT event to the listener the running
 * command registered. Successful results drive connect, then authentication or provisioning, then
 * configuration reading.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.bratavio.sdk.beacons.BeaconConfiguration;
import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.ConfigurableBeacon;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Handles the commands from and to the Beacon internally in the SDK
 * It has access to the Bluetooth profile
 */
class CommandCoordinator {
    private static final String TAG = CommandCoordinator.class.getName();

    private CommandCoordinatorListener mListener;
    private Boolean commandEncryption = true;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    /**
     * The head is the command currently holding the lock; dequeueCommand removes it when that
     * command completes.
     */
    private Queue<Command> mCommandQueue = new ConcurrentLinkedQueue<>();
    private CommandCrypto mCommandCrypto;
    /**
     * A single thread runs the runnables in submission order and waits on mCommandLock while an
     * earlier command is still in flight.
     */
    private Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    private InternalBeaconConfiguration mConfiguration = new InternalBeaconConfiguration();
    /**
     * Has one permit and is fair. CommandRunnable.run acquires it and dequeueCommand releases it,
     * so at most one command talks to the GATT at a time.
     */
    private Semaphore mCommandLock = new Semaphore(1, true);
    private boolean mConnected = false;
    /**
     * Last command of a read or write configuration batch; when it succeeds, the listener receives
     * onConnect or onWrite.
     */
    private Command lastConfigurationCommand;
    /**
     * Set by writeConfiguration and cleared when its last command succeeds; it picks onWrite over
     * onConnect.
     */
    private boolean mWriteConfiguration = false;
    /**
     * Reported to the listener on disconnect whenever the GATT status itself is success.
     */
    private int mDisconnectReason;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Incremented on each successful connect and copied into every command when its runnable is
     * built.
     */
    private int mConnectionIdentifier;
    private boolean mAuthenticated;
    private String mPassword;
    private byte[] mEncryptionKey;
    private boolean provisioning = false;
    /**
     * Last command of a password batch; it is reported once under PASSWORD_COMMAND and then
     * cleared.
     */
    private Command lastPasswordCommand;
    /**
     * Holds the commands whose results go to onCommandComplete; an entry is removed when its
     * command is dequeued.
     */
    List<Command> mCommandsWithResponses = new CopyOnWriteArrayList<>();

    CommandCoordinator(String password, byte[] encryptionKey, BluetoothDevice device, BluetoothAdapter adapter, CommandCoordinatorListener listener) {
        this.mDevice = device;
        this.mBluetoothAdapter = adapter;
        this.mListener = listener;
        this.mPassword = password;
        this.mEncryptionKey = encryptionKey;
    }

    public InternalBeaconConfiguration getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(InternalBeaconConfiguration configuration) {
        this.mConfiguration = configuration;
    }

    /**
     * Disconnects and closes the current connection, drops the crypto and clears the queued commands
     */
    void reset() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        mGatt = null;
        mCommandCrypto = null;
        // Runnables already handed to the executor still run; while not connected, they only pass
        // through dequeueCommand and release the lock.
        mCommandQueue.clear();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void setGatt(BluetoothGatt mGatt) {
        this.mGatt = mGatt;
    }

    public CommandCrypto getCommandCrypto() {
        return mCommandCrypto;
    }

    public void setCommandCrypto(CommandCrypto mCommandCrypto) {
        this.mCommandCrypto = mCommandCrypto;
    }

    void enqueueCommands(Collection<Command> commands) {
        for (Command command : commands) {
            enqueueCommand(command);
        }
    }

    /**
     * The runnable is built here, so the command carries the connection identifier and
     * configuration current at enqueue time, not at run time.
     */
    void enqueueCommand(Command command) {
        mCommandQueue.add(command);
        mCommandExecutor.execute(new CommandRunnable(command));
    }

    /**
     * Registered before enqueueing so the completion check in processSuccessCommands or
     * processFailCommand finds it.
     */
    void enqueueCommandWithCompletion(Command command) {
        mCommandsWithResponses.add(command);
        enqueueCommand(command);
    }

    /**
     * Clears all seven routes, so GATT events that arrive after a command finishes are not
     * delivered to it.
     */
    private void resetOnChangeInterfaces() {
        mOnConnectionStateChange = null;
        mOnCharacteristicChanged = null;
        mOnCharacteristicWrite = null;
        mOnCharacteristicRead = null;
        mOnDescriptorRead = null;
        mOnDescriptorWrite = null;
        mOnServicesDiscovered = null;
    }

    /**
     * Removes the latest command from the queue.
     */
    private void dequeueCommand() {
        // The routes are cleared before the permit is released, so the next command's
        // registrations cannot be wiped by this call.
        resetOnChangeInterfaces();

        if (mCommandQueue.size() > 0) {
            Command command = mCommandQueue.poll();
            if (mCommandsWithResponses.contains(command)) {
                mCommandsWithResponses.remove(command);
            }
        }

        mCommandLock.release();
    }

    /**
     * The checks are independent, so one command can cause several notifications; for example, a
     * password command that is also in mCommandsWithResponses is reported twice.
     */
    private void processSuccessCommands(Command command, Object response) {
        Logger.i(TAG, "processSuccessCommand: " + command + "response: " + response);
        if (command instanceof ConnectCommand) {
            // A new identifier marks every command stamped earlier as stale; their completions are
            // only dequeued.
            mConnectionIdentifier++;
            mConfiguration = new InternalBeaconConfiguration();
            // A ConnectCommand completes with the BluetoothGatt as its response, which every later
            // command uses.
            mGatt = (BluetoothGatt) response;
            mConnected = true;
            if (!isProvisioning()) {
                mListener.onConnectionStateChange(ConfigurableBeacon.STATE_AUTHENTICATING, this);
                enqueueAuthenticationCommands();
            } else {
                mListener.onConnectionStateChange(ConfigurableBeacon.STATE_CONNECTED, this);
                mListener.onConnect(null, this);
            }
        }
        if (command instanceof AuthenticateCommand) {
            // Configuration reading starts only when the shared configuration's password is null
            // at this point; otherwise this method enqueues nothing further.
            if (mConfiguration.mPassword == null) {
                mAuthenticated = true;
                mListener.onConnectionStateChange(ConfigurableBeacon.STATE_READING, this);
                enqueueReadConfigurationCommands();
            }
        }
        if (lastConfigurationCommand != null && command.equals(lastConfigurationCommand)) {
            mListener.onConnectionStateChange(ConfigurableBeacon.STATE_CONNECTED, this);
            if (!mWriteConfiguration) {
                mListener.onConnect(mConfiguration, this);
            } else {
                mWriteConfiguration = false;
                mListener.onWrite(mConfiguration, this);
            }
        }

        // Password results are reported under PASSWORD_COMMAND once, and the marker is then cleared.
        if (lastPasswordCommand != null && command.equals(lastPasswordCommand)) {
            lastPasswordCommand = null;
            mListener.onCommandComplete(BeaconService.PASSWORD_COMMAND, 0, null, CommandCoordinator.this, command.getCallbackId());
        }

        if (mCommandsWithResponses.contains(command)) {
            mListener.onCommandComplete(command.commandCode(), 0, response, CommandCoordinator.this, command.getCallbackId());
        }
    }

    /**
     * Reports the same way as the success path, but with the failure status and no response, and
     * changes no connection state.
     */
    private void processFailCommand(Command command, int status) {
        if (lastPasswordCommand != null && command.equals(lastPasswordCommand)) {
            lastPasswordCommand = null;
            mListener.onCommandComplete(BeaconService.PASSWORD_COMMAND, status, null, CommandCoordinator.this, command.getCallbackId());
        }
        if (mCommandsWithResponses.contains(command)) {
            mListener.onCommandComplete(command.commandCode(), status, null, CommandCoordinator.this, command.getCallbackId());
        }
    }

    void disconnect() {
        doDisconnect(0);
    }

    /**
     * Builds the write batch from the requested configuration and the current mConfiguration; the
     * list must not be empty, because get(size - 1) throws IndexOutOfBoundsException on an empty
     * list.
     */
    void writeConfiguration(BeaconConfiguration configuration) {
        mWriteConfiguration = true;
        List<Command> commands = ConfigurationCommands.WriteConfigurationCommands(configuration, mConfiguration);
        lastConfigurationCommand = commands.get(commands.size() - 1);
        enqueueCommands(commands);
    }

    /**
     * With a GATT present, this only asks the stack to disconnect, and the listener hears about it
     * later through closeConnection. With no GATT, a reason of 0 and a non-empty queue, the head
     * command is removed; if it is a ConnectCommand, the connection is cancelled and the method
     * returns without calling onDisconnect and without clearing mConnected.
     */
    protected void doDisconnect(int reason) {
        mDisconnectReason = reason;
        if (mGatt != null) {
            mGatt.disconnect();
        } else {
            if (mDisconnectReason == 0 && mCommandQueue.size() > 0) {
                Command command = mCommandQueue.poll();

                if (command instanceof ConnectCommand) {
                    ((ConnectCommand) command).cancelConnection();
                    Logger.e(TAG, "canceling connection command, size of queue: " + mCommandQueue.size());
                    return;
                }
            }
            Logger.e(TAG, "notifying listen onDisconnect");
            mListener.onDisconnect(mDisconnectReason, this);
        }
        mConnected = false;
    }

    public void enqueueAuthenticationCommands() {
        // Uses the password and key given to the constructor.
        enqueueCommand(new AuthenticateCommand(mPassword, mEncryptionKey));
    }

    public void enqueueReadConfigurationCommands() {
        List<Command> commands = ConfigurationCommands.ReadConfigurationCommands();
        // Marks the last read so that its success moves the state to connected and calls
        // onConnect.
        lastConfigurationCommand = commands.get(commands.size() - 1);
        enqueueCommands(commands);
    }

    /**
     * Stores the new password and enqueues the commands that configure it on the beacon.
     */
    public void configurePassword(String password) {
        // The password is stored on mConfiguration before the batch is built from that same
        // configuration.
        mConfiguration.setPassword(password);

        List<Command> commands = ConfigurationCommands.ConfigurePasswordCommands(mConfiguration);
        //The last command from the commands are executed last.
        lastPasswordCommand = commands.get(commands.size() - 1);
        enqueueCommands(commands);
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    public boolean isConnected() {
        return mConnected;
    }

    protected BluetoothGattCallback getBluetoothGattCallback() {
        // One callback instance for the coordinator's lifetime; CommandRunnable passes it to
        // ConnectCommand.
        return mBluetoothGattCallback;
    }

    /**
     * Routes set by the running command and cleared in dequeueCommand; while a route is null its
     * GATT event is dropped, except for connection-state changes, which have their own fallback.
     */
    private OnConnectionStateChange mOnConnectionStateChange;
    private OnCharacteristicRead mOnCharacteristicRead;
    private OnCharacteristicWrite mOnCharacteristicWrite;
    private OnCharacteristicChanged mOnCharacteristicChanged;
    private OnDescriptorRead mOnDescriptorRead;
    private OnDescriptorWrite mOnDescriptorWrite;
    private OnServicesDiscovered mOnServicesDiscovered;

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.i(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            if (mOnConnectionStateChange != null) {
                Logger.i(TAG, "mOnConnectionStateChange is not null");
                mOnConnectionStateChange.onConnectionStateChange(gatt, status, newState);
                if (mOnConnectionStateChange instanceof ReadDataLog) {
                    closeConnection(gatt, status);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                closeConnection(gatt, status);
            }
        }

        // Reports mDisconnectReason when status is success and the GATT status otherwise, so after
        // disconnect() a success status reports 0. It then resets the coordinator, which clears
        // the crypto and the queue.
        private void closeConnection(BluetoothGatt gatt, int status) {
            gatt.close();
            mConnected = false;

            if (mListener != null) {
                Logger.i(TAG, "notifying onDisconnect");
                mListener.onDisconnect(status == BluetoothGatt.GATT_SUCCESS ? mDisconnectReason : status, CommandCoordinator.this);
            }
            CommandCoordinator.this.reset();
            CommandCoordinator.this.setGatt(null);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.i(TAG, "onServicesDiscovered");

            if (mOnServicesDiscovered != null) {
                mOnServicesDiscovered.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (mOnCharacteristicRead != null) {
                mOnCharacteristicRead.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (mOnCharacteristicWrite != null) {
                mOnCharacteristicWrite.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (mOnCharacteristicChanged != null) {
                mOnCharacteristicChanged.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            if (mOnDescriptorRead != null) {
                mOnDescriptorRead.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (mOnDescriptorWrite != null) {
                mOnDescriptorWrite.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    };

    void setOnConnectionStateChange(OnConnectionStateChange onConnectionStateChange) {
        this.mOnConnectionStateChange = onConnectionStateChange;
    }

    void setOnServicesDiscovered(OnServicesDiscovered onServicesDiscovered) {
        this.mOnServicesDiscovered = onServicesDiscovered;
    }

    void setOnCharacteristicRead(OnCharacteristicRead onCharacteristicRead) {
        this.mOnCharacteristicRead = onCharacteristicRead;
    }

    void setOnCharacteristicWrite(OnCharacteristicWrite onCharacteristicWrite) {
        this.mOnCharacteristicWrite = onCharacteristicWrite;
    }

    void setOnCharacteristicChanged(OnCharacteristicChanged onCharacteristicChanged) {
        this.mOnCharacteristicChanged = onCharacteristicChanged;
    }

    void setOnDescriptorRead(OnDescriptorRead onDescriptorRead) {
        this.mOnDescriptorRead = onDescriptorRead;
    }

    void setOnDescriptiorWrite(OnDescriptorWrite onDescriptiorWrite) {
        this.mOnDescriptorWrite = onDescriptiorWrite;
    }

    public Boolean getCommandEncryption() {
        return commandEncryption;
    }

    public void setCommandEncryption(Boolean commandEncryption) {
        this.commandEncryption = commandEncryption;
    }

    public boolean isProvisioning() {
        return provisioning;
    }

    public void setProvisioning(boolean provisioning) {
        this.provisioning = provisioning;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    /**
     * Designed to handle the execution of commands from the command executor.
     * Only one command runs at a time; the lock is released when the command is dequeued.
     */
    private class CommandRunnable implements Runnable, CommandCompletion {

        Command mCommand;

        /**
         * Registers itself as a completion so every result of the command comes back to
         * onComplete.
         */
        CommandRunnable(Command command) {
            mCommand = command;
            mCommand.setConnectionIdentifier(mConnectionIdentifier);//The id must be the same as the establishment of the connection to this peripheral
            mCommand.addCommandCompletion(this);
            mCommand.setCommandCoordinator(CommandCoordinator.this);
            mCommand.setConfiguration(mConfiguration);
            mCommand.setBluetoothAdapter(mBluetoothAdapter);
            mCommand.setBluetoothDevice(getDevice());
        }

        @Override
        public void run() {
            // Blocks the executor thread until the previous command is dequeued; the raised
            // priority stays on that single thread for later runnables.
            mCommandLock.acquireUninterruptibly();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // ConnectCommand runs even while disconnected and reports STATE_DISCOVERING through
            // its discovery callback; any other command runs only while connected.
            if (mCommand instanceof ConnectCommand) {
                ((ConnectCommand) mCommand).setDiscoveryCallback(new ConnectCommand.DiscoveryCallback() {
                    @Override
                    public void onDiscovery() {
                        mListener.onConnectionStateChange(ConfigurableBeacon.STATE_DISCOVERING, CommandCoordinator.this);
                    }
                });
                ((ConnectCommand) mCommand).execute(getDevice(), mBluetoothGattCallback);
            } else if (mConnected) {
                mCommand.execute(mGatt);
            } else {
                // Commands from a previous connection which were still queued must be cleared.
                dequeueCommand();
            }
        }

        @Override
        public void onComplete(Object response, int status) {
            if (mCommand.getConnectionIdentifier() != mConnectionIdentifier) {
                // This command was queued from a previous connection - report nothing, only let the
                // next command run
                Logger.i(TAG, "command was completed for a previous connection");
                dequeueCommand();
                return;
            }

            // After a disconnect, completions of non-connect commands are not reported; they only
            // free the lock.
            if (!mConnected &&
                    !(mCommand instanceof ConnectCommand)) {
                //When disconnecting, we just dequeue the commands
                dequeueCommand();
                return;
            }

            // GATT_SUCCESS is 0, so any non-zero status, including the codes from
            // Command.failCommand, takes the failure path.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.e(TAG, "Failed command onComplete: " + status);
                mListener.onFail(status, CommandCoordinator.this);
                if (mCommand instanceof ConnectCommand) {
                    //If the command cannot connect to the device, we need to set the state to disconnect
                    doDisconnect(status);
                }

                // A failed authentication also drops the connection, as a failed connect does.
                if (mCommand instanceof AuthenticateCommand) {
                    doDisconnect(status);
                }

                processFailCommand(mCommand, status);
            } else {
                processSuccessCommands(mCommand, response);
            }

            dequeueCommand();
        }
    }
}
