/*
 * Shows the splash view and, two seconds later, lets SplashDelayHandler store a default
 * notifications preference and request data sharing consent once. The consent dialog appears only
 * while no dataSharing value is stored; either answer or an earlier stored choice ends in
 * MainActivity.ensureAuditFragment. A touch on the splash view also calls ensureAuditFragment
 * without waiting.
 */
package com.ellelix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellelix.privacyapp.R;

public class SplashFragment extends Fragment {
    /**
     * Bound to this fragment; it reschedules itself every second while the fragment is detached,
     * and onDestroy clears its queue.
     */
    private final Handler delayHandler = new SplashDelayHandler(this);

    /**
     * Saves the notifications preference unless one is stored already.
     * 
     * @param notifyEnabled
     *            preference to store.
     */
    void saveNotificationsPreference(final boolean notifyEnabled) {
        String appName = getResources().getString(R.string.app_name);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
        // Stores only when the key is absent, so the default passed by SplashDelayHandler never
        // replaces a choice already saved.
        if (!sharedPref.contains("notifications")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("notifications", notifyEnabled);
            editor.apply();
        }
    }

    /**
     * Saves the selected preference to the shared preferences.
     * 
     * @param dataSharing
     *            preference to store.
     */
    void saveDataSharingChoice(final boolean dataSharing) {
        String appName = getResources().getString(R.string.app_name);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Written unconditionally, unlike the notifications preference, so each answer replaces
        // any earlier value.
        editor.putBoolean("dataSharing", dataSharing);
        editor.apply();
        ((MainActivity) getActivity()).ensureAuditFragment();
    }

    /** Shows the data sharing prompt unless a choice has been saved already. */
    final void showSharingPrompt() {
        String appName = getResources().getString(R.string.app_name);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
        // Once either dialog button or the settings screen has stored dataSharing, later launches
        // skip the dialog.
        if (sharedPref.contains("dataSharing")) {
            ((MainActivity) getActivity()).ensureAuditFragment();
        } else {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK) : new AlertDialog.Builder(getActivity()))
                    .setMessage(R.string.alertSharing)
                    .setNegativeButton(R.string.no, new CancelClickListener(this))
                    .setPositiveButton(R.string.yes, new AcceptConsentListener(this))
                    .show();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_splash, container, false);
        // Lets the user leave the splash on first touch instead of waiting for the delayed check.
        view.setOnTouchListener(new SplashTouchListener(this));
        final View website = view.findViewById(R.id.website);
        website.setOnClickListener(new WebsiteClickListener(this));

        // First attachment check after 2000 ms; SplashDelayHandler retries every 1000 ms while
        // getActivity returns null.
        delayHandler.sendEmptyMessageDelayed(0, 2000L);

        return view;
    }

    @Override
    public void onDestroy() {
        // A destroyed splash never attaches again, so its pending checks are dropped.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
