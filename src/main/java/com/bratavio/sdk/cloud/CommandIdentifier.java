/*
 * Pairs each command identifier with its one-byte code, and getByValue maps any unlisted byte back
 * to Unknown.
 */
package com.bratavio.sdk.cloud;

enum CommandIdentifier {
	Status((byte)0x0),
	Master((byte)0x20),
	Service((byte)0x30),
	Unknown((byte)0xFF);

	private final byte value;

	byte getValue() {
		return value;
	}
	CommandIdentifier(byte val) {
		value = val;
	}

	static CommandIdentifier getByValue(byte val) {
		switch (val) {
			case 0x00:
				return Status;
			case 0x20:
				return Master;
			case 0x30:
				return Service;
			default:
				return Unknown;
		}
	}
}
