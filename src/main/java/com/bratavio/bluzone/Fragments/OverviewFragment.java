/*
 * Shows the current project's dashboard as three ring charts (BluFis, beacons, alerts) with count
 * buttons, and routes taps to other screens. onCreateView adds a faded background series and then
 * a gradient foreground series to each DecoView, keeping the foreground indices. reloadDashboard
 * fetches the dashboard for the current project, and setDashboard turns its counts into
 * percentages that animate those foreground series. The fragment instance is retained, so the last
 * dashboard in mDashboard survives view recreation and is redrawn before a fresh load finishes.
 * Navigation goes through the BaseFragment listener, and the project picker switches projects and
 * then reloads.
 */
package com.bratavio.bluzone.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bratavio.bluzone.Fragments.Devices.ProvisionedDevicesFragment;
import com.bratavio.bluzone.Fragments.Identification.IdentificationFragment;
import com.bratavio.bluzone.Fragments.Provisioning.DeviceSelectionFragment;
import com.bratavio.bluzone.Fragments.Violations.ViolationsFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.UITestingUtil;
import com.bratavio.sdk.cloud.Dashboard;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.Callback;
import com.bratavio.sdk.cloud.callbacks.DashboardCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class OverviewFragment extends BaseFragment implements View.OnClickListener
{
    // Views
    private DecoView mBlufiRing;
    private DecoView mBeaconRing;
    private DecoView mAlertRing;

    private Button mBlufiButton;
    private Button mBeaconButton;
    private Button mAlertButton;

    private Button mBlufiCountButton;
    private Button mBeaconCountButton;
    private Button mAlertCountButton;

    private Button mProvisionButton;
    private Button mIdentifyButton;

    private Button mProjectSelectButton;

    private static final String TAG = OverviewFragment.class.getSimpleName();

    /**
     * Indices returned by addSeries for the foreground arcs. Every DecoEvent targets one of these
     * indices so that it moves the gradient arc and leaves the background series alone.
     */
    private int       mBlufiSeriesIndex;
    private int       mBeaconSeriesIndex;
    private int       mAlertSeriesIndex;

    /**
     * Last dashboard applied. It is kept across view recreation because the instance is retained.
     */
    private Dashboard mDashboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Retaining the instance across configuration changes is what lets mDashboard still be set
        // when the view is rebuilt.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_overview_new, container, false);

        mBlufiRing = view.findViewById(R.id.blufiRing);
        mBeaconRing = view.findViewById(R.id.beaconRing);
        mAlertRing = view.findViewById(R.id.alertRing);

        mBlufiButton = view.findViewById(R.id.blufiButton);
        mBeaconButton = view.findViewById(R.id.beaconsButton);
        mAlertButton = view.findViewById(R.id.alertsButton);

        mBlufiCountButton = view.findViewById(R.id.blufiCountButton);
        mBeaconCountButton = view.findViewById(R.id.beaconCountButton);
        mAlertCountButton = view.findViewById(R.id.alertCountButton);

        mProvisionButton = view.findViewById(R.id.provisionButton);
        mIdentifyButton = view.findViewById(R.id.identifyButton);

        mBlufiButton.setOnClickListener(this);
        mBlufiCountButton.setOnClickListener(this);

        mBeaconButton.setOnClickListener(this);
        mBeaconCountButton.setOnClickListener(this);

        mAlertButton.setOnClickListener(this);
        mAlertCountButton.setOnClickListener(this);

        mProvisionButton.setOnClickListener(this);
        mIdentifyButton.setOnClickListener(this);

        mProjectSelectButton = view.findViewById(R.id.projects_button);
        mProjectSelectButton.setOnClickListener(this);

        // Expects the host activity's layout to contain drawer_layout.
        DrawerLayout dl = getActivity().findViewById(R.id.drawer_layout);
        dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        setHasOptionsMenu(false);

        // Background series are added first, so the indices recorded by the configure*Ring calls
        // belong to the foreground arcs.
        configureRingBackgrounds();

        configureBlufiRing();
        configureBeaconRing();
        configureAlertRing();

        // Under UI tests, fixed values are shown at once. No network load is made and no title is
        // set.
        if (UITestingUtil.isRunningInTest())
        {
            setTestingDashboard();
            return view;
        }

        // A cached dashboard is drawn at once and then refreshed. Without one, the rings stay at 0
        // until the callback arrives.
        if (mDashboard == null)
        {
            reloadDashboard();
        }
        else
        {
            setDashboard(mDashboard);
            reloadDashboard();
        }

        getActivity().setTitle(R.string.overview);

        return view;
    }

    /**
     * Does nothing while no user is signed in. It labels the project button with the current
     * project's name, then requests that project's dashboard. The result is applied only when the
     * callback reports no error, so a failed load leaves the previous counts on screen.
     */
    public void reloadDashboard()
    {
        if (User.getCurrentUser() != null)
        {
            mProjectSelectButton.setText(User.getCurrentUser().getCurrentProject().getName());

            User.getCurrentUser().getCurrentProject().getDashboard(new DashboardCallback()
            {
                @Override
                public void onComplete(Dashboard dashboard, com.bratavio.sdk.cloud.Error error)
                {
                    if (error == null)
                    {
                        setDashboard(dashboard);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each ring label button and its count button share one action.
        switch (view.getId())
        {
            case R.id.blufiButton:
            case R.id.blufiCountButton:
                transitionToProvisionedDevices(ProvisionedDevicesFragment.DEVICE_TYPE_BLUFI);
                break;
            case R.id.beaconsButton:
            case R.id.beaconCountButton:
                transitionToProvisionedDevices(ProvisionedDevicesFragment.DEVICE_TYPE_BEACON);
                break;
            case R.id.alertsButton:
            case R.id.alertCountButton:
                transitionToAlerts();
                break;
            case R.id.provisionButton:
                showProvisioningDialog();
                break;
            case R.id.identifyButton:
                transitionToIdentification();
                break;

            case R.id.projects_button:
                presentProjectSelection();
                break;
        }
    }

    /**
     * Builds the project names in the same order as availableProjects and records which entry
     * matches the current project's id. It then shows them in a bottom sheet scrolled to that
     * entry. For example, project ids 4, 7 and 9 with current project 7 give selectedProjectIndex
     * 1. If no match is found, the index stays 0. When the available list is null, nothing is
     * shown.
     */
    private void presentProjectSelection()
    {
        final BottomSheetDialog projectSelectSheet = new BottomSheetDialog(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View sheetView = inflater.inflate(R.layout.projects_bottom_sheet, null);

        final List<Project> availableProjects = User.getCurrentUser().getAvailableProjects();
        if (availableProjects == null) return;

        final ArrayList<String> options = new ArrayList<>();

        int selectedProjectIndex = 0;

        int itemIndex = 0;
        for (Project proj : availableProjects)
        {
            options.add(proj.getName());

            if (proj.getProjectId() == User.getCurrentUser().getCurrentProject().getProjectId())
            {
                selectedProjectIndex = itemIndex;
            }

            itemIndex++;
        }

        ListView projectsListView = sheetView.findViewById(R.id.projects_list);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_selectable_list_item, options);

        // On press, the parent is asked not to intercept touches, so drags scroll the list instead
        // of the enclosing sheet. On release, interception is allowed again. The event is always
        // passed on to the list itself and reported as consumed.
        projectsListView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            v.onTouchEvent(event);
            return true;
        });

        projectsListView.setOnItemClickListener((parent, view, position, id)
                -> {
            // The position maps directly into availableProjects because options was built from it
            // in the same order.
            Project selectedProject = availableProjects.get(position);
            // The sheet closes before the switch completes. The dashboard reloads only if
            // setAsProject reports success.
            projectSelectSheet.dismiss();
            selectedProject.setAsProject(new Callback()
            {
                @Override
                public void onComplete(boolean success, com.bratavio.sdk.cloud.Error error)
                {
                    if (success)
                    {
                        reloadDashboard();
                    }
                }
            });
        });

        Button cancelButton = sheetView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> projectSelectSheet.dismiss());

        projectsListView.setAdapter(adapter);
        // Scrolls so the current project is visible when the sheet opens.
        projectsListView.smoothScrollToPosition(selectedProjectIndex);

        projectSelectSheet.setContentView(sheetView);
        projectSelectSheet.show();
    }

    /**
     * Shows fixed counts with full BluFi and beacon rings and an empty alert ring. A duration of 0
     * makes the rings reach their final state with no animation. It relies on the series indices
     * already being set by the configure*Ring calls.
     */
    private void setTestingDashboard()
    {
        mBlufiCountButton.setText("2 / 2");
        mBeaconCountButton.setText("5 / 5");
        mAlertCountButton.setText("0");

        mBlufiRing.addEvent(new DecoEvent.Builder(100).setIndex(mBlufiSeriesIndex).setDuration
                (0).build());
        mBeaconRing.addEvent(new DecoEvent.Builder(100).setIndex(mBeaconSeriesIndex).setDuration
                (0).build());
        mAlertRing.addEvent(new DecoEvent.Builder(0).setIndex(mAlertSeriesIndex).setDuration(0)
                .build());
    }

    private void setDashboard(Dashboard dashboard)
    {
        mDashboard = dashboard;

        // Percent of active devices. For example, 3 active of 4 BluFis gives 75. A zero total
        // gives 0.
        float blufiPercentage = dashboard.getTotalBlufis() == 0 ? 0 :
                ((float)dashboard.getTotalActiveBlufis()) / dashboard.getTotalBlufis() * 100;
        // Alert percentage counts violating beacons plus violating BluFis against all devices. For
        // example, 1 + 1 violations among 8 devices gives 25.
        float beaconPercentage = dashboard.getTotalBeacons() == 0 ? 0 :
                ((float)dashboard.getTotalActiveBeacons()) / dashboard.getTotalBeacons() * 100;
        float alertPercentage = dashboard.getTotalDevices() == 0 ? 0 : ((float)(dashboard.getTotalViolatingBeacons() + dashboard
                .getTotalViolatingBlufis())) / dashboard.getTotalDevices() * 100;

        // overview_count_format receives the active count, then the total. The alert button shows
        // only the raw number of violations.
        mBlufiCountButton
                .setText(getSafeString(R.string.overview_count_format, dashboard.getTotalActiveBlufis(), dashboard.getTotalBlufis()));
        mBeaconCountButton
                .setText(getSafeString(R.string.overview_count_format, dashboard.getTotalActiveBeacons(), dashboard.getTotalBeacons()));
        mAlertCountButton
                .setText((dashboard.getTotalViolatingBeacons() + dashboard.getTotalViolatingBlufis
                        ()) + "");

        // Durations of 300, 310 and 320 ms stagger the three ring animations slightly.
        mBlufiRing.addEvent(new DecoEvent.Builder(blufiPercentage).setIndex(mBlufiSeriesIndex)
                .setDuration(300)
                .build());
        mBeaconRing.addEvent(new DecoEvent.Builder(beaconPercentage).setIndex(mBeaconSeriesIndex)
                .setDuration(310).build());
        mAlertRing.addEvent(new DecoEvent.Builder(alertPercentage).setIndex(mAlertSeriesIndex)
                .setDuration(320)
                .build());
    }

    /**
     * The tapped item index is passed on unchanged as the device type: 0 for the BluFi entry and 1
     * for the beacon entry, matching the array order.
     */
    private void showProvisioningDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.provision_new)
                .setItems(new String[] {
                        getSafeString(R.string.blufi),
                        getSafeString(R.string.beacon)
                }, (dialogInterface, i) -> presentDeviceSelectionFragment(i));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This and the other transition helpers hand the new fragment to the activity listener stored
     * by BaseFragment. The fragment is not swapped in directly.
     */
    private void presentDeviceSelectionFragment(int type)
    {
        DeviceSelectionFragment fragment = DeviceSelectionFragment.newInstance(type);
        getListener().onTransitionToFragment(this, fragment);
    }

    private void transitionToProvisionedDevices(int deviceType)
    {
        ProvisionedDevicesFragment fragment = ProvisionedDevicesFragment.newInstance(deviceType);
        getListener().onTransitionToFragment(this, fragment);
    }

    private void transitionToAlerts()
    {
        ViolationsFragment fragment = new ViolationsFragment();
        getListener().onTransitionToFragment(this, fragment);
    }

    private void transitionToIdentification()
    {
        IdentificationFragment fragment = new IdentificationFragment();
        getListener().onTransitionToFragment(this, fragment);
    }

    /**
     * Each background uses the ring's colour with alpha 80 out of 255, which is about 31% opacity.
     * Its range is 0 to 100 with an initial value of 100, so a full faint circle sits behind the
     * arc.
     */
    private void configureRingBackgrounds()
    {
        int blufiBackground = ColorUtils.setAlphaComponent(getColor(R.color.blufiBlue), 80);
        int beaconBackground = ColorUtils.setAlphaComponent(getColor(R.color.beaconOrange), 80);
        int alertBackground = ColorUtils.setAlphaComponent(getColor(R.color.alertRingStart), 80);

        SeriesItem blufiSeries = new SeriesItem.Builder(blufiBackground)
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .build();

        SeriesItem beaconSeries = new SeriesItem.Builder(beaconBackground)
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .build();

        SeriesItem alertSeries = new SeriesItem.Builder(alertBackground)
                .setRange(0, 100, 100)
                .setInitialVisibility(true)
                .build();

        mBlufiRing.addSeries(blufiSeries);
        mBeaconRing.addSeries(beaconSeries);
        mAlertRing.addSeries(alertSeries);
    }

    private void configureBlufiRing()
    {
        mBlufiSeriesIndex = mBlufiRing.addSeries(configureRing(R.color.blufiRingStart, R.color
                .blufiRingEnd));
    }

    private void configureBeaconRing()
    {
        mBeaconSeriesIndex = mBeaconRing.addSeries(configureRing(R.color.beaconRingStart, R.color
                .beaconRingEnd));
    }

    private void configureAlertRing()
    {
        mAlertSeriesIndex = mAlertRing.addSeries(configureRing(R.color.alertRingStart, R.color
                .alertRingEnd));
    }

    /**
     * Passes a null theme, so the colour is read without theme attributes.
     */
    private int getColor(int colorId)
    {
        return ResourcesCompat.getColor(getResources(), colorId, null);
    }

    /**
     * Builds a start-to-end gradient series with range 0 to 100 and an initial value of 0. The arc
     * therefore starts empty until setDashboard or setTestingDashboard sends it a value.
     */
    private SeriesItem configureRing(int startColorId, int endColorId)
    {
        int startColor = getColor(startColorId);
        int endColor = getColor(endColorId);

        return new SeriesItem.Builder(startColor,
                endColor).setRange(0, 100, 0).build();
    }

}
