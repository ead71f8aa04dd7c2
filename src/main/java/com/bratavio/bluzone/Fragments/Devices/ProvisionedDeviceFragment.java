/*
 * Shows one cloud device's details and lets the user rename it, edit its tags, move it on a map,
 * replace its selfie image, delete it and, for data-logging beacons, start remote condition
 * monitoring. The device arrives through the fragment arguments; onStart picks the beacon or Blufi
 * panel, fills the views, loads the tags and then refreshes the device from the cloud and fills
 * them again. Before a rename or tag edit the device is copied into mPreviousDevice, and save()
 * puts that copy back if the cloud save fails. For beacons a Handler polls signal strength from
 * onStart until onPause, and a data-log configuration starts a Bluetooth scan that enables the
 * monitoring button only while the matching beacon is in range.
 */
package com.bratavio.bluzone.Fragments.Devices;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.InputType;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.bratavio.bluzone.BaseActivity;
import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.MainActivity;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.BeaconManagerSingleton;
import com.bratavio.bluzone.Utils.BitmapUtil;
import com.bratavio.bluzone.Utils.Logger;
import com.bratavio.bluzone.Utils.TagHelper;
import com.bratavio.bluzone.Utils.UITestingUtil;
import com.bratavio.sdk.beacons.ConfigurableBeacon;
import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.Blufi;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Error;
import com.bratavio.sdk.cloud.RemoteConditionMonitor;
import com.bratavio.sdk.cloud.Tag;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.RemoteConditionMonitoringCallback;
import com.bratavio.sdk.cloud.domain.Beacon;
import com.bratavio.sdk.cloud.domain.BeaconConfiguration;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.stfalcon.contentmanager.ContentManager;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

/**
 * Its click handling covers the camera, map, monitoring and delete buttons; it also receives moved
 * locations back from the map fragment and picked or captured images from the content manager.
 */
public class ProvisionedDeviceFragment extends BaseFragment implements View.OnClickListener, GoogleMapLocationFragment.DeviceLocationChangedListener, ContentManager.PickContentListener {

  private static final String TAG = ProvisionedDeviceFragment.class.getSimpleName();
  private static final int CAMERA_PERMISSION = 102;
  private static final int CAMERA_REQUEST = 101;
  /**
   * Bundle key under which newInstance stores the device and onCreate reads it back.
   */
  private static final String DEVICE = "device";
  /**
   * The device on screen; a failed save replaces it with mPreviousDevice, so callbacks read this
   * field each time rather than keeping their own reference.
   */
  private Device mDevice;
  private EditText mDeviceName;
  private TextView mIdentifier;
  private TextView mStatus;
  private Button mCameraButton;
  private Button mMapButton;
  private Button mRCMButton;
  private Button mDeleteButton;

  private String mSelfiePath;
  private LinearLayout mBlufiLayout;

  private TagsEditText mTagsEditText;
  private TextView mFirmware;
  private TextView mSSID;
  private TextView mSecurity;
  private TextView mIpAddress;
  private Bitmap mSelfie;
  private ImageView mSelfieImageView;
  private LinearLayout mBeaconLayout;
  private TextView mBeaconSignal;
  private TextView mEddystoneURL;
  private TextView mEddystoneNamespace;
  private TextView mEddystoneInstance;
  private LinearLayout mIBeaconLayout;
  private LinearLayout mEddystoneUIDLayout;
  private LinearLayout mEddystoneURLLayout;
  private TextView mIBeaconUuid;
  private TextView mIBeaconMajor;
  private TextView mIBeaconMinor;
  /**
   * Monitor for the current run, set by startRCM and read by both progress-dialog cancel
   * listeners.
   */
  private RemoteConditionMonitor rcm;
  /**
   * Scanned beacon whose identifier matches the device ID; null while it is out of range, and
   * startRCM refuses to run while it is null.
   */
  private SBeacon mSBeacon;
  /**
   * Starts null, is set by the password prompt and cleared by its Cancel button; every new monitor
   * gets the current value.
   */
  private String mBeaconPassword;
  /**
   * At most one dialog at a time; dismissDialog nulls it, and showProgressDialog ignores progress
   * while it is null.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Copy of the device taken just before an edit; save() restores it when the cloud save reports
   * an error.
   */
  private Device mPreviousDevice;
  /**
   * Notified after a successful delete, when set.
   */
  protected OnDeviceDeletedListener mOnDeviceDeletedListener;
  private LinearLayout mRCMLayout;
  private ProgressBar mProgressBar;
  /**
   * Created in onCreate, so it posts to the thread that runs the fragment lifecycle.
   */
  private Handler mRSSIHandler;
  /**
   * Polls the beacon's signal strength and reposts itself every 5000 ms; a reply with an error, or
   * one that comes after onStop, is not reposted, so it ends the polling until onStart runs again.
   * onPause removes any pending post.
   */
  private Runnable mRSSIRunnable = new Runnable() {
    @Override
    public void run() {
      // Only beacons report a signal; for any other device the run does nothing and nothing is
      // reposted.
      if (mDevice instanceof Beacon) {
        ((Beacon) mDevice).getBlufiSignalStrength(new Beacon.SignalCallback() {
          @Override
          public void onComplete(final int signal, Error error) {
            if(error == null){
              mBeaconSignal.setText(getSafeString(R.string.blufi_signal_format, signal));
              // Checking the lifecycle here stops a reply that lands after onPause and onStop from
              // restarting the polling.
              if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                mRSSIHandler.postDelayed(mRSSIRunnable, 5000);
            }
          }
        });
      }
    }
  };


