/*
 * Shows the current project's provisioned devices in an endlessly scrolling list that is fetched
 * page by page, with search done on the server. The device type from the arguments decides whether
 * pages come from getBlufis or getBeacons. Each request carries a Paging object, and its callback
 * applies results only while that object is still the active paging or searchPaging. Replacing
 * those objects on reload, on a new query or on closing search therefore discards older answers.
 * While searching, mDevices keeps the unsearched items so closing the search can restore them. The
 * inner ProvisionedDeviceAdapter is wrapped in an EndlessRecyclerViewAdapter whose onDataReady
 * flag tells it whether more pages remain.
 */
package com.bratavio.bluzone.Fragments.Devices;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.EmptyRecyclerView;
import com.bratavio.bluzone.Utils.RecyclerTouchListener;
import com.bratavio.bluzone.Utils.UITestingUtil;
import com.bratavio.sdk.cloud.BLEFirmware;
import com.bratavio.sdk.cloud.Blufi;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Location;
import com.bratavio.sdk.cloud.Paging;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.Tag;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Acts as the load-more listener of the endless adapter. onLoadMoreRequested fetches the next page
 * of whichever paging is active, and each fetch callback answers with onDataReady.
 */
public class ProvisionedDevicesFragment extends BaseFragment implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
    private static final String TAG = ProvisionedDevicesFragment.class.getSimpleName();

    /**
     * Argument key for the device type; its value must be one of the DEVICE_TYPE constants below.
     */
    private static final String DEVICE_TYPE = "DeviceType";
    /**
     * With DEVICE_TYPE_ALL, reloadDevices fetches nothing, so items only arrive through
     * setDevices.
     */
    public static final int DEVICE_TYPE_ALL = 0;
    public static final int DEVICE_TYPE_BLUFI = 1;
    public static final int DEVICE_TYPE_BEACON = 2;
    private ProvisionedDeviceAdapter mDeviceAdapter;
    private int mDeviceType;

    private EndlessRecyclerViewAdapter mEndlessViewAdapter;
    private EmptyRecyclerView mListView;
    private View mEmptyView;
    /**
     * Set once any fetch completes or setDevices runs; onCreateView then shows the empty-list
     * message right away when the view is recreated.
     */
    private boolean isLoaded = false;

    private static final String HEADER = "header";
    private boolean showHeader = false;

    /**
     * Compared by identity in the fetch callbacks, so assigning a new Paging here cancels any page
     * still in flight for the old one.
     */
    private Paging paging = Paging.defaultPaging();
    /**
     * Server-reported total for the unfiltered list, used to decide whether more pages exist.
     */
    private int totalCount = 0;

    private Paging searchPaging = Paging.defaultPaging();
    private int searchCount = 0;
    /**
     * Snapshot of the unfiltered items, taken when the first query starts and put back on close.
     */
    private ArrayList<Device> mDevices;
    private boolean isSearching = false;

    private static final String LOCATION = "location";
    private Location mLocation;

    /**
     * Relies on the other overload having set an arguments Bundle, so getArguments() is not null
     * here.
     */
    public static ProvisionedDevicesFragment newInstance(int deviceType, boolean showHeader) {
        ProvisionedDevicesFragment fragment = newInstance(deviceType);
        fragment.getArguments().putBoolean(HEADER, showHeader);
        return fragment;
    }

    public static ProvisionedDevicesFragment newInstance(int deviceType) {
        Bundle args = new Bundle();
        args.putInt(DEVICE_TYPE, deviceType);
        ProvisionedDevicesFragment fragment = new ProvisionedDevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceType = getArguments().getInt(DEVICE_TYPE);

            if (getArguments().containsKey(HEADER)) {
                showHeader = getArguments().getBoolean(HEADER);
            }
            if (getArguments().containsKey(LOCATION)) {
                mLocation = getArguments().getParcelable(LOCATION);
            }
        }
        // Built once per fragment instance and outliving its views, so items survive a return from
        // the details screen without refetching.
        mDeviceAdapter = new ProvisionedDeviceAdapter(new ArrayList<Device>(), R.layout.provisioned_device_item, getActivity().getApplicationContext());
        // Stable ids are the item positions, see getItemId.
        mDeviceAdapter.setHasStableIds(true);
    }

    @Override
    public void onStart() {
        // Fetches only when the list is empty, so coming back to this fragment keeps the pages
        // already loaded.
        if (mDeviceAdapter.getItemCount() == 0) {
            reloadDevices();
        }

        // More data is reported only if items are still missing from the active total. Example:
        // totalCount 45 with 20 items shown gives onDataReady(true). Right after a reload both are
        // 0, so false is reported until the first callback sets it again.
        if (mDeviceAdapter.getItemCount() >= totalCount && (!isSearching || mDeviceAdapter.getItemCount() >= searchCount)) {
            mEndlessViewAdapter.onDataReady(false);
        } else {
            mEndlessViewAdapter.onDataReady(true);
        }

        super.onStart();
    }

    private void reloadDevices() {
        mDeviceAdapter.clear();
        paging = Paging.defaultPaging();
        // Under UI tests two generated beacons are shown instead of calling the cloud.
        if (UITestingUtil.isRunningInTest()) {
            fakeDevices();
            return;
        }

        // DEVICE_TYPE_ALL has no case, so nothing is requested for it.
        switch (mDeviceType) {
            case DEVICE_TYPE_BLUFI:
                getAllBlufis(paging);
                break;
            case DEVICE_TYPE_BEACON:
                getAllBeacons(paging);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_provisioned_devices, container, false);

        mListView = view.findViewById(R.id.provisioned_device_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mListView.setLayoutManager(layoutManager);
        // The endless adapter wraps the device adapter and calls back onLoadMoreRequested when the
        // list scrolls to its end.
        mEndlessViewAdapter = new EndlessRecyclerViewAdapter(mDeviceAdapter, this);
        mListView.setAdapter(mEndlessViewAdapter);
        mListView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(), layoutManager.getOrientation());
        mListView.addItemDecoration(dividerItemDecoration);
        mListView.addOnItemTouchListener(new RecyclerTouchListener(getActivity().getApplicationContext(), mListView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The touch position is used directly as an index into the inner adapter's items.
                Device device = mDeviceAdapter.getItem(position);
                transitionToDeviceDetails(device);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        mEmptyView = view.findViewById(R.id.devices_empty);
        // The search menu is only offered once options menus are enabled here.
        setHasOptionsMenu(true);
        // The activity title is only replaced for a single device type.
        if (mDeviceType != DEVICE_TYPE_ALL) {
            getActivity().setTitle(deviceTypeString());
        }

        // After a completed load, the empty view is attached immediately so an empty list shows
        // its message instead of nothing.
        if (isLoaded) {
            ((TextView)mEmptyView).setText(emptyListString());
            mListView.setEmptyView(mEmptyView);
        }

        if (showHeader) {
            TextView header = view.findViewById(R.id.bottom_title);
            header.setVisibility(View.VISIBLE);
        }

        return view;
    }



    @Override
    public void onLoadMoreRequested() {
        Log.i(TAG, "Load more requested");
        // While the list is still empty (first page pending or failed), no new request is sent.
        // More data is reported as still to come.
        if (mDeviceAdapter.getItemCount() == 0) {
            mEndlessViewAdapter.onDataReady(true);
            return;
        }

        // Paging continues on whichever Paging is active: the search one while a query is open,
        // the plain one otherwise.
        Paging p = paging;
        if (isSearching) {
            p = searchPaging;
        }

        // Example: a search with searchCount 12 and 12 items loaded reports no more data instead
        // of requesting a thirteenth item. Any type other than BLUFI pages through beacons.
        if (mDeviceAdapter.getItemCount() < (isSearching ? searchCount : totalCount)) {
            if (mDeviceType == DEVICE_TYPE_BLUFI) {
                getAllBlufis(p);
            } else {
                getAllBeacons(p);
            }
        } else {
            mEndlessViewAdapter.onDataReady(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        // Each missing piece (search service, activity, action view) ends setup early, leaving the
        // menu item without a configured search view.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView == null) {
            return;
        }
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getSafeString(R.string.search_device_hint));

        // Closing a search resets its paging and restores the snapshot only when the shown items
        // differ from it. Returning false lets SearchView carry on with its default close
        // handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchPaging = Paging.defaultPaging();
                isSearching = false;
                // List equality compares elements in order, so an unchanged list is not redrawn.
                if (!mDeviceAdapter.getItems().equals(mDevices)) {
                    mDeviceAdapter.clear();
                    mDeviceAdapter.addAll(mDevices);
                    mDeviceAdapter.notifyDataSetChanged();
                    mEndlessViewAdapter.onDataReady(true);
                }
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchText) {
                if (!isSearching) {
                    // Only the first query of a search session takes the snapshot; later
                    // keystrokes must not overwrite it with search results.
                    mDevices = new ArrayList<>(mDeviceAdapter.getItems());
                    isSearching = true;
                }
                searchForText(searchText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!isSearching) {
                    mDevices = new ArrayList<>(mDeviceAdapter.getItems());
                    isSearching = true;
                }
                searchForText(newText);
                return false;
            }
        });
    }

    private void searchForText(String searchText) {
        // Each new query restarts at page zero with a Paging of its own and empties the list, so
        // results of different queries are never mixed.
        searchPaging = Paging.defaultPaging();
        mDeviceAdapter.clear();
        mDeviceAdapter.notifyDataSetChanged();
        if (mDeviceType == DEVICE_TYPE_BLUFI) {
            searchPaging.setFilter(Paging.ServerFilters.defaultBlufiFiltersForValue(searchText));
            getAllBlufis(searchPaging);
        } else {
            searchPaging.setFilter(Paging.ServerFilters.defaultBeaconFiltersForValue(searchText));
            getAllBeacons(searchPaging);
        }
    }

    /**
     * Builds the "nothing provisioned" message from the type name; an unknown type passes null
     * into the format.
     */
    private String emptyListString() {
        return getSafeString(R.string.no_devices_provisioned_format, deviceTypeString());
    }

    private String deviceTypeString() {
        switch (mDeviceType) {
            case DEVICE_TYPE_ALL:
                return getSafeString(R.string.devices);
            case DEVICE_TYPE_BLUFI:
                return getSafeString(R.string.blufis);
            case DEVICE_TYPE_BEACON:
                return getSafeString(R.string.beacons);
            default:
                return null;
        }
    }

    /**
     * Fills the list from outside without any server request and leaves the paging counts
     * unchanged. A null list just empties it.
     */
    public void setDevices(List<Device> devices) {
        if (mDeviceAdapter == null) {
            return;
        }
        mDeviceAdapter.clear();
        if (devices != null) {
            mDeviceAdapter.addAll(devices);
        }
        mDeviceAdapter.notifyDataSetChanged();
        isLoaded = true;
    }

    /**
     * The keyboard is hidden first because a search field may still hold focus when a result is
     * tapped.
     */
    private void transitionToDeviceDetails(Device device) {
        final InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        ProvisionedDeviceFragment fragment = ProvisionedDeviceFragment.newInstance(device);
        // After a delete on the details screen, the list is refetched from page zero;
        // reloadDevices swaps in a new paging, so older page answers are dropped.
        fragment.mOnDeviceDeletedListener = new ProvisionedDeviceFragment.OnDeviceDeletedListener() {
            @Override
            public void onDeviceDeleted() {
                getListener().onShowSnackBar(ProvisionedDevicesFragment.this, true, getSafeString(R.string.success_delete));
                reloadDevices();
            }
        };
        getListener().onTransitionToFragment(this, fragment);
    }

    /**
     * Asks the current project for one page of beacons using p's page and filter. The callback
     * appends the page, records the total for whichever paging p is, and advances p for the next
     * request.
     */
    private void getAllBeacons(final Paging p) {
        User.getCurrentUser().getCurrentProject().getBeacons(p, new Project.DeviceListCallback() {
            @Override
            public void onComplete(List<? extends Device> beacons, int total, com.bratavio.sdk.cloud.Error error) {
                // Set before the staleness check, so even a discarded or failed answer counts as
                // loaded for the empty view.
                isLoaded = true;
                // The answer to a query replaced since, or to a closed search, is dropped.
                if (p != paging && p != searchPaging) return;
                if (error == null) {
                    // The first page replaces what the list holds; p is advanced below.
                    if (p.getPage().getPage() == Paging.Page.pageZero().getPage()) {
                        mDeviceAdapter.clear();
                    }
                    mDeviceAdapter.addAll(beacons);
                    mDeviceAdapter.notifyDataSetChanged();
                    // The total goes to the counter of the paging that made the request, keeping
                    // search and unfiltered totals apart.
                    if (p == paging) totalCount = total; else searchCount = total;
                    // Example: total 45 with 40 items shown after two pages reports more data. The
                    // third page brings 45, which reports no more.
                    if (mDeviceAdapter.getItemCount() >= total) {
                        mEndlessViewAdapter.onDataReady(false);
                    } else {
                        mEndlessViewAdapter.onDataReady(true);
                    }
                    // Advancing after the items are added means the next onLoadMoreRequested asks
                    // for the following page with the same filter.
                    p.setPage(p.getPage().increment());
                }

                ((TextView)mEmptyView).setText(emptyListString());
                mListView.setEmptyView(mEmptyView);
            }
        });

    }

    /**
     * Same flow as getAllBeacons for Blufi devices, except p is advanced before the endless
     * adapter is told whether more data remains.
     */
    private void getAllBlufis(final Paging p) {
        User.getCurrentUser().getCurrentProject().getBlufis(p, new Project.DeviceListCallback() {
            @Override
            public void onComplete(List<? extends Device> blufis, int total, com.bratavio.sdk.cloud.Error error) {
                isLoaded = true;
                // The answer to a query replaced since, or to a closed search, is dropped.
                if (p != paging && p != searchPaging) return;
                if (error == null) {
                    // The first page replaces what the list holds; p is advanced below.
                    if (p.getPage().getPage() == Paging.Page.pageZero().getPage()) {
                        mDeviceAdapter.clear();
                    }
                    mDeviceAdapter.addAll(blufis);
                    mDeviceAdapter.notifyDataSetChanged();
                    if (p == paging) totalCount = total; else searchCount = total;
                    p.setPage(p.getPage().increment());
                    if (mDeviceAdapter.getItemCount() >= total) {
                        mEndlessViewAdapter.onDataReady(false);
                    } else {
                        mEndlessViewAdapter.onDataReady(true);
                    }
                }

                ((TextView)mEmptyView).setText(emptyListString());
                mListView.setEmptyView(mEmptyView);
            }
        });
    }

    /**
     * Two beacons with random 64-bit ids whose device ids are those numbers as decimal strings.
     * Both share one tag list and one firmware object.
     */
    private void fakeDevices() {
        BLEFirmware firmware = new BLEFirmware();
        firmware.setVersion(404);
        ArrayList<Tag> tags = new ArrayList<>();
        Tag tag = new Tag();
        tag.setDisplayName("Main Entrance");
        tags.add(tag);

        Beacon beacon = new Beacon();
        beacon.setName("Coffee House");
        beacon.setId(new BigInteger(64, new Random()).longValue());
        beacon.setDeviceId(beacon.getId().toString());
        beacon.setStatus("active");
        beacon.setTags(tags);
        beacon.setBleFirmware(firmware);

        Beacon beacon1 = new Beacon();
        beacon1.setName("The Great Bakery");
        beacon1.setId(new BigInteger(64, new Random()).longValue());
        beacon1.setDeviceId(beacon1.getId().toString());
        beacon1.setStatus("active");
        beacon1.setTags(tags);
        beacon1.setBleFirmware(firmware);

        List<Beacon> beaconList = new ArrayList<>();
        beaconList.add(beacon);
        beaconList.add(beacon1);
        mDeviceAdapter.addAll(beaconList);
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the devices shown in the list and binds each to a row with image, name, and either a
     * type label or a status icon.
     */
    class ProvisionedDeviceAdapter extends RecyclerView.Adapter<ProvisionedDeviceAdapter.ViewHolder> {

        private Context mContext;
        private int mItemLayout;
        private ArrayList<Device> mItems;
        private Filter mFilter;

        /**
         * The list passed in is used as the adapter's backing list; add, addAll and clear change
         * it in place.
         */
        public ProvisionedDeviceAdapter(ArrayList<Device> items, int itemLayout, Context context) {
            mItems = items;
            mContext = context;
            mItemLayout = itemLayout;
        }

        public Device getItem(int pos) {
            return mItems.get(pos);
        }


        public void add(Device device) {
            mItems.add(device);
            notifyItemInserted(mItems.size());
        }

        public void addAll(Collection<? extends Device> devices) {
            mItems.addAll(devices);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns the live backing list, which is why the search code copies it before keeping it.
         */
        public ArrayList<Device> getItems() {
            return mItems;
        }

        @Override
        public int getItemCount() {
            // A null backing list is treated as empty.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Device item = mItems.get(position);

            int placeHolderId;
            // Any device that is not a Blufi is drawn as a beacon, both in icon, border colour and
            // label.
            if (item instanceof Blufi) {
                placeHolderId = R.drawable.blufi;
                holder.imageView.setImageResource(placeHolderId);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blufiBlue, null));
                holder.deviceType.setText(R.string.blufi);
            } else {
                placeHolderId = R.drawable.beacon;
                holder.imageView.setImageResource(placeHolderId);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.beaconOrange, null));
                holder.deviceType.setText(R.string.beacon);
            }

            // Status is matched case-insensitively and overrides the type border colour. Every
            // branch sets both views' visibility, because rows are recycled and may still carry a
            // previous device's state. Unlisted statuses show the type label.
            if (item.getStatus().equalsIgnoreCase("offline")) {
                holder.deviceType.setVisibility(View.GONE);
                holder.deviceStatus.setVisibility(View.VISIBLE);
                holder.deviceStatus.setImageResource(R.drawable.offline);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.danger, null));
            } else if (item.getStatus().equalsIgnoreCase("registered") ||
                    item.getStatus().equalsIgnoreCase("provisioning") ||
                    item.getStatus().equalsIgnoreCase("pending_update")) {
                holder.deviceType.setVisibility(View.GONE);
                holder.deviceStatus.setVisibility(View.VISIBLE);
                holder.deviceStatus.setImageResource(R.drawable.pending);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.warning, null));
            } else if (item.getStatus().equalsIgnoreCase("updating")) {
                holder.deviceType.setVisibility(View.GONE);
                holder.deviceStatus.setVisibility(View.VISIBLE);
                holder.deviceStatus.setImageResource(R.drawable.updating);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.lightGrey, null));
            } else if (item.getStatus().equalsIgnoreCase("update_failed")) {
                holder.deviceType.setVisibility(View.GONE);
                holder.deviceStatus.setVisibility(View.VISIBLE);
                holder.deviceStatus.setImageResource(R.drawable.failed);
                holder.imageView.setBorderColor(ResourcesCompat.getColor(mContext.getResources(), R.color.danger, null));
            } else {
                holder.deviceType.setVisibility(View.VISIBLE);
                holder.deviceStatus.setVisibility(View.GONE);
            }

            // The selfie is loaded only while the fragment is attached. The type placeholder is
            // shown until it arrives or if it fails.
            if (getActivity() != null) {
                Picasso.with(mContext).load(item.getSelfieUrl()).placeholder(placeHolderId).fit().centerCrop().noFade().into(holder.imageView);
            }

            holder.deviceName.setText(item.getName());
        }

        /**
         * Created lazily once and reused, so it filters a copy of the items as they stood on the
         * first call.
         */
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new DeviceFilter(mItems);
            }
            return mFilter;
        }

        @Override
        public long getItemId(int position) {
            // Since ids equal positions, an item keeps its id only as long as its position does.
            return position;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CircleImageView imageView;
            TextView deviceName;
            TextView deviceType;
            ImageView deviceStatus;

            public ViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.provisioned_device_image);
                deviceName = itemView.findViewById(R.id.beacon_name);
                deviceType = itemView.findViewById(R.id.device_type);
                deviceStatus = itemView.findViewById(R.id.device_status);
            }
        }

        /**
         * Filters locally by name, device id, or the device id read as a decimal number and
         * written in hex.
         */
        class DeviceFilter extends Filter {
            private ArrayList<Device> mSourceObjects;

            /**
             * Copies the given list so later changes to the adapter's items do not alter the
             * filter's source.
             */
            public DeviceFilter(List<Device> objects) {
                super();
                synchronized (this) {
                    mSourceObjects = new ArrayList<>();
                    mSourceObjects.addAll(objects);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence chars) {
                // The query is lower-cased; the hex form from toString(16) is lower case too, so
                // matching ignores case.
                String filterSeq = chars.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if (filterSeq != null && filterSeq.length() > 0) {
                    ArrayList<Device> filter = new ArrayList<>();

                    for (Device device : mSourceObjects) {
                        // the filtering itself:
                        if (device.getName().toLowerCase().contains(filterSeq)) {
                            filter.add(device);
                            continue;
                        }

                        if (device.getDeviceId().toLowerCase().contains(filterSeq)) {
                            filter.add(device);
                            continue;
                        }

                        // Example: device id "255" becomes hex "ff", so the query "ff" matches it
                        // even though neither name nor id contains it.
                        BigInteger id = new BigInteger(device.getDeviceId());
                        String idInHex = id.toString(16);
                        if (idInHex.contains(filterSeq)) {
                            filter.add(device);
                            continue;
                        }
                    }
                    result.count = filter.size();
                    result.values = filter;
                } else {
                    // add all objects
                    synchronized (this) {
                        result.values = mSourceObjects;
                        result.count = mSourceObjects.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // NOTE: this function is *always* called from the UI thread.
                if (results.values != null) {
                    // Replaces the adapter's items with the filtered ones one by one, then redraws
                    // the list.
                    ArrayList<Device> filtered = (ArrayList<Device>) results.values;
                    notifyDataSetChanged();
                    clear();
                    for (int i = 0, l = filtered.size(); i < l; i++)
                        add(filtered.get(i));
                    notifyDataSetChanged();
                }
            }
        }
    }
}
