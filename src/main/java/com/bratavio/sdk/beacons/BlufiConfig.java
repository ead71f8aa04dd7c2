/*
 * Holds a Blufi's configuration and status counters and carries them between processes as a
 * Parcelable. A BlufiConfig is built from a Parcel when Blufi reads a configuration reply, and
 * callers read it through the getters. A Parcel is read by position, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same order with matching types.
 * InetAddress values travel as Serializable objects, and toString lists every field for logging.
 */
package com.bratavio.sdk.beacons;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

public class BlufiConfig implements Parcelable
{
	public String getServerType()
	{
		return serverType;
	}
	public void setServerType(String serverType)
	{
		this.serverType = serverType;
	}
	public int getBleRevision()
	{
		return bleRevision;
	}
	public void setBleRevision(int bleRevision)
	{
		this.bleRevision = bleRevision;
	}
	public int getBleHwRevision()
	{
		return bleHwRevision;
	}
	public void setBleHwRevision(int bleHwRevision)
	{
		this.bleHwRevision = bleHwRevision;
	}
	public int getWifiRevision()
	{
		return wifiRevision;
	}
	public void setWifiRevision(int wifiRevision)
	{
		this.wifiRevision = wifiRevision;
	}
	public String getSSID()
	{
		return SSID;
	}
	public void setSSID(String sSID)
	{
		SSID = sSID;
	}
	public String getServerAddress()
	{
		return serverAddress;
	}
	public void setServerAddress(String serverAddress)
	{
		this.serverAddress = serverAddress;
	}
	public InetAddress getIpAddress()
	{
		return ipAddress;
	}
	public void setIpAddress(InetAddress ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	public InetAddress getGateway()
	{
		return gateway;
	}
	public void setGateway(InetAddress gateway)
	{
		this.gateway = gateway;
	}
	public InetAddress getDns()
	{
		return dns;
	}
	public void setDns(InetAddress dns)
	{
		this.dns = dns;
	}
	public InetAddress getSubnet()
	{
		return subnet;
	}
	public void setSubnet(InetAddress subnet)
	{
		this.subnet = subnet;
	}
	public int getState()
	{
		return state;
	}
	public void setState(int state)
	{
		this.state = state;
	}
	public int getServerStatus()
	{
		return serverStatus;
	}
	public void setServerStatus(int serverStatus)
	{
		this.serverStatus = serverStatus;
	}
	public int getMgmtRSSI()
	{
		return mgmtRSSI;
	}
	public void setMgmtRSSI(int mgmtRSSI)
	{
		this.mgmtRSSI = mgmtRSSI;
	}
	public int getDataRSSI()
	{
		return dataRSSI;
	}
	public void setDataRSSI(int dataRSSI)
	{
		this.dataRSSI = dataRSSI;
	}
	public String getMacAddress()
	{
		return macAddress;
	}
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	public String getSent()
	{
		return sent;
	}
	public void setSent(String sent)
	{
		this.sent = sent;
	}
	public long getSentPackets()
	{
		return sentPackets;
	}
	public void setSentPackets(long sentPackets)
	{
		this.sentPackets = sentPackets;
	}
	public String getReceived()
	{
		return received;
	}
	public void setReceived(String received)
	{
		this.received = received;
	}
	public long getReceivedPackets()
	{
		return receivedPackets;
	}
	public void setReceivedPackets(long receivedPackets)
	{
		this.receivedPackets = receivedPackets;
	}
	public int getSuccessCounter()
	{
		return successCounter;
	}
	public void setSuccessCounter(int successCounter)
	{
		this.successCounter = successCounter;
	}
	public int getFailureCounter()
	{
		return failureCounter;
	}
	public void setFailureCounter(int failureCounter)
	{
		this.failureCounter = failureCounter;
	}

	/**
	 * The fields are package-private, so code in this package can set them without the setters;
	 * the declaration order here differs from the parcel order, which is the order that matters.
	 */
	String serverAddress, macAddress, serverType, sent, received, SSID;
	int bleRevision, bleHwRevision, state, serverStatus, mgmtRSSI, dataRSSI, wifiRevision;
	InetAddress ipAddress, gateway, subnet, dns;
	long sentPackets, receivedPackets;
	int successCounter,failureCounter;

	//PARCELABLE

	public static final Parcelable.Creator<BlufiConfig> CREATOR = new Parcelable.Creator<BlufiConfig>() {
		// getParcelable uses this creator to rebuild instances, for example the configuration in
		// Blufi's command reply.
		public BlufiConfig createFromParcel(Parcel in) {
			return new BlufiConfig(in);
		}

		public BlufiConfig[] newArray(int size) {
			return new BlufiConfig[size];
		}
	};

	@Override
	public int describeContents () {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field needs a write here and a read in the Parcel constructor at the same
		// position; if bleRevision and wifiRevision swapped places in one method only, each would
		// receive the other's value.
		dest.writeString(this.serverAddress);
		dest.writeString(this.serverType);
		dest.writeInt(this.bleRevision);
		dest.writeInt(this.bleHwRevision);
		dest.writeInt(this.wifiRevision);
		dest.writeString(this.SSID);
		// writeSerializable accepts null, so an unset address comes back as null.
		dest.writeSerializable(this.ipAddress);
		dest.writeSerializable(this.gateway);
		dest.writeSerializable(this.dns);
		dest.writeSerializable(this.subnet);
		dest.writeInt(this.state);
		dest.writeInt(this.serverStatus);
		dest.writeInt(this.mgmtRSSI);
		dest.writeInt(this.dataRSSI);
		dest.writeString(this.macAddress);
		dest.writeString(this.sent);
		// The counters are longs, so each needs a writeLong and readLong pair; an int call for one
		// of them would shift every later read.
		dest.writeLong(this.sentPackets);
		dest.writeString(this.received);
		dest.writeLong(this.receivedPackets);
		dest.writeInt(this.successCounter);
		dest.writeInt(this.failureCounter);
	}

	/**
	 * Leaves strings and addresses null and numbers at zero until the setters fill them.
	 */
	public BlufiConfig() {
	}

	protected BlufiConfig(Parcel in) {
		this.serverAddress = in.readString();
		this.serverType = in.readString();
		this.bleRevision = in.readInt();
		this.bleHwRevision = in.readInt();
		this.wifiRevision = in.readInt();
		this.SSID = in.readString();
		// readSerializable returns a Serializable, and the cast relies on the writer having stored
		// an InetAddress or null here.
		this.ipAddress = (InetAddress) in.readSerializable();
		this.gateway = (InetAddress) in.readSerializable();
		this.dns = (InetAddress) in.readSerializable();
		this.subnet = (InetAddress) in.readSerializable();
		this.state = in.readInt();
		this.serverStatus = in.readInt();
		this.mgmtRSSI = in.readInt();
		this.dataRSSI = in.readInt();
		this.macAddress = in.readString();
		this.sent = in.readString();
		this.sentPackets = in.readLong();
		this.received = in.readString();
		this.receivedPackets = in.readLong();
		this.successCounter = in.readInt();
		this.failureCounter = in.readInt();
	}



	@Override
	public String toString()
	{
		// Null fields print as "null"; serverAddress is printed without quotes, while the other
		// strings are quoted.
		return "BlufiConfig{" +
				"serverAddress=" + serverAddress +
				", serverType='" + serverType + '\'' +
				", bleRevision=" + bleRevision +
				", bleHwRevision=" + bleHwRevision +
				", wifiRevision=" + wifiRevision +
				", SSID='" + SSID + '\'' +
				", ipAddress=" + ipAddress +
				", gateway=" + gateway +
				", dns=" + dns +
				", subnet=" + subnet +
				", state=" + state +
				", serverStatus=" + serverStatus +
				", mgmtRSSI=" + mgmtRSSI +
				", dataRSSI=" + dataRSSI +
				", macAddress='" + macAddress + '\'' +
				", sent='" + sent + '\'' +
				", sentPackets=" + sentPackets +
				", received='" + received + '\'' +
				", receivedPackets=" + receivedPackets +
				", successCounter=" + successCounter +
				", failureCounter=" + failureCounter +
				'}';
	}
}
