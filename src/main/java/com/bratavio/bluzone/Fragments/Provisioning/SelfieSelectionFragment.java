/*
 * Lets the user attach an optional selfie before provisioning, then hands the same
 * ProvisioningProperties on to a ProvisioningFragment. A chooser dialog sends the request to the
 * hosting BaseActivity for either the camera or the gallery, and this fragment receives the result
 * as the content listener. A loaded image's URI is stored in the properties at once, while a
 * preview is decoded on a background thread to fit the image view. Continue works with or without
 * a selfie.
 */
package com.bratavio.bluzone.Fragments.Provisioning;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.bratavio.bluzone.BaseActivity;
import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.bluzone.Utils.BitmapUtil;
import com.stfalcon.contentmanager.ContentManager;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SelfieSelectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelfieSelectionFragment extends BaseFragment implements View.OnClickListener, ContentManager.PickContentListener {

	private ProvisioningProperties mProperties;
	private Button mSelfieButton;
	private ImageView mSelfieImageView;
	private Button mContinueButton;
	/**
	 * Last decoded preview, written on the background thread and then read on the UI thread.
	 */
	private Bitmap mSelfie;
	private ProgressBar mProgressBar;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SelfieSelectionFragment.
	 */
	public static SelfieSelectionFragment newInstance(ProvisioningProperties properties) {
		Bundle args = new Bundle();
		args.putParcelable(ProvisioningProperties.PROVISIONING_PROPERTIES, properties);
		SelfieSelectionFragment fragment = new SelfieSelectionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public SelfieSelectionFragment() {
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
		View root = inflater.inflate(R.layout.fragment_selfie_selection, container, false);
		mSelfieButton = root.findViewById(R.id.selfie_button);
		mSelfieImageView = root.findViewById(R.id.selfie_image);
		mContinueButton = root.findViewById(R.id.selfie_continue);
		mProgressBar = root.findViewById(R.id.progress);

		mSelfieButton.setOnClickListener(this);
		mContinueButton.setOnClickListener(this);
		getActivity().setTitle(R.string.selfie);
		return root;
	}


	@Override
	public void onClick(View view) {
		if (view == mSelfieButton) {
			presentContentDialog();
		}
		if (view == mContinueButton) {
			transitionToProvisionFragment();
		}
	}

	private void presentContentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_image)
				.setItems(new String[]{getSafeString(R.string.take_photo), getSafeString(R.string.gallery)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the camera and index 1 the gallery, matching the order of the
						// item array.
						if ( which == 0){
							takeImage();
						}else if ( which == 1 ){
							selectFromGallery();
						}
					}
				});
		builder.create().show();
	}

	private void selectFromGallery(){
		// The cast requires the host activity to be a BaseActivity; a null activity after
		// detachment is skipped.
		BaseActivity baseActivity = (BaseActivity) getActivity();
		if ( baseActivity != null ){
			baseActivity.pickContent(ContentManager.Content.IMAGE,this);
		}
	}

	private void takeImage(){
		BaseActivity baseActivity = (BaseActivity) getActivity();
		if ( baseActivity  != null ){
			baseActivity.takePhoto(this);
		}
	}

	@Override
	public void onContentLoaded(Uri uri, String type) {
		// The spinner is hidden for every loaded type, but only image content goes on to be stored
		// and shown.
		mProgressBar.setVisibility(View.GONE);
		if ( type.equalsIgnoreCase(ContentManager.Content.IMAGE.toString())){
			onContentLoaded(uri);
		}
	}

	@Override
	public void onStartContentLoading() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCanceled() {
	}

	@Override
	public void onError(String error) {
		getListener().onShowSnackBar(this, false, error);
	}

	private void onContentLoaded(Uri uri){
		// The URI's path is used directly as a file, and one that does not exist is ignored,
		// leaving any earlier selfie in the properties.
		final File file = new File(uri.getPath());
		if ( file.exists() ){
			// The URI is recorded before decoding, so pressing Continue meanwhile still sends the
			// selfie.
			mProperties.setSelfieUri(uri);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					// The crop size is the image view's current pixel size, so a view that has not
					// been laid out yet gives zero dimensions.
					Size cropSize = new Size(mSelfieImageView.getWidth(), mSelfieImageView.getHeight());
					mSelfie = BitmapUtil.decodeFile(file,cropSize);
					// The bitmap must be set on the UI thread, unless the fragment has left its
					// activity meanwhile.
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSelfieImageView.setImageBitmap(mSelfie);
							}
						});
					}
				}
			});
		}
	}


	private void transitionToProvisionFragment() {
		// The properties, now possibly holding a selfie URI, become the provisioning screen's
		// argument.
		ProvisioningFragment provisioningFragment = ProvisioningFragment.newInstance(mProperties);
		getListener().onTransitionToFragment(this, provisioningFragment);
	}
}
