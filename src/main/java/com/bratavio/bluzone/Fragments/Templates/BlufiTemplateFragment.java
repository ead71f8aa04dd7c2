/*
 * Shows a form for a Wi-Fi template and, on request, sends it to the current user's current
 * project. A template passed to newInstance goes through the fragment arguments and is read back
 * in onCreate. onCreateView then uses it to prefill the form and hides the create button. Without
 * a template, the button runs createNewTemplate, which builds the template from the form and
 * reports either an error snackbar or success to the listener.
 */
package com.bratavio.bluzone.Fragments.Templates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bratavio.bluzone.Fragments.BaseFragment;
import com.bratavio.bluzone.R;
import com.bratavio.sdk.cloud.BlufiTemplate;
import com.bratavio.sdk.cloud.Project;
import com.bratavio.sdk.cloud.Template;
import com.bratavio.sdk.cloud.User;

public class BlufiTemplateFragment extends BaseFragment {

    /**
     * Null unless passed in; createNewTemplate creates it on first press and reuses it on later
     * presses.
     */
    private BlufiTemplate mTemplate;

    private EditText mNameText;
    private EditText mDescriptionText;
    private EditText mSSIDText;
    private EditText mPassphraseText;

    private Spinner mWifiSpinner;

    private Button mCreateButton;

    private static final String BLUFI_TEMPLATE = "blufiTemplate";
    private BlufiTemplateListener mTemplateListener;

    /**
     * Passing the template through arguments lets it survive the system recreating the fragment. A
     * null template gives the empty create form.
     */
    public static BlufiTemplateFragment newInstance(BlufiTemplate template) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BLUFI_TEMPLATE, template);
        BlufiTemplateFragment fragment = new BlufiTemplateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTemplate = getArguments().getParcelable(BLUFI_TEMPLATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_blufi_template, container, false);
        mNameText = view.findViewById(R.id.wifi_name);
        mDescriptionText = view.findViewById(R.id.wifi_description);
        mSSIDText = view.findViewById(R.id.wifi_ssid);
        mPassphraseText = view.findViewById(R.id.wifi_passphrase);
        mWifiSpinner = view.findViewById(R.id.security_spinner);
        mCreateButton = view.findViewById(R.id.wifi_create_button);

        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewTemplate();
            }
        });

        if (mTemplate != null) {
            mNameText.setText(mTemplate.getName());
            mDescriptionText.setText(mTemplate.getDescription());
            mSSIDText.setText(mTemplate.getSsid());
            mPassphraseText.setText(mTemplate.getPassphrase());

            // A negative code leaves the spinner on its default item. Any other code is used
            // directly as a position, so the spinner entries must be in code order.
            if (mTemplate.getSecurityType().getBlufiTemplateSecurityType() >= 0) {
                mWifiSpinner.setSelection(mTemplate.getSecurityType().getBlufiTemplateSecurityType());
            }

            // With the button gone there is no path to createNewTemplate, so a passed-in template
            // is shown but not resubmitted.
            mCreateButton.setVisibility(View.GONE);
        }

        return view;
    }

    private void createNewTemplate() {
        if (mTemplate == null) {
            mTemplate = new BlufiTemplate();
        }
        mTemplate.setName(mNameText.getText().toString());
        mTemplate.setDescription(mDescriptionText.getText().toString());
        mTemplate.setSSID(mSSIDText.getText().toString());
        mTemplate.setPassphrase(mPassphraseText.getText().toString());
        // Stores the spinner position as the security type, the reverse of the prefill mapping.
        mTemplate.setSecurityType(mWifiSpinner.getSelectedItemPosition());

        Project currentProject = User.getCurrentUser().getCurrentProject();
        currentProject.createBlufiTemplate(mTemplate, new Template.TemplateCallback() {
            @Override
            public void onComplete(Template template, com.bratavio.sdk.cloud.Error error) {
                // On failure mTemplate keeps the entered values, so pressing again retries with
                // them.
                if (error != null) {
                    getListener().onShowSnackBar(BlufiTemplateFragment.this, false, error.getMessage());
                } else if (mTemplateListener != null) {
                    mTemplateListener.onTemplateCreated((BlufiTemplate) template);
                }
            }
        });
    }

    public interface BlufiTemplateListener {
        void onTemplateCreated(BlufiTemplate template);
    }

    public void setTemplateListener(BlufiTemplateListener templateListener) {
        this.mTemplateListener = templateListener;
    }
}
