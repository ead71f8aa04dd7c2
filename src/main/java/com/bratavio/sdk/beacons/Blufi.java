/*
 * Extends SBeacon with one request and reply: reading the device's configuration over an existing
 * connection. readBlufiConfiguration stores the listener and either reports failure at once or
 * sends the read request to the service; the reply comes back through handleOnCommandComplete,
 * which unpacks a BlufiConfig and passes it to the stored listener with msg.arg2 as the error
 * code. Its parcel format is SBeacon's, because it adds no parcelled fields.
 */
package com.bratavio.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.sdk.service.BeaconService;

public class Blufi extends SBeacon implements Parcelable
{
	private static final String TAG = Blufi.class.getName();
	private BlufiConfigListener mListener;
	
	public Blufi(byte[] data, BluetoothDevice device)
	{
		super(data, device);
	}
	
	public interface BlufiConfigListener
	{
		public void onComplete(BlufiConfig config, int errorCode);
	}
	
	@Override
	public void connect(Context context, String password, ConfigurableBeacon.ConfigurableBeaconListener listener) {
		super.connect(context, password, listener);
	}
	
	
	public void readBlufiConfiguration(BlufiConfigListener listener)
	{
		// The listener is stored before the connection check, and only one is held, so a second
		// call replaces a pending one.
		mListener = listener;
		if(this.getConnectionState() != STATE_CONNECTED)
		{
			// 60001: not connected
			mListener.onComplete(null, 60001);
			
			return;
		}
		
		Message message = Message.obtain(null, BeaconService.HANDLE_COMMAND);
		message.arg1 = BeaconService.BLUFI_CFG;
		this.sendMessageToService(message);
		
	}
	
	@Override
	protected void handleOnCommandComplete(Message msg)
	{
		// The base handling runs first for every finished command; only replies whose arg1 is
		// BLUFI_CFG reach the configuration listener.
		super.handleOnCommandComplete(msg);
		
		if (msg.arg1 == BeaconService.BLUFI_CFG)
		{
			// The class loader is set so the bundle can rebuild the BlufiConfig.
			msg.getData().setClassLoader(this.getClass().getClassLoader());
			BlufiConfig config = msg.getData().getParcelable("config");
			mListener.onComplete(config, msg.arg2);
		}
	}
	
	@Override
	public String getTypeString() {
		return  BeaconType.BEACON_TYPE_BLUFI;
	}



	//PARCELABLE

	public static final Parcelable.Creator<Blufi> CREATOR = new Parcelable.Creator<Blufi>() {
		public Blufi createFromParcel(Parcel in) {
			return new Blufi(in);
		}

		public Blufi[] newArray(int size) {
			return new Blufi[size];
		}
	};
	@Override
	public int describeContents () {
		return 0;
	}

	public Blufi() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes nothing beyond SBeacon's fields, matching the Parcel constructor, which reads
		// only through super.
		super.writeToParcel(dest, flags);

	}

	protected Blufi(Parcel in) {
		super(in);
	}
}
