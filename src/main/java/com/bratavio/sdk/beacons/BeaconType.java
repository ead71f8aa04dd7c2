/*
 * Maps beacon type names to integer codes and back. rawValue compares names case-insensitively and
 * returns 0 to 7, or -1 for an unknown name; stringValue reverses it and returns the constant's
 * spelling, or null. The Blufi name has no code in either method.
 */
package com.bratavio.sdk.beacons;

/**
 * <p>
 * List of beacon types represented as a string.
 * </p>
 */
public 	class BeaconType {
	static final String BEACON_TYPE_BEACON = "Beacon";
	static final String BEACON_TYPE_BLUFI = "Blufi";
	static final String BEACON_TYPE_CONFIGURABLE_BEACON = "ConfigurableBeacon";
	static final String BEACON_TYPE_SBEACON = "SBeacon";
	static final String BEACON_TYPE_EDDYSTONE_UID = "EddystoneUID";
	static final String BEACON_TYPE_EDDYSTONE_TLM = "EddystoneTLM";
	static final String BEACON_TYPE_EDDYSTONE_URL = "EddystoneURL";
	static final String BEACON_TYPE_SBEACON_MOTION = "Motion";
	static final String BEACON_TYPE_IBEACON = "IBeacon";
		
	public static  int rawValue(String stringRepresentation)
	{		
		// The checks run in order, so rawValue("sbeacon") returns 2; a null argument throws
		// NullPointerException, because equalsIgnoreCase is called on it.
		if (stringRepresentation.equalsIgnoreCase(BEACON_TYPE_BEACON))
			return 0;
		else if (stringRepresentation.equalsIgnoreCase(BEACON_TYPE_CONFIGURABLE_BEACON))
			return 1;
		else if (stringRepresentation.equalsIgnoreCase(BEACON_TYPE_SBEACON))
			return 2;
		else if(stringRepresentation.equalsIgnoreCase(BEACON_TYPE_EDDYSTONE_UID))
			return 3;
		else if(stringRepresentation.equalsIgnoreCase(BEACON_TYPE_EDDYSTONE_URL))
			return 4;
		else if(stringRepresentation.equalsIgnoreCase(BEACON_TYPE_EDDYSTONE_TLM))
			return 5;
		else if(stringRepresentation.equalsIgnoreCase(BEACON_TYPE_SBEACON_MOTION))
			return 6;
    else if(stringRepresentation.equalsIgnoreCase(BEACON_TYPE_IBEACON))
      return 7;
		else 
			return -1;
	}
	
	public static String stringValue(int rawValue)
	{
		String value;
		switch (rawValue) {
		case 0:
			value = BEACON_TYPE_BEACON;
			break;
		case 1:
			value = BEACON_TYPE_CONFIGURABLE_BEACON;
			break;

		case 2:
			value = BEACON_TYPE_SBEACON;
			break;

		case 3: 
			value = BEACON_TYPE_EDDYSTONE_UID;
			break;
		case 4:
			value = BEACON_TYPE_EDDYSTONE_URL;
			break;
		case 5:
			value = BEACON_TYPE_EDDYSTONE_TLM;
			break;
		case 6:
			value = BEACON_TYPE_SBEACON_MOTION;
			break;
    case 7:
      value = BEACON_TYPE_IBEACON;
      break;


		// Codes outside 0 to 7 give null, so callers must check for it;
		// stringValue(rawValue("motion")) gives back "Motion".
		default:
			value = null;
			break;
		}
		
		return value;
		
	}

}
