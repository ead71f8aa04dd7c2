/*
 * Adapts a list of SBeacon objects to list rows. Each row shows an icon by beacon type, a name,
 * the identifier in decimal and hexadecimal, and a signal bar. The adapter keeps a reference to
 * the same list it hands to ArrayAdapter, so contains and getPosition search the list being drawn.
 * In getView, the RSSI and advertised transmission power are combined into a dBm value, which
 * percentage maps to a fraction; that fraction sets both the fill level and the color of the
 * clipped signal drawable.
 */
package com.bratavio.bluzone;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bratavio.bluzone.Utils.UITestingUtil;
import com.bratavio.sdk.beacons.Blufi;
import com.bratavio.sdk.beacons.SBeacon;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

public class BeaconAdapter extends ArrayAdapter<SBeacon> {
    /**
     * Same list instance given to the superclass; lookups rely on SBeacon equality through
     * contains and indexOf.
     */
    private ArrayList<SBeacon> mBeacons;

    /**
     * Caches a row's child views in the row tag so recycled rows skip findViewById; beacon records
     * the beacon the row last showed.
     */
    class ViewHolder {
        TextView name;
        TextView sid;
        TextView hexId;
        ClipDrawable rssiClip;
        CircleImageView deviceImage;
        SBeacon beacon;
    }

    public BeaconAdapter(Context context, ArrayList<SBeacon> beacons) {
        super(context, 0, beacons);
        this.mBeacons = beacons;
    }

    public boolean contains(SBeacon b) {
        return mBeacons.contains(b);
    }

    /**
     * Returns -1 when the beacon is not in the list, as List.indexOf does.
     */
    public int getPosition(SBeacon beacon) {
        return mBeacons.indexOf(beacon);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SBeacon beacon = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A reused row must already carry a ViewHolder tag, and only this branch sets one.
        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.beacon_selection_item, parent, false);

            // Cache views in the viewholder class
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.bs_item_name);
            viewHolder.sid = convertView.findViewById(R.id.bs_item_id);
            viewHolder.deviceImage = convertView.findViewById(R.id.rssi_circle_image);
            ImageView rssiClip = convertView.findViewById(R.id.rssi_clip);
            // The cast requires the rssi_clip image to be a ClipDrawable; its level later decides
            // how much of the bar shows.
            viewHolder.rssiClip = (ClipDrawable)rssiClip.getDrawable();
            viewHolder.hexId = convertView.findViewById(R.id.bs_item_id_hex);

            // Save in tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Populate the data into the template view using the data object
        if (beacon instanceof Blufi) {
            viewHolder.deviceImage.setImageResource(R.drawable.blufi);
            viewHolder.deviceImage.setBorderColor(ResourcesCompat.getColor(getContext().getResources(), R.color.blufiBlue, null));
        } else {
            viewHolder.deviceImage.setImageResource(R.drawable.beacon);
            viewHolder.deviceImage.setBorderColor(ResourcesCompat.getColor(getContext().getResources(), R.color.beaconOrange, null));
        }

        viewHolder.beacon = beacon;
        // Example: RSSI -70 with power -59 gives -70 - (-59) = -11 dBm, which maps to 0.89.
        int calculatedDbm = beacon.getRSSI() - beacon.getTransmissionPower();
        if (beacon.getTransmissionPower() > 0) { //Fix beacons advertise positive power...
            // Example: RSSI -70 with power 4 gives -66 dBm, where subtracting would have given
            // -74.
            calculatedDbm = beacon.getRSSI() + beacon.getTransmissionPower();
        }
        float reliability = percentage(calculatedDbm);

        // ClipDrawable levels run from 0 to 10000, so 0.34 becomes 3400 and shows about a third of
        // the bar.
        int value = (int) (10000.0f * reliability);
        viewHolder.rssiClip.setLevel(value);

        int color = colorForPercentage(reliability);
        viewHolder.rssiClip.setColorFilter(ResourcesCompat.getColor(getContext().getResources(), color, null), PorterDuff.Mode.SRC_IN);
        // Unnamed beacons get the prefix string plus their list position, so the label can change
        // when the list order changes.
        String name = beacon.getName() != null ? beacon.getName() : getContext().getString(R.string.beacon_name_prefix) + position;

        BigInteger sid = beacon.getIdentifier();
        // Under tests, the identifier is replaced by a random value in [0, 2^64 - 1], which
        // differs on every bind.
        if (UITestingUtil.isRunningInTest()) {
            sid = new BigInteger(64, new Random());
        }

        String decId = sid.toString();
        // Upper-case hex with a 0x prefix; for example, 255 becomes 0xFF.
        String hexId = "0x" + sid.toString(16).toUpperCase();

        viewHolder.name.setText(name);
        viewHolder.sid.setText(decId); //TODO format of sid
        viewHolder.hexId.setText(hexId);

        // Return the completed view to render on screen
        return convertView;
    }

    private int colorForPercentage(float percentage) {
        // Bands are checked from the top, and each lower bound is inclusive: 0.65 is success,
        // while 0.34 misses 0.35 and lands on watermelon.
        if ( percentage >= 0.65) {
            return R.color.success;
        } else if (percentage >= 0.5) {
            return R.color.yellowGreen;
        } else if (percentage >= 0.35) {
            return R.color.banana;
        } else if (percentage >= 0.25) {
            return R.color.watermelon;
        } else {
            return R.color.danger;
        }
    }

    // Maps a dBm value in (-100, 0] to a fraction in [0, 1]
    private float percentage(int dbm) {
        float percentage = 0.0f;
        // Anything outside (-100, 0], including -100 itself and positive values, stays 0. Example:
        // -66 gives (-100 + 66) / -100 = 0.34, and 0 gives 1.0.
        if (dbm <= 0 && dbm > -100) {
            percentage = (-100.0f - dbm) / -100.0f;
        }
        return percentage;
    }
}
