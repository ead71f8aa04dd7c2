/*
 * Pairs each link command that a provisioning transaction's Master record can carry with its
 * one-byte service id, and getByValue maps any unlisted byte back to Unknown.
 */
package com.bratavio.sdk.cloud;

enum BLECommand {
	Connect((byte)0x01),
	Disconnect((byte)0x02),
	Unknown((byte)0xFF);

	private final byte value;

	byte getValue() {
		return value;
	}
	BLECommand(byte val) {
		value = val;
	}

	static BLECommand getByValue(byte val) {
		switch (val) {
			case 0x01:
				return Connect;
			case 0x02:
				return Disconnect;
			default:
				return Unknown;
		}
	}
}
