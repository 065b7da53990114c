package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.CCPAHelper;

/**
 * Privacy (CCPA) settings: "Do not sell my personal information" and the requests to review or
 * delete the data collected about the user.
 */
public class PrivacySettingsFragment extends Fragment {

    public interface DnsClosedListener {
        void onDnsClosed();
    }

    private DnsClosedListener dnsClosedListener = null;

    public PrivacySettingsFragment() {
    }

    /**
     * Called when this screen goes away, by its back button or the system back.
     */
    public void setDnsClosedListener(DnsClosedListener listener) {
        dnsClosedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.privacy_settings_fragment, container, false);
        // Taps must not reach the screen underneath.
        rootView.setOnClickListener(null);
        rootView.findViewById(R.id.privacyBack).setOnClickListener(v -> getParentFragmentManager().popBackStack());

        CompoundButton doNotSell = rootView.findViewById(R.id.privacyDoNotSell);
        CCPAHelper.Settings settings = CCPAHelper.getSettings();
        doNotSell.setChecked(settings != null && settings.rdpValue == 1);
        doNotSell.setOnCheckedChangeListener((buttonView, isChecked) -> CCPAHelper.setOptInPrefs(isChecked));

        rootView.findViewById(R.id.privacyRequestData).setOnClickListener(v -> CCPAHelper.sendDataRequestEmail(requireActivity(), false));
        rootView.findViewById(R.id.privacyDeleteData).setOnClickListener(v -> CCPAHelper.sendDataRequestEmail(requireActivity(), true));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dnsClosedListener != null) {
            dnsClosedListener.onDnsClosed();
        }
    }
}
