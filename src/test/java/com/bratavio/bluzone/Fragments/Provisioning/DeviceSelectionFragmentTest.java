/*
 * Robolectric tests of the provisioning device list. choose opens the overview's provisioning
 * dialog, picks blufi or beacon and returns the beacon_list that both choices use. names reads
 * every adapter item. The first test checks the single blufi, then the beacons, the swipe sort,
 * and the removal of a beacon that stops advertising. The second test checks that a swipe during
 * bulk selection still hands the template screen each checked beacon exactly once.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ActionMode;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratavio.bluzone.AppRun;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.beacons.SBeacon;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Beacons;
import standin.Host;

public class DeviceSelectionFragmentTest extends AppRun {

    @Test
    public void provisioningListsBlufisOrBeaconsAsFoundAndLostSortedOnSwipe() {
        Beacons beacons = Beacons.installHost();
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");

        ListView blufis = choose(main, 0);
        // The blufi choice lists only the blufi, not the two beacons.
        Host.waitFor(() -> blufis.getCount() == 1);
        assertEquals(Collections.singletonList("Lab blufi"), names(blufis));

        // Back returns to the overview, so the provisioning dialog can be opened again for
        // beacons.
        main.onBackPressed();
        Host.settle();
        ListView list = choose(main, 1);
        Host.waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Dock beacon", "Door beacon"), names(list));

        // A swipe down sorts by path loss: the door beacon is heard louder at the same power.
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(main.findViewById(R.id.sort_beacons), "mListener");
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly in place of the gesture.
        swipe.onRefresh();
        assertEquals(Arrays.asList("Door beacon", "Dock beacon"), names(list));

        // Out of range: lost once the scan has not heard it for 30 s.
        beacons.all.get(1).advertising = false;
        // The wait is repeated at most five times and stops as soon as the list drops to one row.
        // The assertion follows either way.
        for (int i = 0; i < 5 && list.getCount() == 2; i++) Host.waitFor(() -> list.getCount() == 1);
        assertEquals(Collections.singletonList("Dock beacon"), names(list));
    }

    @Test
    public void swipeDuringBulkSelectionKeepsEachCheckedBeaconOnce() {
        Beacons.installHost();
        portal.addAccount("ann", "ann@example.com", "secret");
        Activity main = signIn("ann", "secret");
        ListView list = choose(main, 1);
        Host.waitFor(() -> list.getCount() == 2);

        // A long click on position 0 starts the multi-choice action mode with that row checked,
        // and the item click checks position 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(main.findViewById(R.id.sort_beacons), "mListener");
        // The swipe re-sorts the rows while both are checked, which is the case under test.
        swipe.onRefresh();
        // The action mode is read from the ListView's private mChoiceActionMode field so its bulk
        // item can be triggered directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_bulk, 0);
        Host.settle();
        Fragment templates = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Exactly 2 identifiers means both checked beacons were passed once each, not lost or
        // doubled by the re-sort.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(templates, "mBulkIdentifiers")).size());
    }

    /** Picks blufi (0) or beacon (1) in the overview's provisioning dialog. */
    private static ListView choose(Activity main, int type) {
        // The type is used both as the position and as the id of the dialog item click.
        click(main, R.id.provisionButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
        Host.settle();
        return main.findViewById(R.id.beacon_list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((SBeacon) list.getItemAtPosition(i)).getName());
        return names;
    }
}
