package com.bratavio.sdk.service;

import com.bratavio.sdk.beacons.BeaconConfiguration;

/**
 * Told by a CommandCoordinator about its device: connection states, the configuration read after
 * connecting or written on request, failures, disconnection and command results.
 */
interface CommandCoordinatorListener {

    void onConnect(BeaconConfiguration configuration, CommandCoordinator coordinator);

    void onConnectionStateChange(int state, CommandCoordinator coordinator);

    void onDisconnect(int error, CommandCoordinator coordinator);

    void onFail(int error, CommandCoordinator coordinator);

    void onWrite(BeaconConfiguration configuration, CommandCoordinator coordinator);

    void onCommandComplete(int command, int error, Object result, CommandCoordinator coordinator,
                           int callbackId);
}
