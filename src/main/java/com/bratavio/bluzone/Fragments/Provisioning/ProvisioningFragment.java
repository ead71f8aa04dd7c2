/*
 * Provisions either one beacon or, in bulk, a list of identifiers, using the metadata held in a
 * ProvisioningProperties argument, then pops itself off the fragment stack. The button press
 * chooses the path: a non-empty bulk identifier list goes to BulkProvisioner, otherwise a
 * Provisioner is built from the beacon, template, coordinates, name, notes, optional location and
 * tags, and provision starts it, retrying on error. A successful single provisioning uploads the
 * selfie first when a selfie URI is set. Every successful ending goes through exitFragment, which
 * defers the stack pop while instance state is saved; onStart and onViewStateRestored carry out
 * that deferred pop later.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.TagHelper;
import com.bratavio.sdk.cloud.BulkProvisioner;
import com.bratavio.sdk.cloud.Device;
import com.bratavio.sdk.cloud.Provisioner;
import com.bratavio.sdk.cloud.Tag;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.ProvisioningCallback;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mabbas007.tagsedittext.TagsEditText;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProvisioningFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProvisioningFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Counts retries after the first attempt, so one press makes at most four attempts: the first
	 * failure raises mRetryCount from 0 to 1 and retries, and a failure seen with mRetryCount at 3
	 * is reported instead, each retry running five seconds after its failure.
	 */
	private static final int MAX_RETRIES = 3;

	private EditText mDeviceName;
	private EditText mNotes;
	/**
	 * Read from the arguments in onCreate and dereferenced by the view code without a check, so
	 * the fragment must be created through newInstance.
	 */
	private ProvisioningProperties mProperties;
	private Button mProvisionButton;
	private ProgressDialog mProgressDialog;
	/**
	 * Rebuilt on each single-device press; the progress dialog's cancel button acts on whichever
	 * instance is current.
	 */
	private Provisioner mProvisioner;
	private int mRetryCount;
	/**
	 * Copy of the tag editor's contents, replaced on every change; it stays null until the first
	 * change, which provisionButtonPressed treats like an empty list.
	 */
	private ArrayList<String> mTags;
	private TagsEditText mTagsEditText;
	/**
	 * This is the bundle from the last onSaveInstanceState, until the next onStart. exitFragment
	 * uses it to defer popping the stack while state is saved.
	 */
	private Bundle mOutState = null;


	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters
	 *
	 * @return A new instance of fragment ProvisioningFragment.
	 */
	public static ProvisioningFragment newInstance(ProvisioningProperties properties) {
		// The properties travel as a parcelable argument, so they come back with the fragment when
		// it is recreated.
		Bundle args = new Bundle();
		args.putParcelable(ProvisioningProperties.PROVISIONING_PROPERTIES, properties);
		ProvisioningFragment fragment = new ProvisioningFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public ProvisioningFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mProperties = getArguments().getParcelable(ProvisioningProperties.PROVISIONING_PROPERTIES);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_provisioning, container, false);
		mDeviceName = root.findViewById(R.id.device_name);
		mNotes = root.findViewById(R.id.provisioning_notes);
		mProvisionButton = root.findViewById(R.id.provisioning_button);
		mTagsEditText = root.findViewById(R.id.provisioning_tags);
		// Keeps mTags in step with the editor, so the press reads the latest tags without querying
		// the view.
		mTagsEditText.setTagsListener(new TagsEditText.TagsEditListener() {
			@Override
			public void onTagsChanged(Collection<String> tags) {
				mTags = new ArrayList<>(tags);
			}

			@Override
			public void onEditingFinished() {
			}
		});

		// Bulk provisioning sends neither notes nor tags, so those inputs are disabled whenever a
		// bulk list exists, even an empty one, although an empty list still provisions a single
		// device on press.
		if ( mProperties.getBulkIdentifiers() != null){
			mNotes.setEnabled(false);
			mTagsEditText.setEnabled(false);
		}

		mProvisionButton.setOnClickListener(this);
		// Created once per view and reused by every showProgress call, so each stage only swaps
		// the message.
		mProgressDialog = new ProgressDialog(getActivity());
		getActivity().setTitle(R.string.provision);

		return root;
	}

	@Override
	public void onStart() {
		// Runs on every start, so the name field is reset to the beacon's name, or the default
		// label when no beacon is set.
		if (mProperties.getBeacon() != null)
			mDeviceName.setText(mProperties.getBeacon().getName());
		else
			mDeviceName.setText(R.string.beacon);
		// Started again, the fragment's state is no longer saved. Provisioning that finished
		// meanwhile pops the stack once the start is done, as the saved bundle is not restored.
		if (mOutState != null && mOutState.getBoolean("finished")) {
			// Posted so the pop runs after onStart has returned rather than inside the lifecycle
			// callback.
			getView().post(new Runnable() {
				@Override
				public void run() {
					getListener().onWillPopFragmentStack(ProvisioningFragment.this, true);
				}
			});
		}
		// Cleared so exitFragment pops the stack directly for as long as the fragment stays
		// started.
		mOutState = null;
		super.onStart();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A restored finished flag means provisioning completed after state was saved, so the
		// fragment pops itself instead of showing the form again.
		if ( savedInstanceState != null){
			if ( savedInstanceState.getBoolean("finished") ){
				getListener().onWillPopFragmentStack(this,true);
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if ( v == mProvisionButton)
			provisionButtonPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept until the next onStart so that exitFragment can record completion in this bundle
		// instead of popping the stack.
		mOutState = outState;
	}

	/**
	 * Will Provision Multiple Devices with the same Meta Data.
	 */
	private void bulkProvision() {
		showProgress(true, getSafeString(R.string.provisioning));
		// Sends the location and template ids, the typed device name and the current user's
		// project; notes and tags are not passed.
		BulkProvisioner bulkProvisioner = new BulkProvisioner(mProperties.getBulkIdentifiers(), (long) mProperties.getLocation().getLocationId(), (long) mProperties.getTemplate().getTemplateId(), null, mDeviceName.getText().toString(), User.getCurrentUser().getCurrentProject().getProjectId(), false);
		bulkProvisioner.provision(getActivity().getApplicationContext(), new BulkProvisioner.BulkCompletion() {
			@Override
			public void onComplete(boolean success, com.bratavio.sdk.cloud.Error error) {
				// Success closes the dialog and leaves the screen; failure keeps the screen so the
				// user can press again.
				if (success) {
					showProgress(false, getSafeString(R.string.completed));
					getListener().onShowSnackBar(ProvisioningFragment.this, true, getSafeString(R.string.blufi_will_provision));
					exitFragment();
				} else {
					getListener().onShowSnackBar(ProvisioningFragment.this, false, getSafeString(R.string.provisioning_error_format, error.getMessage()));
					showProgress(false, getSafeString(R.string.failed));
				}
			}
		});
	}

	/**
	 * Will Provision a Single Device using the Provisioner, retrying a few times on failure.
	 */
	private void provision() {
		// Keeps the screen on for the attempt; success and error both turn it off again, while
		// status and description updates leave it on.
		toggleScreenOn(true);
		showProgress(true, getSafeString(R.string.provisioning));
		mProvisioner.startProvisioning(new ProvisioningCallback() {
			@Override
			public void onSuccess(Device device) {
				toggleScreenOn(false);
				if (mProperties.getSelfieUri() != null) {
					uploadSelfie(device);
				} else {
					showProgress(false, getSafeString(R.string.completed));
					getListener().onShowSnackBar(ProvisioningFragment.this, true, getSafeString(R.string.provisioning_completed));
					exitFragment();
				}
			}

			@Override
			public void onError(com.bratavio.sdk.cloud.Error error) {
				toggleScreenOn(false);
				// Code 0 is handled as a cancellation: the dialog closes with no snackbar, no
				// retry and no logged event.
				if (error.getCode() == 0) {
					showProgress(false, getSafeString(R.string.canceled));
				} else {
					// A -500 code or a spent retry budget ends the press with a snackbar and a
					// logged event; any other error schedules another attempt.
					if (error.getCode() == -500 || mRetryCount >= MAX_RETRIES) {
						getListener().onShowSnackBar(ProvisioningFragment.this, false, getSafeString(R.string.provisioning_error_format, error.getMessage()));
						showProgress(false, getSafeString(R.string.failed));
						Answers.getInstance().logCustom(new CustomEvent("Provisioning Error").putCustomAttribute("Error", error.getMessage()));
					} else {
						mRetryCount++;
						showProgress(true, getSafeString(R.string.retrying_provisioning));
						// The Timer runs on its own thread, so the retry is posted back to the UI
						// thread, and it is skipped when the fragment has no activity by then; the
						// same Provisioner instance is started again.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											provision();
										}
									});
								}
							}
						}, 5000);
					}
				}
			}

			@Override
			public void onStatusChange(String status) {
				// Status and description changes only update the dialog text, keeping it open.
				showProgress(true, status);
			}

			@Override
			public void onDescriptionChange(String description) {
				showProgress(true, description);
			}
		});
	}

	/**
	 * Starts Provisioning
	 */
	private void provisionButtonPressed() {
		// Only a non-empty list takes the bulk path, which skips the retry reset and does not
		// build a Provisioner.
		if ( mProperties.getBulkIdentifiers() != null && mProperties.getBulkIdentifiers().size() > 0){
			bulkProvision();
			return;
		}
		showProgress(true, getSafeString(R.string.provisioning));
		// Each press gets the full retry budget.
		mRetryCount = 0;
		// Latitude and longitude come from the device location, which must be set, while the
		// location id is applied only when a location exists.
		mProvisioner = new Provisioner(mProperties.getBeacon(), mProperties.getTemplate().getTemplateId(), getActivity());
		mProvisioner.setLatitude(mProperties.getDeviceLocation().latitude);
		mProvisioner.setLongitude(mProperties.getDeviceLocation().longitude);
		mProvisioner.setDeviceName(mDeviceName.getText().toString());
		mProvisioner.setNotes(mNotes.getText().toString());
		if (mProperties.getLocation() != null)
			mProvisioner.setLocationIdentifier(mProperties.getLocation().getLocationId());
		if (mTags != null && mTags.size() > 0) {
			// Provisioning starts from the completion callback once the Tag objects have been set
			// on the Provisioner.
			TagHelper.ConfigureTags(mTags, new TagHelper.TagHelperCompletion() {
				@Override
				public void onComplete(List<Tag> tags) {
					mProvisioner.setTags(tags);
					provision();
				}
			});
		} else {
			provision();
		}
	}

	/**
	 * Toggle Screen on while provisioning to prevent device from going to sleep
	 *
	 * @param on
	 */
	private void toggleScreenOn(boolean on) {
		// Without a view there is no window to keep awake, so the call does nothing.
		if (getView() != null) {
			getView().setKeepScreenOn(on);
		}
	}

	/**
	 * Uploads the streaming selfie to device if any
	 * @param device
	 */
	private void uploadSelfie(Device device) {
		// Only the URI's path is used, so it must name a local file; a missing file takes the
		// failure branch of the overload.
		File file = new File(mProperties.getSelfieUri().getPath());
		if ( !file.exists()){
			uploadSelfie(null,device);
		}else{
			showProgress(true,getSafeString(R.string.uploading_selfie));
			uploadSelfie(file,device);
		}
	}
	/**
	 * A null file reports the upload failure but still completes and exits, since the device
	 * itself was provisioned; otherwise the upload result only chooses the snackbar, and both
	 * outcomes close the dialog and exit.
	 */
	private void uploadSelfie(File file, Device device){
		if ( file == null){
			getListener().onShowSnackBar(ProvisioningFragment.this, false, getSafeString(R.string.uploading_selfie_failed));
			showProgress(false, getSafeString(R.string.completed));
			exitFragment();
			return;
		}else{
			showProgress(true,getSafeString(R.string.uploading_selfie));
		}
		// Progress percentages are ignored, so the dialog keeps its uploading message until
		// completion.
		device.uploadStreamingSelfie(file, new Device.Progress() {
			@Override
			public void onProgress(int percent) {
			}
		}, new Device.Completion() {
			@Override
			public void onComplete(boolean success, com.bratavio.sdk.cloud.Error error) {
				if (success) {
					getListener().onShowSnackBar(ProvisioningFragment.this, true, getSafeString(R.string.provisioning_completed));
				} else {
					getListener().onShowSnackBar(ProvisioningFragment.this, false, getSafeString(R.string.uploading_selfie_failed_formatted,error.getMessage()));
				}
				showProgress(false, getSafeString(R.string.completed));
				exitFragment();
			}
		});
	}

	/**
	 * Pops the stack when no state is saved or the saved bundle is already marked finished;
	 * otherwise it only sets the finished flag, and onStart or onViewStateRestored performs the
	 * pop later.
	 */
	private void exitFragment(){
		if ( mOutState == null || mOutState.getBoolean("finished") ) {
			getListener().onWillPopFragmentStack(this, true);
		}else{
			mOutState.putBoolean("finished",true);
		}
	}

	/**
	 * Shows and Hides the progress
	 *
	 * @param show
	 * @param msg
	 */
	public void showProgress(boolean show, String msg) {
		// Does nothing once the activity is finishing or destroyed; with no activity at all it
		// still goes on.
		if (getActivity() != null) {
			if (getActivity().isDestroyed() || getActivity().isFinishing())
				return;
		}
		if (mProgressDialog != null) {
			if (show) {
				// An open dialog only changes its message, so frequent status updates never re-add
				// the cancel button or show the dialog twice.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(msg);
				} else {
					mProgressDialog.setMessage(msg);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					// Cancel acts on mProvisioner whenever one has been built by a single-device
					// press.
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getSafeString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (mProvisioner != null) {
								mProvisioner.cancelProvisioning();
							}
						}
					});

					if (getActivity() != null) {
						if (!getActivity().isFinishing()) {
							mProgressDialog.show();
						}
					}
				}
			} else {
				// Any exception from dismissing is ignored, so a late callback cannot crash the
				// screen.
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}
}