  /**
   * The device is parcelled into the arguments so it is still there when the system re-creates the
   * fragment.
   */
  public static ProvisionedDeviceFragment newInstance(Device device) {

    Bundle args = new Bundle();
    args.putParcelable(DEVICE, device);
    ProvisionedDeviceFragment fragment = new ProvisionedDeviceFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mDevice = getArguments().getParcelable(DEVICE);
    }
    mRSSIHandler = new Handler();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_provisioned_device, container, false);

    // The image view belongs to MainActivity, not to this layout, which is why onResume and onStop
    // show and hide it.
    mSelfieImageView = ((MainActivity) getActivity()).getParallaxImageView();

    mCameraButton = v.findViewById(R.id.camera_button);
    mDeviceName = v.findViewById(R.id.device_name);
    mIdentifier = v.findViewById(R.id.device_identifier);
    mStatus = v.findViewById(R.id.device_status);
    mFirmware = v.findViewById(R.id.device_firmware);

    mSSID = v.findViewById(R.id.blufi_ssid);
    mSecurity = v.findViewById(R.id.blufi_security);
    mBeaconSignal = v.findViewById(R.id.beacon_signal);
    mIpAddress = v.findViewById(R.id.blufi_ip);

    mEddystoneNamespace = v.findViewById(R.id.eddystone_uid_namespace);
    mEddystoneInstance = v.findViewById(R.id.eddystone_uid_identifier);
    mEddystoneURL = v.findViewById(R.id.eddystone_url);

    mMapButton = v.findViewById(R.id.map_button);
    mRCMButton = v.findViewById(R.id.rcm_button);

    mTagsEditText = v.findViewById(R.id.device_tags);

    mIBeaconUuid = v.findViewById(R.id.iBeacon_uuid);
    mIBeaconMajor = v.findViewById(R.id.iBeacon_major);
    mIBeaconMinor = v.findViewById(R.id.iBeacon_minor);

    mBlufiLayout = v.findViewById(R.id.blufi_layout);
    mBeaconLayout = v.findViewById(R.id.beacon_layout);
    mIBeaconLayout = v.findViewById(R.id.ibeacon_layout);
    mEddystoneUIDLayout = v.findViewById(R.id.eddystone_uid_layout);
    mEddystoneURLLayout = v.findViewById(R.id.eddystone_URL_layout);
    mRCMLayout = v.findViewById(R.id.rcm_layout);
    mProgressBar = v.findViewById(R.id.progress);

    mDeleteButton = v.findViewById(R.id.delete_device_button);

    mCameraButton.setOnClickListener(this);
    mMapButton.setOnClickListener(this);
    mRCMButton.setOnClickListener(this);
    mDeleteButton.setOnClickListener(this);

    mSelfieImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // Done saves the new name; the copy is taken before setName so a failed save can bring the old
    // name back.
    mDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
          mPreviousDevice = cloneDevice();
          mDevice.setName(mDeviceName.getText().toString());
          save();
        }
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs.
        return false;
      }
    });

    // Stays disabled until scanForRCMBeacon sees the matching beacon.
    mRCMButton.setEnabled(false);
    getActivity().setTitle("");
    return v;

  }

  @Override
  public void onStart() {

    // Placeholder icon for the selfie; switched to the Blufi icon for Blufi devices.
    int defaultImageResource = R.drawable.ic_beacon;

    if (mDevice instanceof Blufi) {
      mSelfieImageView.setImageResource(R.drawable.ic_blufi);
      mBlufiLayout.setVisibility(View.VISIBLE);
      mBeaconLayout.setVisibility(View.GONE);
      defaultImageResource = R.drawable.ic_blufi;
    } else {
      mSelfieImageView.setImageResource(R.drawable.ic_beacon);
      mBeaconLayout.setVisibility(View.VISIBLE);
      mBlufiLayout.setVisibility(View.GONE);
      // The first call reads the signal at once; later reads repeat every 5000 ms. UI tests skip
      // the polling.
      if (!UITestingUtil.isRunningInTest())
        mRSSIRunnable.run();
    }

    Picasso.with(getActivity()).load(mDevice.getSelfieUrl())
        .placeholder(defaultImageResource).into(mSelfieImageView);

    // Only a real selfie is cropped to fill; the plain icon keeps the FIT_CENTER scaling set in
    // onCreateView.
    if (mDevice.getSelfieUrl() != null) {
      mSelfieImageView.setAdjustViewBounds(true);
      mSelfieImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    // Views are filled from the local copy first, then filled again when the refresh finishes,
    // whether or not it reported an error.
    configureViews();

    configureTags();

    mDevice.refresh(new Device.DeviceCompletion() {
      @Override
      public void onComplete(Device device, Error error) {
        configureViews();
      }
    });

    super.onStart();
  }

  /**
   * Deep-copies the device by a Parcel round trip; writeValue records the concrete class, so a
   * Beacon or Blufi comes back as the same type, and later setName or setTags calls on mDevice
   * leave the copy unchanged. The parcel is recycled once the copy has been read.
   */
  private Device cloneDevice() {
    Parcel parcel = Parcel.obtain();
    parcel.writeValue(mDevice);
    parcel.setDataPosition(0);
    Device copy = (Device) parcel.readValue(Device.class.getClassLoader());
    parcel.recycle();
    return copy;
  }

  /**
   * Loads the device's tag values into the tag editor and installs a listener that turns edited
   * values into Tag objects through TagHelper before saving.
   */
  private void configureTags() {

    final List<Tag> tags = mDevice.getTags();
    String[] tagValues = new String[tags.size()];

    for (int i = 0; i < tagValues.length; i++) {
      tagValues[i] = tags.get(i).getValue();
    }

    // With no tags the editor is left as it is rather than given an empty array.
    if (tagValues.length > 0)
      mTagsEditText.setTags(tagValues);

    mTagsEditText.setTagsListener(new TagsEditText.TagsEditListener() {
      @Override
      public void onTagsChanged(Collection<String> collection) {
        TagHelper.ConfigureTags(collection, new TagHelper.TagHelperCompletion() {
          @Override
          public void onComplete(List<Tag> tagList) {
            // Each edit (this one and a rename) sets mPreviousDevice; save() restores it on
            // failure.
            mPreviousDevice = cloneDevice();
            // Compared against the device's current tags, so saving is skipped only when nothing
            // changed.
            if (!tagList.equals(mDevice.getTags())) {
              mDevice.setTags(tagList);
              save();
            }
          }
        });
      }

      @Override
      public void onEditingFinished() {

      }
    });
  }

  /**
   * The shared image view is visible only while this fragment is resumed; onStop hides it again.
   */
  @Override
  public void onResume() {
    mSelfieImageView.setVisibility(View.VISIBLE);
    super.onResume();
  }

  @Override
  public void onStop() {
    mSelfieImageView.setVisibility(View.GONE);
    super.onStop();
  }

  /**
   * Stops the signal polling and the Bluetooth scan that scanForRCMBeacon may have started;
   * onStart begins polling again and, for data-log beacons, scanning again through configureViews.
   */
  @Override
  public void onPause() {
    super.onPause();
    stopRSSITimer();
    BeaconManagerSingleton.getInstance(getActivity().getApplicationContext()).stopScanning();
  }

  /**
   * Saves mDevice to the cloud. On error, if a copy exists, the copy becomes mDevice and the name
   * and tags are redrawn from it; the result message is shown in both cases.
   */
  private void save() {
    mDevice.save(new Device.DeviceCompletion() {
      @Override
      public void onComplete(Device device, Error error) {
        if (error != null) {
          if (mPreviousDevice != null) {

            mDevice = mPreviousDevice;
            configureViews();
            configureTags();
          }
        }
        showErrorOrSuccess(getSafeString(R.string.device_saved), error);
      }
    });
  }

  /**
   * Shows nothing when the fragment is detached or under UI tests; otherwise the given success
   * text, or the error's own message.
   */
  private void showErrorOrSuccess(String success, Error error) {

    if (getActivity() != null) {
      if (UITestingUtil.isRunningInTest()) return;

      if (error == null) {
        getListener().onShowSnackBar(this, true, success);
      } else {
        getListener().onShowSnackBar(this, false, error.getMessage());
      }
    }
  }

  private void stopRSSITimer() {
    mRSSIHandler.removeCallbacks(mRSSIRunnable);
  }

  /**
   * Writes the device's fields into the views. It runs more than once per onStart, and layouts are
   * only ever made visible here, never hidden again.
   */
  private void configureViews() {
    mDeviceName.setText(mDevice.getName());
    mIdentifier.setText(mDevice.getDeviceId());
    mStatus.setText(mDevice.getStatus());

    if (mDevice.getBleFirmware() != null) {
      // Appending an empty string turns the firmware version into text for setText.
      String version = mDevice.getBleFirmware().getVersion() + "";
      mFirmware.setText(version);
    }

    if (mDevice instanceof Blufi && ((Blufi) mDevice).getWifiSsid() != null) {
      mSSID.setText(((Blufi) mDevice).getWifiSsid());
      mSecurity.setText(((Blufi) mDevice).getWifiTemplateSecurityType());
      mIpAddress.setText(((Blufi) mDevice).getIpAddress());
    }

    if (mDevice instanceof Beacon) {
      // The device ID is parsed as a base-10 integer and shown again in upper-case hex below it;
      // for example "255" becomes "255\nFF".
      String identifier = mDevice.getDeviceId() + "\n" + new BigInteger(mDevice.getDeviceId()).toString(16).toUpperCase();
      mIdentifier.setText(identifier);

      BeaconConfiguration configuration = ((Beacon) mDevice).getConfiguration();
      if (configuration != null) {
        if (configuration.isIBeacon() && configuration.getiBeaconUuid() != null) {
          mIBeaconLayout.setVisibility(View.VISIBLE);
          mIBeaconUuid.setText(configuration.getiBeaconUuid().toUpperCase());
          // Masking with 0xFFFF shows major and minor as unsigned 16-bit values, so a stored -1
          // displays as 65535.
          mIBeaconMajor.setText((configuration.getiBeaconMajor() & 0x0000FFFF)+"");
          mIBeaconMinor.setText((configuration.getiBeaconMinor() & 0x0000FFFF)+"");
        }
        if (configuration.isEddystoneUid()) {
          mEddystoneUIDLayout.setVisibility(View.VISIBLE);
          mEddystoneNamespace.setText(configuration.getEddystoneUidNamespace());
          mEddystoneInstance.setText(configuration.getEddystoneUidInstance());
        }
        if (configuration.isEddystoneUrl()) {
          mEddystoneURLLayout.setVisibility(View.VISIBLE);
          mEddystoneURL.setText(configuration.getEddystoneUrlUrl());
        }
        // Each configureViews call on a data-log beacon runs scanForRCMBeacon again, which
        // installs a fresh listener on the shared beacon manager.
        if (configuration.isDatalog()) {
          mRCMLayout.setVisibility(View.VISIBLE);
          scanForRCMBeacon();
        }
      }
    }
  }

  /**
   * The view is compared by identity with each of the four buttons; any other view is ignored.
   */
  @Override
  public void onClick(View view) {
    if (view == mCameraButton) {
      presentContentDialog();
    }
    if (view == mMapButton) {

      // The map is given a one-element list holding just this device.
      ArrayList<Device> devices = new ArrayList<Device>();
      devices.add(mDevice);
      showGoogleMap(devices);
    }
    if (view == mRCMButton) {
      startRCM();
    }
    if (view == mDeleteButton) {
      promptDelete();
    }

  }

  /**
   * Opens the map fragment for the device's location ID with this fragment as listener, so a moved
   * marker comes back through onDeviceLocationChange; asset-trackable beacons also get real-time
   * location turned on.
   */
  private void showGoogleMap(ArrayList<Device> devices) {
    GoogleMapLocationFragment googleMapLocationFragment
        = GoogleMapLocationFragment.newInstance(mDevice.getLocationId(), devices, true);

    googleMapLocationFragment.setDeviceLocationListener(this);

    if (mDevice instanceof Beacon) {
      if(mDevice.isAssetTrackable())
        googleMapLocationFragment.setRealTimeLocation(true);
    }

    this.getListener().onTransitionToFragment(this, googleMapLocationFragment);
  }

  private void presentContentDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.select_image)
        .setItems(new String[]{getSafeString(R.string.take_photo),
            getSafeString(R.string.gallery)}, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Index 0 and 1 follow the order of the two labels above: camera, then gallery.
            if (which == 0) {
              takeImage();
            } else if (which == 1) {
              selectFromGallery();
            }
          }
        });

    builder.create().show();
  }

  /**
   * Both gallery and camera pass this fragment as listener, so the result arrives in
   * onContentLoaded or onError.
   */
  private void selectFromGallery() {
    BaseActivity activity = (BaseActivity) getActivity();
    if (activity != null) {
      activity.pickContent(ContentManager.Content.IMAGE, this);
    }
  }

  private void takeImage() {
    BaseActivity activity = (BaseActivity) getActivity();
    if (activity != null) {
      activity.takePhoto(this);
    }
  }

  @Override
  public void onCanceled() {

  }

  @Override
  public void onContentLoaded(Uri uri, String contentType) {
    // Only image content is handled; any other content type is ignored.
    if (contentType.equalsIgnoreCase(ContentManager.Content.IMAGE.toString())) {
      onContentLoaded(uri);
    }

  }

  @Override
  public void onStartContentLoading() {
    mProgressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onError(String message) {
    getListener().onShowSnackBar(this, false, message);
  }

  /**
   * Treats the URI path as a local file and does nothing if the file does not exist. The image is
   * decoded off the UI thread at the image view's size, shown at once, then uploaded; Picasso's
   * cached copy of the selfie URL is invalidated both when the local image is shown and after the
   * upload, so a later load fetches the new image.
   */
  private void onContentLoaded(Uri uri) {
    final File file = new File(uri.getPath());
    if (file.exists()) {

      mProgressBar.setVisibility(View.VISIBLE);
      mProgressBar.setProgress(0);
      mProgressBar.setIndeterminate(false);

      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          final Size destSize = new Size(mSelfieImageView.getWidth(), mSelfieImageView.getHeight());

          final Bitmap bitmap = BitmapUtil.decodeFile(file, destSize);
          // If the fragment has been detached by the time decoding ends, the image is neither
          // shown nor uploaded.
          if (getActivity() == null) return;
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSelfieImageView.setAdjustViewBounds(true);
              mSelfieImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              mSelfieImageView.setImageBitmap(bitmap);

              if (mDevice.getSelfieUrl() != null && getActivity() != null) {
                Picasso.with(getActivity()).invalidate(mDevice.getSelfieUrl());
              }
            }
          });
          mDevice.uploadStreamingSelfie(file, new Device.Progress() {
                @Override
                public void onProgress(int percent) {
                  mProgressBar.setProgress(percent);
                  // From 99 percent on, for example at 99, the bar switches to indeterminate while
                  // the upload completes.
                  if (percent >= 99) {
                    mProgressBar.setIndeterminate(true);
                  }
                }
              },
              new Device.Completion() {
                @Override
                public void onComplete(boolean success, Error error) {

                  showErrorOrSuccess(getSafeString(R.string.selfie_upload_success), error);

                  if (mDevice.getSelfieUrl() != null && getActivity() != null) {
                    Picasso.with(getActivity()).invalidate(mDevice.getSelfieUrl());
                  }

                  // The bar is hidden when the upload finishes, whether it succeeded or failed.
                  mProgressBar.setVisibility(View.GONE);
                }
              });

        }
      });

    }
  }

  @Override
  public void onDeviceLocationChange(Device device, LatLng latLng) {
    locationChanged(device, latLng.latitude, latLng.longitude);
  }

  /**
   * Saves the device passed in by the map; unlike save(), no copy is taken and nothing is restored
   * on failure.
   */
  private void locationChanged(Device device, double latitude, double longitude) {
    device.setLatitude(latitude);
    device.setLongitude(longitude);
    device.save(new Device.DeviceCompletion() {
      @Override
      public void onComplete(Device device, Error error) {
        showErrorOrSuccess(getSafeString(R.string.device_saved), error);
      }
    });
  }

  /**
   * Enables the monitoring button at once if the beacon manager already knows a beacon with this
   * device ID, then listens for that beacon being found or lost, comparing identifiers without
   * regard to case. A scan failure asks the host to turn Bluetooth on.
   */
  private void scanForRCMBeacon() {
    if (getActivity() == null) return;
    BeaconManagerSingleton beaconManager = BeaconManagerSingleton.getInstance(getActivity().getApplicationContext());

    SBeacon beacon = beaconManager.getBeaconByID(mDevice.getDeviceId());
    if (beacon != null) {
      mSBeacon = beacon;
      mRCMButton.setEnabled(true);
    }

    BeaconManagerSingleton.BeaconListener beaconListener = new BeaconManagerSingleton.BeaconListener() {
      @Override
      public void onFound(SBeacon beacon) {
        if (beacon.getIdentifier().toString().equalsIgnoreCase(mDevice.getDeviceId())) {
          mSBeacon = beacon;
          mRCMButton.setEnabled(true);
        }
      }

      @Override
      public void onLost(SBeacon beacon) {
        if (beacon.getIdentifier().toString().equalsIgnoreCase(mDevice.getDeviceId())) {
          mSBeacon = null;
          mRCMButton.setEnabled(false);
        }
      }

      @Override
      public void onChange(SBeacon beacon) {

      }

      @Override
      public void onScanningFail(int error) {
        getListener().onRequestBluetoothOn(ProvisionedDeviceFragment.this);
      }
    };
    beaconManager.setListener(beaconListener);

    // Scanning starts only when the location-permission request returns true and the manager is
    // not already scanning.
    if (getListener().onRequestLocationPermissions(this) && !beaconManager.isScanning()) {
      beaconManager.startScanning();
    }
  }

  /**
   * Needs a beacon in range; otherwise it shows a message and returns. It builds a monitor from
   * the current user's current project, replaces any open dialog with a new one, and cancelling
   * that dialog cancels the monitor.
   */
  private void startRCM() {
    if (mSBeacon == null) {
      getListener().onShowSnackBar(this, true, getSafeString(R.string.beacon_not_in_range));
      return;
    }

    rcm = User.getCurrentUser().getCurrentProject().remoteConditionMonitorForBeacon(mSBeacon);

    rcm.setPassword(mBeaconPassword);

    dismissDialog();
    mProgressDialog = new ProgressDialog(getActivity());
    // A completion of 0 takes the indeterminate branch of showProgressDialog, which also shows the
    // dialog.
    showProgressDialog(0, 0);

    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        rcm.cancel();
        dismissDialog();
      }
    });

    mProgressDialog.setMessage(getSafeString(R.string.starting_rcm));
    rcm.startConditionMonitoring(getActivity().getApplicationContext(), new RemoteConditionMonitoringCallback() {
      @Override
      public void onComplete(Error error) {
        dismissDialog();
        if (error != null) {
          // 60015: the beacon needs a password
          if (error.getCode() == 60015) {
            promptBeaconPassword();
          } else if (error.getCode() == -1000) {
            return;
          } else {
            getListener().onShowSnackBar(ProvisionedDeviceFragment.this,
                false, getSafeString(R.string.error_code_message_format, error.getCode(), error.getMessage()));
          }
        } else {
          getListener().onShowSnackBar(ProvisionedDeviceFragment.this, true, getSafeString(R.string.success_rcm));
        }
      }

      @Override
      public void onProgress(int connectionState, double percent) {
        showProgressDialog(connectionState, percent);
      }
    });
  }

  /**
   * OK with non-empty text stores the password and calls startRCM again; OK with empty text does
   * nothing. Cancel clears the stored password, so the next run starts without one.
   */
  private void promptBeaconPassword() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getSafeString(R.string.required_password));
    builder.setTitle(getSafeString(R.string.enter_password));
    final EditText editText = new EditText(getActivity());
    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    editText.setHint(R.string.beacon_password);
    builder.setView(editText);

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

        if (editText.getText().length() > 0) {
          mBeaconPassword = editText.getText().toString();
          startRCM();
        }
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        mBeaconPassword = null;
      }
    });

    builder.show();
  }

  /**
   * Asks for confirmation; only the Delete button goes on to deleteDevice.
   */
  private void promptDelete() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.confirm_delete);
    builder.setMessage(R.string.confirm_delete_message);
    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        deleteDevice();
      }
    });

    builder.setNegativeButton(R.string.cancel, null);
    builder.create().show();
  }

  /**
   * On success the deletion listener is told first, then this fragment is popped; on error only
   * the message is shown.
   */
  private void deleteDevice() {
    mDevice.delete(new Device.Completion() {
      @Override
      public void onComplete(boolean success, Error error) {
        if (error != null) {
          getListener().onShowSnackBar(ProvisionedDeviceFragment.this, false, error.getMessage());
        } else {
          if (mOnDeviceDeletedListener != null) {
            mOnDeviceDeletedListener.onDeviceDeleted();
          }
          getListener().onWillPopFragmentStack(ProvisionedDeviceFragment.this, false);
        }
      }
    });
  }

  private void dismissDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  /**
   * Logs every update and ignores it once the dialog has been dismissed. The first update with
   * completion above 0 replaces the indeterminate dialog with a horizontal one; completion is a
   * fraction, so 0.42 sets progress 42. The new dialog is shown by the isShowing check at the end.
   */
  private void showProgressDialog(int connectionState, double completion) {
    Logger.i("RCM:::::", "state: " + connectionState + "complete: " + completion);
    if (mProgressDialog == null) return;

    if (completion > 0) {
      //We have progress so lets set the dialog type
      if (mProgressDialog.isIndeterminate()) {
        //start over
        mProgressDialog.dismiss();
        mProgressDialog = null;
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling it cancels the monitoring, as cancelling the first dialog does.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            rcm.cancel();
            dismissDialog();
          }
        });
      }

      mProgressDialog.setProgress((int) (completion * 100));
      Logger.i("RCM", "completed: " + completion);

    } else {
      mProgressDialog.setIndeterminate(true);
    }

    mProgressDialog.setTitle(R.string.rcm);
    mProgressDialog.setMessage(getConnectionStateString(connectionState));

    if (!mProgressDialog.isShowing()) {
      mProgressDialog.show();
    }
  }

  /**
   * Maps ConfigurableBeacon connection-state constants to display strings; any other value gives
   * the unknown string.
   */
  private String getConnectionStateString(int state) {
    switch (state) {
      case ConfigurableBeacon.STATE_CONNECTED:
        return getSafeString(R.string.state_connected);
      case ConfigurableBeacon.STATE_CONNECTING:
        return getSafeString(R.string.state_connecting);
      case ConfigurableBeacon.STATE_DISCONNECTED:
        return getSafeString(R.string.state_disconnected);
      case ConfigurableBeacon.STATE_DISCOVERING:
        return getSafeString(R.string.state_discovering);
      case ConfigurableBeacon.STATE_AUTHENTICATING:
        return getSafeString(R.string.state_auth);
      case ConfigurableBeacon.STATE_READING:
        return getSafeString(R.string.state_reading);
      case ConfigurableBeacon.STATE_WRITING:
        return getSafeString(R.string.state_writing);
      case ConfigurableBeacon.STATE_FIRMWARE_UPDATE:
        return getSafeString(R.string.state_fw_up);
      default:
        return getSafeString(R.string.unknown);
    }
  }

  @Override
  public void onDestroy() {
    // Stops the Bluetooth scan when the fragment is destroyed.
    BeaconManagerSingleton.getInstance(getActivity()).stopScanning();
    super.onDestroy();
  }

  /**
   * Implemented by whoever must react once the device has been deleted from the cloud.
   */
  public interface OnDeviceDeletedListener {
    void onDeviceDeleted();
  }

}
