/*
 * Gives every fragment in the app a link back to its host activity, plus string lookups that do
 * not depend on the fragment's own context. When the fragment attaches, the host must be a
 * BaseActivity; it is stored as the BaseFragmentListener that subclasses use to ask the activity
 * for navigation, Bluetooth, permissions and snackbars.
 */
package com.bratavio.bluzone.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.bratavio.bluzone.BaseActivity;
import com.bratavio.bluzone.BluzoneApplication;

/**
 * Attaching to an activity that is not a BaseActivity throws at attach time.
 */
public class BaseFragment extends Fragment {

    private BaseFragmentListener      mListener;

    public interface BaseFragmentListener
    {
        void onRequestBluetoothOn(Fragment fragment);
        void onShowSnackBar(Fragment fragment, boolean success, String message);
        void onTransitionToFragment(Fragment fromFragment, Fragment toFragment);
        void onWillPopFragmentStack(Fragment fromFragment, boolean immediate);
        boolean onRequestLocationPermissions(Fragment fragment);
    }

    public BaseFragmentListener getListener()
    {
        return mListener;
    }

    /**
     * Below API 23 the listener is set here as well as in onAttach(Context); both calls store the
     * same activity.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT<23){
            setUpListener();
        }
    }

    private void setUpListener()
    {
        if (!(getActivity() instanceof BaseActivity))
        {
            throw new RuntimeException("activity must be a BaseActivity");
        }
        mListener = ((BaseActivity)getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setUpListener();
    }

    /**
     * Resolves through the application context, so it works even while the fragment is detached
     * from its activity.
     */
    public final String getSafeString(int res)
    {
        return BluzoneApplication.getContext().getResources().getString(res);
    }

    public final String getSafeString(int res, Object... args)
    {
        return BluzoneApplication.getContext().getResources().getString(res, args);
    }

}
