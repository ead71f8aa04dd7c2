// Stand-in for the ContentManager library (not served by any registry): it picks an image from
// the gallery (ACTION_GET_CONTENT) or takes a photo (MediaStore.ACTION_IMAGE_CAPTURE) for an
// activity, copies the result into a file in the app's cache off the main thread, and hands the
// file's Uri back to the PickContentListener on the main thread. The activity forwards its
// result, permission and instance-state callbacks here.
package com.stfalcon.contentmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentManager {

    public enum Content {
        IMAGE("image/*");

        private final String mMimeType;

        Content(String mimeType) {
            mMimeType = mimeType;
        }
    }

    public interface PickContentListener {
        /** The content, as a Uri of a local file, and its Content name. */
        void onContentLoaded(Uri uri, String contentType);

        /** The content was chosen and is being copied. */
        void onStartContentLoading();

        void onError(String error);

        void onCanceled();
    }

    private static final int PICK_CONTENT_REQUEST = 0x5C01;
    private static final int TAKE_PHOTO_REQUEST = 0x5C02;
    private static final String STATE_CONTENT = "ContentManager.content";
    private static final String STATE_PHOTO_URI = "ContentManager.photoUri";

    private final Activity mActivity;
    private final PickContentListener mListener;
    private Content mContent = Content.IMAGE;
    // Where the camera writes the photo; null when the camera returns a thumbnail instead.
    private Uri mPhotoUri;

    public ContentManager(Activity activity, PickContentListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void pickContent(Content content) {
        mContent = content;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(content.mMimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, PICK_CONTENT_REQUEST);
    }

    public void takePhoto() {
        mContent = Content.IMAGE;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            mPhotoUri = mActivity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (SecurityException e) {
            // Without storage access the camera's thumbnail is used.
            mPhotoUri = null;
        }
        if (mPhotoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        start(intent, TAKE_PHOTO_REQUEST);
    }

    private void start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            mListener.onError(e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_CONTENT_REQUEST && requestCode != TAKE_PHOTO_REQUEST) {
            return;
        }
        final Uri photoUri = mPhotoUri;
        mPhotoUri = null;
        if (resultCode != Activity.RESULT_OK) {
            if (photoUri != null) {
                mActivity.getContentResolver().delete(photoUri, null, null);
            }
            mListener.onCanceled();
            return;
        }
        final Uri source = requestCode == PICK_CONTENT_REQUEST
                ? (data == null ? null : data.getData()) : photoUri;
        final Bitmap thumbnail = requestCode == TAKE_PHOTO_REQUEST && source == null && data != null
                && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        if (source == null && thumbnail == null) {
            mListener.onError("No content was returned");
            return;
        }
        final String contentType = mContent.toString();
        mListener.onStartContentLoading();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                File file = new File(mActivity.getCacheDir(),
                        "content_" + System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    if (thumbnail != null) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    } else {
                        copy(source, out);
                    }
                }
                Uri uri = Uri.fromFile(file);
                mActivity.runOnUiThread(() -> mListener.onContentLoaded(uri, contentType));
            } catch (IOException | SecurityException e) {
                mActivity.runOnUiThread(() -> mListener.onError(e.getMessage()));
            }
        });
    }

    private void copy(Uri source, OutputStream out) throws IOException {
        try (InputStream in = mActivity.getContentResolver().openInputStream(source)) {
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Reports a refused camera permission; other permission results are not the manager's. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                mListener.onError("Camera permission denied");
                return;
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_CONTENT, mContent.name());
        outState.putParcelable(STATE_PHOTO_URI, mPhotoUri);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String content = savedInstanceState.getString(STATE_CONTENT);
        if (content != null) {
            mContent = Content.valueOf(content);
        }
        mPhotoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
    }
}
