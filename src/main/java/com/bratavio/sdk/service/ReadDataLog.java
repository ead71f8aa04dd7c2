/*
 * Reads the beacon's data log over GATT as a chain of inner Commands, each started from the
 * previous one's completion. The steps are connection parameters, then the connection watcher,
 * then device time, then log info. After that comes either paged plain reads (firmware below 401)
 * or an encrypted block stream received as notifications. Blocks collect in mLogs, become
 * DataLogPackets stamped with the device time, and are serialized into an app-private file whose
 * name is the command's result. Static fields keep a failed read's device address, file and index
 * across instances, so the next read of that device on older firmware resumes and merges.
 */
package com.bratavio.sdk.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.bratavio.sdk.beacons.CommandCompletion;
import com.bratavio.sdk.beacons.ProgressListener;
import com.bratavio.sdk.utilities.ByteUtils;
import com.bratavio.sdk.utilities.DataLogPacket;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class ReadDataLog extends Command implements OnConnectionStateChange, OnCharacteristicChanged {

    short mDataLogVersion;
    int mNumberOfBlocks;
    /**
     * Highest block index to read, taken from the info reply and compared as unsigned, so 0xFF
     * means 255; zero skips the streamed read.
     */
    byte mLastBlock;
    /**
     * When true, finishedReadingDataLogs sends the clear command and then the start command
     * instead of completing at once.
     */
    boolean autoClear;

    //for keeping track of progress
    private int mOffset;
    ProgressListener mProgressListener;
    DeviceTime mDeviceTime;
    /**
     * Blocks read so far, in read order; each becomes one packet in addPacketsForCurrentLogs.
     */
    ArrayList<DataLogRepresentation> mLogs = new ArrayList<>();
    ArrayList<DataLogPacket> mPackets = new ArrayList<>();
    private String mFileName;

    //fields for sread commands
    private byte mIndex = 0;
    /**
     * Random session key, sent whole to the device first; its first 16 bytes decrypt the stream
     * with AES-CFB and its last 16 key the checksum.
     */
    private byte[] mkey = new byte[32];
    /**
     * Random IV sent with every sread request and reused to decrypt every block of the session.
     */
    private byte[] mIv = new byte[16];
    private BluetoothGattCharacteristic mStreamCharacteristic;

    /**
     * Collects notification fragments per characteristic until a full block has arrived; the entry
     * is set to null after each full block so the next fragment starts a new stream.
     */
    private HashMap<BluetoothGattCharacteristic, ByteArrayOutputStream> mNotifyData = new HashMap<>();

    //saving failed to read logs
    private static String sFailedAddress;
    /**
     * File name of the last failed read, shared by all instances; writeLogsToFile loads that
     * file's packets and rewrites it with the new ones.
     */
    private static String sFailedLogs;
    /**
     * Block index the paged read last asked for, updated on every reply so a later attempt can
     * resume there.
     */
    private static byte sFailedIndex;

    @Override
    int commandCode() {
        return BeaconService.DATA_LOG_READ_COMMAND;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        super.execute(gatt);
        if (completed) {
            return;
        }

        // first stop the command timer
        stopCommandTimer();

        // Starts the chain; every later step runs in completion callbacks, so execute returns
        // before any data arrives.
        setConnectionSettings();

        // Registers for link state changes so that a failing connection ends the read with status
        // -55.
        mCommandCoordinator.setOnConnectionStateChange(this);
    }

    private void setConnectionSettings() {
        Command command = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);
                // Four little-endian shorts fill 8 of the 9 allocated bytes, so the last byte of
                // the written array stays zero.
                ByteBuffer connectionParameters = ByteBuffer.allocate(9);
                connectionParameters.order(ByteOrder.LITTLE_ENDIAN);

                short minimumConnectionIntervalTime = 0x0006;
                short maximumConnectionIntervalTime = 0x000E;
                short connectionSlaveLatency = 0x0000;
                short connectionSupervisionTimeMult = 0x00C8;

                connectionParameters.putShort(minimumConnectionIntervalTime);
                connectionParameters.putShort(maximumConnectionIntervalTime);
                connectionParameters.putShort(connectionSlaveLatency);
                connectionParameters.putShort(connectionSupervisionTimeMult);

                writeCommand(BratavioServiceUUIDs.OP_CONNECTION_PARAMETERS, connectionParameters.array());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Logger.i(TAG, "connection settings complete");
                // Completes on any write callback and passes its status through.
                complete(null, status);
            }
        };
        // The connection watcher is set whatever status the parameter write returned, and device
        // time is read once the watcher completes.
        command.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {

                //after the connection settings, set the connection watcher
                setConnectionWatcher(new CommandCompletion() {
                    @Override
                    public void onComplete(Object result, int status) {
                        readDeviceTime();
                    }
                });
            }
        });
        command.setCommandCoordinator(mCommandCoordinator);
        command.execute(mGatt);
    }

    private void readDeviceTime() {
        DeviceTimeCommand deviceTimeCommand = new DeviceTimeCommand();
        deviceTimeCommand.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {
                // A non-zero status, or a result that is not a DeviceTime, fails the whole read;
                // mDeviceTime must be set before packets are built, because
                // addPacketsForCurrentLogs reads from it.
                if (status != 0) {
                    failCommand(status);
                } else {
                    if (result == null || !(result instanceof DeviceTime)) {
                        failCommand(60020);
                        return;
                    }

                    mDeviceTime = (DeviceTime) result;

                    readDataLogInfo();
                }

            }
        });
        deviceTimeCommand.setCommandCoordinator(mCommandCoordinator);
        deviceTimeCommand.execute(mGatt);
    }

    private void readDataLogInfo() {
        Command dLogCommand = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);
                // Request 0x01 0x01 is written, and the reply is read back and decrypted.
                byte[] requestCommand = {0x01,0x01};

                writeReadCommand(BratavioServiceUUIDs.OP_DATA_LOG,requestCommand);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                byte[] data = decryptCharacteristicValue(characteristic);

                if (data != null && data.length >= 5)
                {
                    // Little-endian layout: 2 skipped bytes, a 2-byte version, the block count as
                    // an unsigned byte, then the last block index. Bytes 00 00 02 00 05 04 give
                    // version 2, 5 blocks and last block 4.
                    ByteBuffer responseBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    responseBuffer.getShort();
                    mDataLogVersion = responseBuffer.getShort();
                    mNumberOfBlocks = responseBuffer.get() & 0xFF;
                    mLastBlock = responseBuffer.get();

                    Logger.i(TAG, "readDataLogInfo version: " + mDataLogVersion + " nBlocks: " + mNumberOfBlocks + " last: " + mLastBlock);
                    complete(data, status);
                }
                else
                {
                    // A reply under 5 bytes fails this inner command with code 60021.
                    failCommand(60021);
                }
            }
        };

        dLogCommand.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {
                if (status != 0) {
                    failCommand(status);
                    return;
                }

                // Firmware below 401 uses paged plain reads; newer firmware uses the encrypted
                // stream.
                if (mConfiguration.getFirmwareRevision() < 401) {
                    // A saved failure for the same device address resumes at the saved index;
                    // otherwise the saved state is cleared and reading starts at block 0.
                    if (sFailedLogs != null && sFailedAddress != null &&
                        sFailedAddress.equalsIgnoreCase(mBluetoothDevice.getAddress())) {

                        readDataLogWithIndex(sFailedIndex, 0, null, false);

                    } else {
                        sFailedAddress = null;
                        sFailedLogs = null;

                        readDataLogWithIndex((byte) 0, 0, null, false);
                    }
                } else {
                    liveReadDataLog();
                }
            }
        });
        dLogCommand.setBluetoothDevice(mBluetoothDevice);
        dLogCommand.setCommandCoordinator(mCommandCoordinator);
        dLogCommand.execute(mGatt);
    }

    private Command sreadKeyCommand(final byte[] key) {
        Command keyCmd = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);

                // Opcode 0x07 followed by the 32-byte key, so key must hold at least 32 bytes.
                final byte[] command = new byte[33];
                command[0] = 0x07;
                System.arraycopy(key, 0, command, 1, 32);
                Logger.i(TAG, "sending SRead Key command");

                writeCommand(BratavioServiceUUIDs.OP_DATA_LOG, command);
            }
        };
        // Returned without being started, so the caller can attach a completion before executing
        // it.
        keyCmd.setCommandCoordinator(mCommandCoordinator);
        return keyCmd;
    }

    private void sreadCommand() {
        Command command = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);

                // 19 bytes: opcode 0x08, block index, 0x06, then the 16-byte IV. The same IV goes
                // with every index, which matches the decryption in onCharacteristicChanged.
                final byte[] command = new byte[19];
                command[0] = 0x08;
                command[1] = mIndex;
                command[2] = 0x06;

                System.arraycopy(mIv, 0, command, 3, 16);

                Logger.i(TAG, "sending SRead Command for index" + mIndex + ByteUtils.toHex(mIv));
                writeCommand(BratavioServiceUUIDs.OP_DATA_LOG, command);
            }
        };
        command.setCommandCoordinator(mCommandCoordinator);
        command.execute(mGatt);
    }

    private void liveReadDataLog() {

        // With last block 0 there is nothing to stream, so logging is restarted. No file name is
        // set, so completion takes the failure branch of notifyDataLogCommandsCompleted.
        if (mLastBlock == 0) {
            startDataLogs();
            return;
        }

        // A fresh key and IV are made for each session; both must be filled before the key command
        // copies the key.
        SecureRandom random = new SecureRandom();
        random.nextBytes(mkey);
        random.nextBytes(mIv);

        mStreamCharacteristic = mGatt.getService(BratavioServiceUUIDs.COMBINED_SERVICE_UUID).
                getCharacteristic(BratavioServiceUUIDs.STREAM_CHARACTERISTIC_UUID);

        if (mStreamCharacteristic == null) {
            Logger.e(TAG, "how is this null?");
            failCommand(60020);
            return;
        }

        // Notifications are enabled and routed to this object before the key is sent, because
        // stream blocks arrive through onCharacteristicChanged.
        mGatt.setCharacteristicNotification(mStreamCharacteristic, true);
        mCommandCoordinator.setOnCharacteristicChanged(this);
        Logger.i(TAG, "stream char: " + mStreamCharacteristic);

        Command command = sreadKeyCommand(mkey);
        command.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {
                // Counters are reset once the key write completes, then block 0 is requested; the
                // key command's status is not checked.
                mIndex = 0;
                mOffset = 0;

                notifyProgressChanged(0);
                sreadCommand();
            }
        });
        command.execute(mGatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        Logger.i(TAG, "onCharacteristicChanged: " + ByteUtils.toHex(data));

        // Fragments are appended to the stream for this characteristic; a missing or null entry
        // starts a new stream.
        ByteArrayOutputStream stream = mNotifyData.get(characteristic);

        if (stream == null)
        {
            stream = new ByteArrayOutputStream();
            mNotifyData.put(characteristic,stream);
        }

        try {
            stream.write(data);
        } catch (Exception e) {

            Logger.e(TAG, Log.getStackTraceString(e));
        }

        // A lone 0xFE byte or a lone 0xFF byte ends the read, keeping whatever blocks were already
        // collected.
        if (stream.toByteArray().length == 1  && (stream.toByteArray()[0] & 0xFF) == 0xFE) {

            //no data read complete
            Logger.i(TAG, "No data for this index:");
            finishedReadingDataLogs();
        } else if (stream.toByteArray().length == 1  && (stream.toByteArray()[0] & 0xFF) == 0xFF) {

            //no data read complete
            Logger.i(TAG, "logs not enabled");
            finishedReadingDataLogs();
        } else if (stream.toByteArray().length == 4096 + 16) {

            final byte[] receivedData = stream.toByteArray();
            boolean checkFailed = false;
            // Decrypts with the first half of the key and the session IV. The checksum is then
            // recomputed over the plaintext with the second half and compared byte by byte with
            // the trailing 16 bytes.
            byte[] rawData = aesCfbDecrypt(receivedData, 0, 4096, mIv, mkey);

            byte[] reconstructedChecksum = aesCbcChecksum(rawData, 0, 4096, Arrays.copyOfRange(mkey, 16, 32));


            if (reconstructedChecksum == null) {
                Logger.e(TAG, "failed checksum, reread index");
                checkFailed = true;
            }

            // i reaches 16 only when all 16 bytes match; a null checksum skips the loop and leaves
            // i at 0.
            int i = 0;
            for (i = 0; i < 16 && !checkFailed; i++) {
                if (reconstructedChecksum[i] !=  receivedData[4096 + i]) {
                    Logger.e(TAG, "failed checksum, reread index");
                    break;
                }
            }

            // On a mismatch, the index is not advanced, the buffer is dropped, and the same index
            // is requested again.
            if (i != 16 || checkFailed) {
                checkFailed = true;
                //fail checksum, reset packet, sread same index
            } else {
                Logger.e(TAG, "finished reading index: " + mIndex);
                Logger.i(TAG, "packet: " + ByteUtils.toHex(rawData));
                Logger.i(TAG, ByteUtils.toHex(reconstructedChecksum));

                // The first 4 bytes of the decrypted block are dropped before it is stored.
                mLogs.add(new DataLogRepresentation(Arrays.copyOfRange(rawData, 4, rawData.length), mIndex));
                mIndex++;
                mOffset = 0;

                // Indexes compare as unsigned; with last block 3, the read stops after index 3 is
                // stored.
                if ((mIndex & 0xFF) > (mLastBlock & 0xFF)) {
                    finishedReadingDataLogs();
                    return;
                }
            }

            stream.reset();
            mNotifyData.put(characteristic, null);

            sreadCommand();
        } else {
            // Progress assumes 42 notifications per block. At index 1, offset 21 and last block 4
            // it reports (42 + 21) / 168 = 0.375.
            notifyProgressChanged((((mIndex & 0xFF) * 42) + mOffset) / (float)((mLastBlock & 0xFF) * 42));
            mOffset++;
        }
    }

    /**
     * Pages through one block 16 bytes per request, calling itself again from each reply. The
     * offset grows by 16 until 256, then the block is stored and the next index starts once the
     * connection watcher has been rewritten. Passing addNextIndex as true ends the read at once.
     */
    private void readDataLogWithIndex(final byte readIndex, int offset, final byte[] logData, boolean addNextIndex) {
        Logger.i(TAG, "index: " + readIndex + ", offset: " + offset);
        // Stops once more blocks are stored than the last index allows (last block 2 with three
        // stored blocks), or when a caller signals the end.
        if ((mLastBlock & 0xFF) < mLogs.size() || addNextIndex) {

            Logger.i(TAG, "Read Done, Log Size: " + mLogs.size() + " last Block " + mLastBlock);
            finishedReadingDataLogs();
            return;
        } else if (offset == 256) {

            //finished reading data for read index
            mLogs.add(new DataLogRepresentation(logData, readIndex));

            // The watcher is rewritten between blocks, and the next index is read from its
            // completion whatever its status.
            setConnectionWatcher(new CommandCompletion() {
                @Override
                public void onComplete(Object result, int status) {

                    Logger.i(TAG, "con watcher set");
                    readDataLogWithIndex((byte) (readIndex + 1), 0, null, false);
                }
            });

            return;  //we start the new command in the connection watcher command completion
        }

        int localOffset = offset;
        byte[] localLogData = logData;
        byte localIndex = readIndex;

        if (offset == 256) {

            //finished reading data for read index
            mLogs.add(new DataLogRepresentation(logData, readIndex));

            localIndex = (byte)(readIndex + 1);
            localOffset = 0;
            localLogData = null;
        }

        if (readIndex == 0 && offset == 0)
            notifyProgressChanged(0);
        else {
            // Progress counts 16 pages per block: index 1, offset 128 and last block 4 give (16 +
            // 8) / 64 = 0.375.
            float percentageDone = ((localIndex & 0xFF) * 16 + ((float) localOffset / 16)) / (float) ((mLastBlock & 0xFF) * 16);
            Logger.e(TAG, "progress? : " + percentageDone + "("+ readIndex + "+ (" + localOffset + " / 16))/ ((" + (mLastBlock & 0xFF) + "* 16);");
            notifyProgressChanged(percentageDone);
        }

        // Request: opcode 0x04, block index, offset as a byte, and page length 0x10.
        final byte[] payload = {0x04, localIndex, (byte)localOffset, 0x10};
        final int finalOffset= localOffset;
        final byte[] finalLogData = localLogData;
        final byte finalReadIndex = localIndex;

        Command rdCommand = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);
                writeReadCommand(BratavioServiceUUIDs.OP_DATA_LOG, payload);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                byte[] data = decryptCharacteristicValue(characteristic);
                this.complete(data, status);
            }
        };

        rdCommand.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {

                Logger.e(TAG,"readLogOncomplete " + result);

                byte[] data = (byte[])result;
                // Saved before the status check so that a failed read can resume from this block.
                sFailedIndex = finalReadIndex;
                if (status != 0)
                    notifyDataLogCommandsCompleted(status);
                else {

                    byte localIndex = finalReadIndex;
                    int localOffset = finalOffset;
                    byte[] localLogData = null;

                    // An empty or short reply is treated as the end of the log.
                    if ( data == null || data.length < 3) {

                        //no data to read, finish reading
                        Logger.i(TAG, "no data to read");
                        readDataLogWithIndex((byte) 0, 0, null, true);
                    } else {
                        ByteBuffer dataBuffer = ByteBuffer.wrap(data);
                        dataBuffer.get();
                        dataBuffer.get();
                        // The third byte is a reason code; a 3-byte reply carries nothing else.
                        byte reason = dataBuffer.get();

                        if (data.length == 3) {

                            //finished reading index
                            if (reason >= -16) {

                                readDataLogWithIndex((byte) 0, 0, null, true);
                                return;
                            } else {
                                //finished reading data for read index

                                localIndex = (byte) (localIndex + 1);
                                localOffset = 0;

                                // Stores whatever was gathered for this block, which is null if
                                // its first page ended it.
                                mLogs.add(new DataLogRepresentation(finalLogData, finalReadIndex));
                            }
                        } else if (data.length > 3) {

                            //reading more data for index

                                if (finalLogData != null) {

                                    // Appends the payload after the 3-byte header to the bytes
                                    // gathered so far; each reply moves the offset by 16 whatever
                                    // its length.
                                    byte[] newData = new byte[data.length + finalLogData.length - 3];
                                    System.arraycopy(finalLogData, 0, newData, 0, finalLogData.length);
                                    System.arraycopy(data, 3, newData, finalLogData.length, data.length - 3);

                                    localLogData = newData;
                                    localOffset += 16;

                                } else {

                                    localLogData = Arrays.copyOfRange(data, 3, data.length);
                                    localOffset += 16;
                                }
                        }

                        readDataLogWithIndex(localIndex, localOffset, localLogData, false);
                    }
                }
            }
        });
        rdCommand.setCommandCoordinator(mCommandCoordinator);
        rdCommand.execute(mGatt);
    }

    private void notifyProgressChanged(float percentage)
    {
        Logger.i(TAG,"DataLog precent done: "+percentage);
        if (getProgressListener() != null)
            getProgressListener().onProgress(percentage);
    }

    private void setConnectionWatcher(CommandCompletion completion) {
        Command conWatcherCommand = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);

                //send watcher settings
                ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);

                // Writes one little-endian short, giving the bytes 78 00.
                buffer.putShort((short) 0x0078);

                writeCommand(BratavioServiceUUIDs.OP_CONNECTION_WATCHER, buffer.array());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Completes with the write status; the caller's completion decides what follows.
                complete(null, status);
            }
        };
        conWatcherCommand.addCommandCompletion(completion);
        conWatcherCommand.setCommandCoordinator(mCommandCoordinator);
        conWatcherCommand.execute(mGatt);
    }

    private void clearDataLogs() {
        Command clearCommand = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);

                // Clear and start both write an empty payload to OP_DATA_LOG; clear is always
                // followed by start, and start's status ends the read.
                byte[] payload = {};
                writeCommand(BratavioServiceUUIDs.OP_DATA_LOG, payload);
            }
        };
        clearCommand.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {
                startDataLogs();
            }
        });
        clearCommand.setCommandCoordinator(mCommandCoordinator);
        clearCommand.execute(mGatt);
    }

    private void startDataLogs() {

        Command startCommand = new Command() {
            @Override
            public void execute(BluetoothGatt gatt) {
                super.execute(gatt);
                byte[] payload = {};

                writeCommand(BratavioServiceUUIDs.OP_DATA_LOG, payload);
            }
        };

        startCommand.addCommandCompletion(new CommandCompletion() {
            @Override
            public void onComplete(Object result, int status) {
                notifyDataLogCommandsCompleted(status);
            }
        });
        startCommand.setCommandCoordinator(mCommandCoordinator);
        startCommand.execute(mGatt);
    }

    /**
     * Pairs a block's bytes with the index it was read from; the array is held as given.
     */
    private class DataLogRepresentation {
        private byte[] data;
        private int index;

        public DataLogRepresentation(byte[] bytes, int index) {
            this.data = bytes;
            this.index = index;
        }

        public byte[] getData() {
            return data;
        }

        public int getIndex() {
            return index;
        }

    }

    private void addPacketsForCurrentLogs() {
        for (DataLogRepresentation dataLog : mLogs) {
            if (dataLog != null) {
                // Each packet carries the startup index and beacon time read at the start of the
                // session, plus the phone's current time in seconds.
                DataLogPacket packet = new DataLogPacket(
                        dataLog.getData(),
                        dataLog.getIndex(),
                        mDeviceTime.getCurrentStartupIndex(),
                        mDeviceTime.getBeaconTime(),
                        TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                mPackets.add(packet);
            }
        }
    }

    private void finishedReadingDataLogs() {
        // Blocks are turned into packets and saved before the device log is cleared or the command
        // completes.
        notifyProgressChanged(1);
        addPacketsForCurrentLogs();
        writeLogsToFile();
        if (autoClear)
            clearDataLogs();
        else
            notifyDataLogCommandsCompleted(0);
    }

    private void writeLogsToFile() {
        // With no packets nothing is written and mFileName stays null, so completion is treated as
        // failure.
        if (mPackets != null && mPackets.size() > 0) {

            // The default name combines the device address with the current time in seconds.
            String path = "Datalog - " + mBluetoothDevice.getAddress() + "-" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            ArrayList<DataLogPacket> dataLogPackets = mPackets;

            // A saved failed file takes over the name: its packets are loaded and added to
            // mPackets itself, and the file is rewritten. A load error is logged, and only the new
            // packets are written.
            if (sFailedLogs != null) {
                path = sFailedLogs;

                try {
                    FileInputStream stream = mContext.openFileInput(path);
                    ObjectInputStream inStream = new ObjectInputStream(stream);
                    ArrayList<DataLogPacket> failedToWrite = (ArrayList<DataLogPacket>) inStream.readObject();

                    dataLogPackets.addAll(failedToWrite);

                } catch (Exception e) {

                    Logger.e(TAG, Log.getStackTraceString(e));
                }
            }

            try {

                // Mode 0 is Context.MODE_PRIVATE, so any existing file is replaced, not appended
                // to.
                FileOutputStream fileOut = mContext.openFileOutput(path, 0);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOut);

                objectOutputStream.writeObject(dataLogPackets);
                objectOutputStream.flush();
                objectOutputStream.close();
                fileOut.close();

                // Set only after a successful write; notifyDataLogCommandsCompleted uses it to
                // decide success.
                mFileName = path;
            } catch (Exception e) {

                Logger.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private void notifyDataLogCommandsCompleted(int status) {
        // Success needs both a zero status and a written file; the file name is the command's
        // result.
        if (status == 0 && mFileName != null) {
            complete(mFileName, 0);
        } else {

            Logger.e(TAG,"failed to read datalog ***** ");
            // After a finished read the packets are already added and written once.
            if (mPackets.isEmpty()) {
                addPacketsForCurrentLogs();
                writeLogsToFile();
            }

            // Records this device and file so the next read of the same device on older firmware
            // resumes and merges; the file name is null if nothing was written.
            sFailedAddress = mBluetoothDevice.getAddress();
            sFailedLogs = mFileName;

            //if status is success, but we're here, that means we have failed to write to a file.
            complete(null, status == 0 ? -23 : status);
        }
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.mProgressListener = progressListener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Only a non-success status ends the read; other state changes are ignored.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyDataLogCommandsCompleted(-55);
        }
    }

    /**
     * Decrypts length bytes from start with AES-CFB, using the first 16 bytes of key and of iv;
     * any cipher error returns null.
     */
    public static byte[] aesCfbDecrypt(byte[] input, int start, int length, byte[] iv, byte[] key){

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(iv, 0, 16));

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(input, start, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * CBC-MAC with a zero starting value: each 16-byte chunk is XORed into the running value,
     * which is then encrypted with AES-ECB under the first 16 bytes of key. A short final chunk is
     * XORed in unpadded, so the rest of the value is carried over. Zero length returns 16 zero
     * bytes, and any error returns null.
     */
    public static byte[] aesCbcChecksum(byte[] input, int start, int length, byte[] key) {
        byte[] result = new byte[16];
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            for (int i = 0; i < length; i += 16) {

                int packetLength = (length - i) > 16 ? 16 : length - i;

                for (int j = 0; j < packetLength; j++)
                    result[j] ^= input[start + i + j];

                result = cipher.doFinal(result);
            }
        } catch (Exception e)
        {
            return null;
        }

        return result;
    }


}
