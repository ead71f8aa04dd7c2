/*
 * Shows the signed-in user's name, email, current project and app version, and handles four
 * buttons through one click handler. User details are read in onStart, after onCreateView has
 * bound the views, so they refresh each time the fragment starts. Sign-out ends the current user
 * session and clears two stored aliases before sending the activity to sign-in. Changing project
 * opens a list dialog and, when the switch reports no error, refreshes the current-project line.
 */
package com.bratavio.bluzone.Fragments.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.MainActivity;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.SecureStorage;
import com.bratavio.sdk.cloud.User;
import com.bratavio.sdk.cloud.callbacks.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private TextView mUsername;
    private TextView mEmail;
    private TextView mVersionInformation;
    private TextView mCurrentProject;

    private Button mSignOutButton;
    private Button mChangeProjectButton;
    private Button mContactSupportButton;
    private Button mClearCacheButton;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, parent, false);

        mUsername = view.findViewById(R.id.username);
        mEmail = view.findViewById(R.id.email);
        mVersionInformation = view.findViewById(R.id.version_information);
        mCurrentProject = view.findViewById(R.id.current_project);

        mSignOutButton = view.findViewById(R.id.sign_out_button);
        mChangeProjectButton = view.findViewById(R.id.change_projects_button);
        mContactSupportButton = view.findViewById(R.id.contact_support_button);
        mClearCacheButton = view.findViewById(R.id.clear_cache_button);

        // The version name and build number are fixed values formatted into the version string
        // resource.
        mVersionInformation.setText(getSafeString(R.string.version_format, "1.9.0", 201));

        mSignOutButton.setOnClickListener(this);
        mChangeProjectButton.setOnClickListener(this);
        mContactSupportButton.setOnClickListener(this);
        mClearCacheButton.setOnClickListener(this);

        getActivity().setTitle(R.string.action_settings);

        return view;
    }

    @Override
    public void onStart() {
        mUsername.setText(User.getCurrentUser().getUsername());
        mEmail.setText(User.getCurrentUser().getEmail());
        setCurrentProjectText();

        super.onStart();
    }

    /**
     * Called from onStart and after a successful project switch, so the label follows the user's
     * current project.
     */
    private void setCurrentProjectText() {
        Project currentProject = User.getCurrentUser().getCurrentProject();
        mCurrentProject.setText(getSafeString(R.string.current_project_format, currentProject.getName(), currentProject.getProjectId()));
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference, so each click matches at most one branch.
        if(v == mSignOutButton) {
            if (User.getCurrentUser() != null) {
                User.getCurrentUser().signOut();
            }
            // The aliases are cleared inside a try, so a storage failure is only logged and the
            // move to sign-in still happens.
            try {
                SecureStorage storage = new SecureStorage( getActivity().getApplicationContext() );
                storage.setAlias("refresh", null);
                storage.setAlias("provider", null);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

            (( MainActivity )getActivity()).transitionToSignIn();
        }

        if(v == mChangeProjectButton) {
            changeProjects();
        }

        if (v == mContactSupportButton) {
            contactSupport();
        }

        // Clear cache button will be handled here too
        if (v == mClearCacheButton) {
            // Clears the image cache of the Picasso instance tied to this activity.
            PicassoTools.ClearCache(Picasso.with(getActivity()));
        }
    }

    private void contactSupport() {
        // Opens the support page in whichever activity handles an ACTION_VIEW intent for that
        // address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/servicedesk/customer/portal/2")));
    }

    private void changeProjects() {
        // Create an Alert Dialog with items
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Names are built in the same order as getAvailableProjects, so the dialog's which index
        // maps straight back to the same project.
        String[] projectNames = new String[User.getCurrentUser().getAvailableProjects().size()];
        for(int x = 0; x < projectNames.length; x++) {
            Project project = User.getCurrentUser().getAvailableProjects().get(x);
            projectNames[x] = project.getName();

            // Projects are matched by id. The current one gets the selected-suffix appended, so a
            // current project named Alpha is listed as Alpha followed by that text.
            if (project.getProjectId() == User.getCurrentUser().getCurrentProject().getProjectId()) {
                projectNames[x] += getSafeString(R.string.selected_project);
            }
        }
        builder.setTitle(R.string.select_project)
               .setItems(projectNames, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // The switch runs asynchronously; on error the message goes to a snack bar
                       // and the project label stays as it was.
                       User.getCurrentUser().getAvailableProjects().get(which).setAsProject(new Callback() {
                           @Override
                           public void onComplete(boolean success, com.bratavio.sdk.cloud.Error error) {
                               if (error != null) {
                                   getListener().onShowSnackBar(SettingsFragment.this, false, error.getMessage());
                               } else {
                                   setCurrentProjectText();
                               }
                           }
                       });
                   }
               });

        // Fire this Alert Dialog off!
        builder.create().show();
    }
}
