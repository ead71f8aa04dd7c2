/*
 * Checks how Filter decides whether a scanned beacon passes. Each test sets one or more criteria
 * on a new Filter, then asks filteredBeacon about single beacons or filteredBeacons about a list.
 * The cases cover: no criteria, inclusive RSSI spans, a sensor span against a beacon without
 * sensor data, unsigned SBeacon identifiers, iBeacon UUIDs, Eddystone identifiers and URLs,
 * distance bands, combined criteria, and a filter that went through a Parcel.
 */
package com.bratavio.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.ParcelUuid;

import com.bratavio.sdk.constants.Distance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterTest {

    /**
     * Two distinct UUIDs, so a UUID criterion can be shown both to match and to reject.
     */
    private static final ParcelUuid UUID_A = ParcelUuid.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    private static final ParcelUuid UUID_B = ParcelUuid.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * JUnit builds a new test instance for each test, so criteria set in one test never reach
     * another.
     */
    private final Filter mFilter = new Filter();

    /**
     * Builds an IBeacon with the fixed values 1 and 2 after the UUID and with the given RSSI,
     * which the span and distance checks read.
     */
    private static IBeacon iBeacon(ParcelUuid uuid, int rssi) {
        IBeacon beacon = new IBeacon(uuid, 1, 2);
        beacon.setRSSI(rssi);
        return beacon;
    }

    @Test
    public void filterWithoutCriteriaPassesEveryBeaconButNull() {
        assertTrue(mFilter.filteredBeacon(new Beacon()));
        assertFalse(mFilter.filteredBeacon(null));
    }

    @Test
    public void spanIncludesBothBounds() {
        // The span includes both ends: -80 and -60 pass, while -59 lies one above the upper bound
        // and fails.
        mFilter.setRSSISpan(new Span(-80, -60));

        assertTrue(mFilter.filteredBeacon(iBeacon(UUID_A, -80)));
        assertTrue(mFilter.filteredBeacon(iBeacon(UUID_A, -60)));
        assertFalse(mFilter.filteredBeacon(iBeacon(UUID_A, -59)));
    }

    @Test
    public void sensorSpanRejectsBeaconsThatAreNotSBeacons() {
        // Any temperature would fit this span, so the rejection comes from the IBeacon carrying no
        // temperature at all.
        mFilter.setTemperatureCelsiusSpan(new Span(-100, 100));

        assertFalse(mFilter.filteredBeacon(iBeacon(UUID_A, -70)));
    }

    @Test
    public void sBeaconIdsMatchTheUnsignedIdentifier() {
        SBeacon beacon = new SBeacon();
        // -1L has all 64 bits set. Read unsigned, that is 2^64 - 1 = 18446744073709551615, the
        // BigInteger in the list, so the match holds only if the identifier is not taken as
        // signed.
        beacon.mIdentifier = -1L;
        mFilter.setSBeaconIds(Collections.singletonList(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)));

        assertTrue(mFilter.filteredBeacon(beacon));
    }

    @Test
    public void iBeaconUuidListMatchesOnlyIBeacons() throws Exception {
        mFilter.setIBeaconUUIDs(Collections.singletonList(UUID_A));

        assertTrue(mFilter.filteredBeacon(iBeacon(UUID_A, -70)));
        // An Eddystone URL beacon has no iBeacon UUID, so a UUID list turns it away.
        assertFalse(mFilter.filteredBeacon(new EddystoneURLBeacon(new URL("https://www.abc.com"))));
    }

    @Test
    public void eddystoneIdentifiersMatchByContent() {
        // The filter and the beacon get separate arrays with equal contents, so the match has to
        // compare bytes rather than array references.
        mFilter.setEddystoneNamespaceIdentifiers(Collections.singletonList(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        mFilter.setEddystoneInstanceIdentifiers(Collections.singletonList(new byte[]{1, 2, 3, 4, 5, 6}));
        EddystoneUID uid = new EddystoneUID(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, new byte[]{1, 2, 3, 4, 5, 6});

        assertTrue(mFilter.filteredBeacon(new EddystoneUIDBeacon(uid)));
    }

    @Test
    public void urlListMatchesTheUrlText() throws Exception {
        mFilter.setURLs(Collections.singletonList("https://www.abc.com"));

        assertTrue(mFilter.filteredBeacon(new EddystoneURLBeacon(new URL("https://www.abc.com"))));
        assertFalse(mFilter.filteredBeacon(new EddystoneURLBeacon(new URL("https://www.abc.org"))));
    }

    @Test
    public void distanceMustBeTheSameBand() {
        // tx power 0 and RSSI -70 estimate about 28 m, which is FAR
        IBeacon beacon = iBeacon(UUID_A, -70);

        // The same beacon that FAR accepts is refused by NEAR, so the band is held to the
        // estimated one.
        mFilter.setDistance(Distance.NEAR);
        assertFalse(mFilter.filteredBeacon(beacon));
        mFilter.setDistance(Distance.FAR);
        assertTrue(mFilter.filteredBeacon(beacon));
    }

    @Test
    public void listKeepsOnlyBeaconsMeetingEveryCriterion() {
        // Each of the other two beacons breaks one criterion: UUID_B fails the UUID list and -90
        // lies below the span, so only match survives.
        mFilter.setRSSISpan(new Span(-80, -60));
        mFilter.setIBeaconUUIDs(Collections.singletonList(UUID_A));
        Beacon match = iBeacon(UUID_A, -70);

        assertEquals(Collections.singletonList(match), mFilter.filteredBeacons(
                Arrays.<Beacon>asList(iBeacon(UUID_B, -70), match, iBeacon(UUID_A, -90))));
    }

    @Test
    public void parcelledFilterKeepsUnsetListsUnset() {
        // Only the RSSI span is set. The SBeacon at -70 passes after unparcelling only if the
        // lists never set come back still unset, rather than as criteria that reject it.
        mFilter.setRSSISpan(new Span(-80, -60));
        Parcel parcel = Parcel.obtain();
        mFilter.writeToParcel(parcel, 0);
        // Rewinds the parcel, which writeToParcel left at its end, so CREATOR reads from the first
        // byte.
        parcel.setDataPosition(0);
        SBeacon beacon = new SBeacon();
        beacon.setRSSI(-70);

        assertTrue(Filter.CREATOR.createFromParcel(parcel).filteredBeacon(beacon));
    }
}
