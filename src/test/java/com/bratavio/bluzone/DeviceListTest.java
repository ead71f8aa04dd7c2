/*
 * Checks the overview's device lists against devices registered through the portal. Each test
 * opens a list from an overview button. It then checks the rows, the empty text or the search
 * results, scrolling to the end so the list loads its later pages. One test adds a list fragment
 * to the activity itself and recreates the activity, then checks that the list loads again.
 */
package com.bratavio.bluzone;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDevicesFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overview's blufi and beacon lists: rows, paging, the empty text and the search. */
public class DeviceListTest extends DevicesRun {

    private void registerGates(int count) {
        for (int i = 0; i < count; i++) {
            // Device ids count up from 7000000000 and names are zero-padded, so i = 0 gives "Gate
            // 00" and i = 24 gives "Gate 24".
            register("blufi", String.valueOf(7000000000L + i), "name", String.format("Gate %02d", i));
        }
    }

    /** Scrolls to the last row until the list holds this many devices. */
    private static void scrollUntil(RecyclerView list, int count) {
        Host.waitFor(() -> {
            // Each poll scrolls to the last row, where the loading row sits, so that the list asks
            // for its next page until the count is reached.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count;
        });
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void listsShowRowsPageToTheTotalOrSayNoDevices() {
        Activity main = signInNewAccount();
        openList(main, R.id.beaconsButton);
        // With no beacons registered, the list shows its empty text, built from the format string
        // and the plural "beacons".
        assertEquals(View.VISIBLE, main.findViewById(R.id.devices_empty).getVisibility());
        assertEquals(main.getString(R.string.no_devices_provisioned_format, main.getString(R.string.beacons)),
                text(main, R.id.devices_empty));

        main.onBackPressed();
        Host.settle();
        registerGates(25);
        RecyclerView list = openList(main, R.id.blufiButton);
        assertEquals(main.getString(R.string.blufis), main.getTitle().toString());
        assertTrue(shows(main, "Gate 00"));
        // A registered blufi shows the pending badge in place of its type.
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_status).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.device_type).getVisibility());
        // Only 20 of the 25 devices arrive in the first page. A loading row follows them until the
        // rest are fetched.
        assertEquals(20 + 1, list.getAdapter().getItemCount()); // a page and the loading row

        // Scrolling loads the remaining 5 devices. The count then stops at 25 with no loading row,
        // because the total has been reached.
        scrollUntil(list, 25);
        assertTrue(shows(main, "Gate 24"));
    }

    @Test
    public void aListKeptByTheActivityIsSetUpAgainWhenTheScreenIsRecreated() {
        Activity main = signInNewAccount();
        registerGates(1);
        // Held by the activity itself, as the fleet's bottom sheet holds its list.
        ((FragmentActivity) main).getSupportFragmentManager().beginTransaction().add(R.id.bottom_sheet_container,
                ProvisionedDevicesFragment.newInstance(ProvisionedDevicesFragment.DEVICE_TYPE_BLUFI)).commitNow();
        // The activity's controller is read by reflection from its shadow, which is what allows
        // the activity to be recreated.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        Activity again = controller.recreate().get();
        // The list is looked up inside the bottom sheet container of the recreated activity.
        RecyclerView list = again.findViewById(R.id.bottom_sheet_container).findViewById(R.id.provisioned_device_list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsTheListAndClosingRestoresIt() {
        Activity main = signInNewAccount();
        for (int i = 0; i < 5; i++) register("blufi", String.valueOf(8000000000L + i), "name", "Dock " + i);
        registerGates(25);
        RecyclerView list = openList(main, R.id.blufiButton);
        assertTrue(shows(main, "Dock 0"));

        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // The query is in upper case but still matches the gate names, so the search ignores case.
        // Its 25 results page the same way the full list does.
        search.setQuery("GATE", true);
        Host.waitFor(() -> !shows(main, "Dock"));
        assertTrue(shows(main, "Gate 00"));
        scrollUntil(list, 25);
        assertTrue(shows(main, "Gate 24"));

        // The device id (sid64, decimal) is searched too.
        search.setQuery("8000000003", true);
        // A single result means the id "8000000003" matched only the device registered with that
        // id.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(shows(main, "Dock 3"));

        // The close button clears the query, then closes the search: the first page is back.
        View close = search.findViewById(search.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        close.performClick();
        Host.settle();
        assertTrue(shows(main, "Dock 0"));
        // The first page and its loading row are back, so the search has been closed and its
        // results dropped.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        // With the search closed, all 30 devices page in: 5 docks and 25 gates.
        scrollUntil(list, 30);
    }
}
