/*
 * Lets the user pick a provisioning template for either one beacon or a list of bulk identifiers,
 * then passes the choice on to location selection. The factory methods put the beacon or the
 * identifier list into the arguments bundle. onCreate reads them back and builds an empty adapter.
 * onCreateView starts an asynchronous template query whose callback fills that adapter or shows an
 * error in the empty view. A tapped row, or a template created from the options menu for Blufi
 * beacons, is wrapped with the beacon and identifiers into ProvisioningProperties and handed to
 * the next fragment through the listener.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.Fragments.Templates.BlufiTemplateFragment;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.BlufiTemplate;
import com.bratavio.sdk.cloud.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateSelectionFragment extends BaseFragment {

    /**
     * Argument keys shared by the factory methods and onCreate; both sides must use the same key
     * for a value to be found again.
     */
    private static final String BEACON = "beacon";
    private static final String BULK_IDS = "bulkIDs";

    private TemplateAdapter mTemplateAdapter;

    private SBeacon mBeacon;
    /**
     * Starts as an empty list so the size checks in onCreateView work when no identifiers were
     * passed; onCreate replaces it only when the bundle holds a list.
     */
    private ArrayList<String> mBulkIdentifiers = new ArrayList<>();

    public static TemplateSelectionFragment newInstance(SBeacon beacon) {
        Bundle args = new Bundle();
        args.putParcelable(BEACON, beacon);

        TemplateSelectionFragment fragment = new TemplateSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the first identifier is used to query templates, but the whole list is forwarded with
     * the chosen template.
     */
    public static TemplateSelectionFragment newInstance(ArrayList<String> identifiers) {
        Bundle args = new Bundle();
        args.putStringArrayList(BULK_IDS, identifiers);

        TemplateSelectionFragment fragment = new TemplateSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TemplateSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().getParcelable(BEACON) != null) {
                mBeacon = getArguments().getParcelable(BEACON);
            }
            if(getArguments().getStringArrayList(BULK_IDS) != null) {
                mBulkIdentifiers = getArguments().getStringArrayList(BULK_IDS);
            }
        }

        // The adapter is created once per fragment instance and survives view recreation, so its
        // count tells onCreateView whether templates were already loaded.
        ArrayList<Template> templates = new ArrayList<>();
        mTemplateAdapter = new TemplateAdapter(getActivity(), templates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_template_selection, parent, false);
        ListView templateListView = root.findViewById(R.id.template_list);

        templateListView.setEmptyView(root.findViewById(R.id.empty_templates));
        templateListView.setAdapter(mTemplateAdapter);

        final ProgressBar progressView = root.findViewById(R.id.loading_progress);

        templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Template template = mTemplateAdapter.getItem(position);
                transitionToLocationSelection(template);
            }
        });

        // The empty view doubles as a status line: it shows the no-templates text after a
        // successful load, or an error text when the query fails.
        final TextView emptyTextView = (TextView) templateListView.getEmptyView();

        Template.TemplateListCallback templateCallback = new Template.TemplateListCallback() {
            @Override
            public void onComplete(List<? extends Template> list, com.bratavio.sdk.cloud.Error error) {
                // The spinner is hidden on every outcome, success or error.
                progressView.setVisibility(View.GONE);
                if(error == null) {
                    // Set before the items are added, so an empty result list leaves this message
                    // visible in the list's place.
                    emptyTextView.setText(R.string.no_templates_error);
                    mTemplateAdapter.addAll(list);
                    mTemplateAdapter.notifyDataSetChanged();
                } else {
                    // Codes above 50000 are shown inline in the empty view, and 50404 then
                    // replaces the general message with the already-provisioned one. A code at or
                    // below 50000, for example 40000, goes to a snack bar and leaves the empty
                    // view unchanged.
                    if(error.getCode() > 50000) {
                        emptyTextView.setText(R.string.cannot_provision_error);

                        if(error.getCode() == 50404) {
                            emptyTextView.setText(R.string.already_provisioned_error);
                        }
                    } else {
                        getListener().onShowSnackBar(TemplateSelectionFragment.this, false, error.getMessage());
                    }
                }
            }
        };

        // Templates are fetched only while the adapter is empty. Blufi beacons use the Blufi
        // template query; other beacons are queried by their identifier.
        if(mTemplateAdapter.getCount() == 0 && mBeacon != null) {
            progressView.setVisibility(View.VISIBLE);

            if(mBeacon instanceof Blufi) {
                Template.getBlufiTemplates(templateCallback);
            } else {
                Template.getBeaconTemplates(mBeacon.getIdentifier().toString(), templateCallback);
            }
        } else {
            // Bulk mode is reached only when no beacon was given; the query uses the first
            // identifier, so [A, B, C] fetches templates for A.
            if(mTemplateAdapter.getCount() == 0 && mBulkIdentifiers.size() > 0) {
                Template.getBeaconTemplates(mBulkIdentifiers.get(0), templateCallback);
            }
        }

        getActivity().setTitle(R.string.templates);

        return root;
    }

    @Override
    public void onStart() {
        // Template creation is offered through the options menu only when the beacon is a Blufi.
        if(mBeacon instanceof Blufi)
            setHasOptionsMenu(true);

        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.template_creation_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            case R.id.menu_item_template: {
                // Present BLUFI Template creation
                presentBlufiTemplateCreator();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void presentBlufiTemplateCreator() {
        BlufiTemplateFragment blufiTemplateFragment = new BlufiTemplateFragment();
        blufiTemplateFragment.setTemplateListener(new BlufiTemplateFragment.BlufiTemplateListener() {
            @Override
            public void onTemplateCreated(BlufiTemplate blufiTemplate) {
                // The pop is requested before the transition, so a newly created template then
                // follows the same path as one picked from the list.
                getListener().onWillPopFragmentStack(TemplateSelectionFragment.this, false);
                transitionToLocationSelection(blufiTemplate);
            }
        });

        getListener().onTransitionToFragment(this, blufiTemplateFragment);
    }

    /**
     * Shared end point for list taps and newly created Blufi templates; the beacon and the bulk
     * list are each copied into the properties only when present.
     */
    private void transitionToLocationSelection(Template template) {
        ProvisioningProperties properties = new ProvisioningProperties();

        if (mBeacon != null) {
            properties.setBeacon(mBeacon);
        }
        if (mBulkIdentifiers != null && mBulkIdentifiers.size() > 0) {
            properties.setBulkIdentifiers(mBulkIdentifiers);
        }

        properties.setTemplate(template);

        GoogleMapsLocationSelectionFragment nextFragment =
                GoogleMapsLocationSelectionFragment.newInstance(properties);

        getListener().onTransitionToFragment(this, nextFragment);
    }

    /**
     * Adapter over Template objects that shows only each template's name; resource id 0 is passed
     * because getView inflates its own row layout.
     */
    class TemplateAdapter extends ArrayAdapter<Template> {

        public TemplateAdapter(Context context, ArrayList<Template> templates) {
            super(context, 0, templates);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Template template = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            TemplateAdapter.ViewHolder viewHolder; // view lookup cache stored in tag

            // Rows are recycled: a row is inflated and its name view cached in the tag only the
            // first time, and reused rows read that cache back instead of calling findViewById
            // again.
            if (convertView == null) {
                viewHolder = new TemplateAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.template_item, parent, false);

                viewHolder.name = convertView.findViewById(R.id.template_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TemplateAdapter.ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(template.getName());

            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }
}
