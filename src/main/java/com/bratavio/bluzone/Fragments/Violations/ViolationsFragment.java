/*
 * Lists the current project's violations as alerts and opens the device behind a tapped alert. The
 * adapter is created once in onCreate and outlives the view, and each onCreateView attaches it to
 * a fresh list. Each onStart fetches the violations again and adds only the ones not already
 * present. isLoaded persists across view recreations, so the progress bar shows only until the
 * first fetch answers. A tap is routed by metric type and namespace to a Blufi or Beacon lookup,
 * whose result is opened in ProvisionedDeviceFragment through the listener.
 */
package com.bratavio.bluzone.Fragments.Violations;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.Fragments.Devices.ProvisionedDeviceFragment;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.Blufi;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.Violation;
import com.bratavio.sdk.cloud.callbacks.BeaconCallback;
import com.bratavio.sdk.cloud.domain.Beacon;

import java.util.ArrayList;
import java.util.List;

public class ViolationsFragment extends BaseFragment {

    private ListView mListView;

    private ProgressBar mProgressBar;
    private ViolationsAdapter mAdapter;
    /**
     * Set by the first fetch callback, whether it succeeded or failed, and never reset.
     */
    private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onCreateView so that loaded rows persist while the fragment's
        // view is destroyed and rebuilt.
        mAdapter = new ViolationsAdapter(getActivity().getBaseContext(), new ArrayList<Violation>());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_violations, container, false);

        mProgressBar = view.findViewById(R.id.loading_progress);
        if (!isLoaded) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mListView = view.findViewById(R.id.violations_list);
        // onStart casts this empty view to TextView, so violation_empty must stay a TextView in
        // the layout.
        mListView.setEmptyView(view.findViewById(R.id.violation_empty));
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Violation violation = mAdapter.getItem(index);
                getDeviceForViolation(violation);
            }
        });

        getActivity().setTitle(R.string.alerts);
        return view;
    }

    @Override
    public void onStart() {
        // Relies on onCreateView having run first, since mListView is only assigned there.
        final TextView emptyTextView = (TextView) mListView.getEmptyView();

        Project currentProject = User.getCurrentUser().getCurrentProject();
        currentProject.getViolations(new Project.ViolationsCallback() {
            @Override
            public void onComplete(List<Violation> violations, com.bratavio.sdk.cloud.Error error) {
                mProgressBar.setVisibility(View.GONE);
                isLoaded = true;
                // Until this callback runs, the empty view keeps the layout's own text. Afterwards
                // an empty list reads as no alerts, even when the fetch failed.
                emptyTextView.setText(R.string.no_alerts);

                if (error != null) {
                    getListener().onShowSnackBar(ViolationsFragment.this, false, error.getMessage());
                } else {
                    // Merges rather than replaces. A violation already in the adapter, judged by
                    // Violation's equality, is skipped, so repeated starts do not duplicate rows,
                    // and rows no longer returned stay listed.
                    for (Violation violation : violations) {
                        if (!mAdapter.contains(violation)) {
                            mAdapter.add(violation);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        super.onStart();
    }

    /**
     * Checks the metric type first, so a presence violation opens nothing whatever its namespace.
     * Otherwise the namespace "blufi", compared without case, fetches a Blufi by blufi id, and any
     * other namespace fetches a Beacon by beacon id. A lookup error shows a snackbar and returns
     * before any transition.
     */
    private void getDeviceForViolation(Violation violation) {
        if (violation.getMetricType().equalsIgnoreCase("ENTERPRISE_PRESENCE")) {
            // Presence violations have no device to open
        } else if (violation.getNamespace().equalsIgnoreCase("blufi")) {
            Blufi.getBlufi(violation.getBlufiId(), new Blufi.BlufiCallback() {
                @Override
                public void onComplete(Blufi blufi, com.bratavio.sdk.cloud.Error error) {
                    if (error != null) {
                        getListener().onShowSnackBar(ViolationsFragment.this, false, error.getMessage());
                        return;
                    }
                    transitionToDeviceFragment(blufi);
                }
            });

        } else {
            Beacon.getBeacon(violation.getBeaconId(), new BeaconCallback() {
                @Override
                public void onComplete(Beacon beacon, com.bratavio.sdk.cloud.Error error) {
                    if (error != null) {
                        getListener().onShowSnackBar(ViolationsFragment.this, false, error.getMessage());
                        return;
                    }
                    transitionToDeviceFragment(beacon);
                }
            });
        }
    }

    /**
     * Both lookups arrive here typed as Device, so ProvisionedDeviceFragment gets either kind; the
     * listener performs the actual switch.
     */
    private void transitionToDeviceFragment(Device indoorDevice) {
        ProvisionedDeviceFragment fragment = ProvisionedDeviceFragment.newInstance(indoorDevice);
        getListener().onTransitionToFragment(this, fragment);
    }

    /**
     * Keeps its own reference to the list it hands to ArrayAdapter, so contains sees rows added
     * through add. The resource id 0 goes unused because getView inflates violation_item itself.
     */
    class ViolationsAdapter extends ArrayAdapter<Violation> {

        /**
         * Millisecond units for getTimeAgo. DAY_MILLIS is 86,400,000, which still fits in an int.
         */
        private static final int SECOND_MILLIS = 1000;
        private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
        private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
        private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
        private ArrayList<Violation> mViolations;

        public ViolationsAdapter(Context context, ArrayList<Violation> violations) {
            super(context, 0, violations);
            mViolations = violations;
        }

        public boolean contains(Violation violation) {
            return mViolations.contains(violation);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Violation violation = getItem(position);
            ViewHolder viewHolder;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.violation_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mImageView = convertView.findViewById(R.id.violation_image);
                viewHolder.mPolicyName = convertView.findViewById(R.id.violation_policy_name);
                viewHolder.mDeviceName = convertView.findViewById(R.id.violation_device_name);
                viewHolder.mLastSeen = convertView.findViewById(R.id.violation_date);
                viewHolder.mPolicyIcon = convertView.findViewById(R.id.violation_icon);

                // Caching the holder on the tag lets a recycled row skip the findViewById lookups
                // through the else branch.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The namespace picks both the image and which name getter is used, with the same
            // case-insensitive "blufi" test as getDeviceForViolation.
            if (violation.getNamespace().equalsIgnoreCase("blufi")) {
                viewHolder.mImageView.setImageResource(R.drawable.blufi);
                viewHolder.mDeviceName.setText(violation.getBlufiName());
            } else {
                viewHolder.mImageView.setImageResource(R.drawable.beacon);
                viewHolder.mDeviceName.setText(violation.getBeaconName());
            }

            // This must come after the namespace branch, because it overwrites the name that
            // branch just set.
            if (violation.getMetricType().equalsIgnoreCase("ENTERPRISE_PRESENCE")) {
                // Presence violations show no device name
                viewHolder.mDeviceName.setText("");
            }

            viewHolder.mPolicyName.setText(violation.getPolicyName());
            // getTimeAgo returns null for a future or non-positive date, which leaves the date
            // text blank.
            viewHolder.mLastSeen.setText(getTimeAgo(violation.getDateCreated().getTime()));


            String icon = iconForType(violation.getType());
            String unicodeIcon = "{" + icon + "}";
            viewHolder.mPolicyIcon.setText(unicodeIcon);
            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Maps each listed violation type constant to an icon name. Any code not listed falls
         * through to ion-ios-box-outline.
         */
        private String iconForType(int type) {
            switch (type) {
                case Violation.VIOLATION_TYPE_UNKNOWN:
                    return "ion-ios-help-outline";
                case Violation.VIOLATION_TYPE_PRESENCE:
                    return "ion-ios-clock-outline";
                case Violation.VIOLATION_TYPE_BATTERY:
                    return "ion-battery-empty";
                case Violation.VIOLATION_TYPE_ACCELEROMETER:
                    return "ion-arrow-graph-up-right";
                case Violation.VIOLATION_TYPE_TEMPERATURE:
                    return "ion-thermometer";
                case Violation.VIOLATION_TYPE_LIGHT:
                    return "ion-ios-lightbulb-outline";
                case Violation.VIOLATION_TYPE_DISPLACEMENT:
                    return "ion-ios-rainy-outline";
                case Violation.VIOLATION_TYPE_GEOFENCE:
                    return "ion-ios-world-outline";
                case Violation.VIOLATION_TYPE_SIGNAL:
                    return "ion-radio-waves";
                case Violation.VIOLATION_TYPE_DISTANCE:
                    return "ion-ios-location-outline";
                case Violation.VIOLATION_TYPE_ROGUE:
                    return "ion-ios-flame-outline";
                case Violation.VIOLATION_TYPE_MOTION:
                    return "ion-ios-analytics-outline";
                case Violation.VIOLATION_TYPE_DWELL_TIME:
                    return "ion-ios-timer-outline";
                case Violation.VIOLATION_TYPE_PROXIMITY_ALERT:
                    return "ion-ios-browsers-outline";
                case Violation.VIOLATION_TYPE_AMBIENT_TEMP:
                    return "ion-cloud-outline";
                case Violation.VIOLATION_TYPE_ENTER_EXIT:
                    return "ion-exit";
                case Violation.VIOLATION_TYPE_LOCATION_CHANGE:
                    return "ion-navigate";
                case Violation.VIOLATION_TYPE_TAMPER:
                    return "ion-unlock";
                case Violation.VIOLATION_TYPE_PARKING:
                    return "ion-car";
                case Violation.VIOLATION_TYPE_MOTION_CONDITION:
                    return "ion-move";
                case Violation.VIOLATION_TYPE_MAG:
                    return "ion-magnet";
            }
            return "ion-ios-box-outline";
        }

        /**
         * Accepts a timestamp in either seconds or milliseconds and returns a localized relative
         * label, or null.
         */
        private String getTimeAgo(long time) {
            // Values below 10^12 are taken as seconds, so 1,500,000,000 becomes 1,500,000,000,000
            // ms. Larger values pass through as milliseconds.
            if (time < 1000000000000L) {
                // if timestamp given in seconds, convert to millis
                time *= SECOND_MILLIS;
            }

            long now = System.currentTimeMillis();
            // Future times and non-positive ones give no label; a negative diff would otherwise
            // fall into the "just now" bucket.
            if (time > now || time <= 0) {
                return null;
            }

            // Buckets by elapsed time, with counts truncated by integer division. For example, 30
            // min gives ago_mins with 30 and 70 min gives ago_hour. Likewise 5 h gives ago_hours
            // with 5, 30 h gives ago_yesterday and 72 h gives ago_days with 3.
            final long diff = now - time;
            if (diff < MINUTE_MILLIS) {
                return getSafeString(R.string.ago_just_now);
            } else if (diff < 2 * MINUTE_MILLIS) {
                return getSafeString(R.string.ago_min);
            } else if (diff < 50 * MINUTE_MILLIS) {
                return getSafeString(R.string.ago_mins, diff / MINUTE_MILLIS);
            } else if (diff < 90 * MINUTE_MILLIS) {
                return getSafeString(R.string.ago_hour);
            } else if (diff < 24 * HOUR_MILLIS) {
                return getSafeString(R.string.ago_hours, diff / HOUR_MILLIS);
            } else if (diff < 48 * HOUR_MILLIS) {
                return getSafeString(R.string.ago_yesterday);
            } else {
                return getSafeString(R.string.ago_days, diff / DAY_MILLIS);
            }

        }

        /**
         * Fields are filled once when a row is inflated and read back from the view tag on reuse.
         */
        class ViewHolder {
            ImageView mImageView;
            TextView mPolicyName;
            TextView mDeviceName;
            TextView mLastSeen;
            TextView mPolicyIcon;
        }
    }
}
