package com.bratavio.sdk.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Beacons;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    @Test
    public void updateScannerOpensNoConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = Beacons.installHost().all.get(0).device;
        final Messenger[] service = new Messenger[1];
        app.bindService(new Intent(app, BeaconService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = new Messenger(binder); }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        Host.settle();

        Message message = Message.obtain(null, BeaconService.UPDATE_SCANNER);
        message.getData().putParcelable("device", device);
        service[0].send(message);
        Host.settle();
        Thread.sleep(300);

        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }
}
