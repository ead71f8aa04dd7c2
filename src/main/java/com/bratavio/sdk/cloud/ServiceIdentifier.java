/*
 * Pairs each GATT operation that a provisioning transaction's Service record can ask for with its
 * one-byte service id, and getByValue maps any unlisted byte back to Unknown.
 */
package com.bratavio.sdk.cloud;

enum ServiceIdentifier {
	Read((byte)0x01),
	Write((byte)0x02),
	WriteRead((byte)0x03),
	WriteNoResponse((byte)0x04),
	DiscoverCharacteristic((byte)0x05),
	Unknown((byte)0xFF);

	private final byte value;

	byte getValue() {
		return value;
	}
	ServiceIdentifier(byte val) {
		value = val;
	}

	static ServiceIdentifier getByValue(byte val) {
		switch (val) {
			case 0x01:
				return Read;
			case 0x02:
				return Write;
			case 0x03:
				return WriteRead;
			case 0x04:
				return WriteNoResponse;
			case 0x05:
				return DiscoverCharacteristic;
			default:
				return Unknown;
		}
	}
}
