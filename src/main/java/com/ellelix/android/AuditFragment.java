/*
 * Shows the privacy audit screen: six category cards with app counts, two more list cards, a scan
 * button, a help button and toggles for notifications and data sharing. onCreateView finds the
 * views and gives each one a small listener object that holds this fragment and calls back into it
 * or into MainActivity. refresh and showPermission bracket a result. refresh shows the progress
 * bar, disables the scan button and the eight list cards, and blanks the counts. showPermission
 * stores the AuditResult, hides the bar, fills the counts and re-enables those buttons. The two
 * toggles update their label and icon and save the new state to shared preferences.
 */
package com.ellelix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.ellelix.android.packages.AuditResult;
import com.ellelix.privacyapp.R;

public class AuditFragment extends AbstractAppFragment {
    /**
     * Card views; each of the six category cards contains its own count text view, looked up
     * inside it.
     */
    private LinearLayout gpsButton;
    private LinearLayout networkButton;
    private LinearLayout fileButton;
    private LinearLayout recordingButton;
    private LinearLayout systemButton;
    private LinearLayout botButton;
    private TextView gpsCount;
    private TextView networkCount;
    private TextView filesCount;
    private TextView recordingCount;
    private TextView systemCount;
    private TextView botCount;
    private TextView sharingLabel;
    private TextView notificationLabel;
    private LinearLayout runScanButton;
    private LinearLayout enabledButton;
    private LinearLayout disabledButton;
    private LinearLayout sharingButton;
    private LinearLayout helpButton;
    private LinearLayout notificationButton;
    private ImageView sharingImage;
    private ImageView notificationImage;
    private ProgressBar progressBar;
    /**
     * Set in onCreateView; the toggle listeners read the current notification and sharing states
     * from it.
     */
    ElleLixApplication elleLixApplication;
    /**
     * Latest result; null until showPermission first runs, and refresh does not clear it, so
     * isAuditReady stays true after the first result.
     */
    AuditResult auditResult;

    /**
     * Parsed once; the help intent built from it in onCreateView is handed to HelpListener.
     */
    Uri helpUri = Uri.parse("https://support.example/hc/en-us/categories/200182396-Privacy-App");


    // Builds the audit view and wires up its buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_audit, container, false);

        // Cast assumes the host application class is ElleLixApplication; any other class throws
        // ClassCastException.
        elleLixApplication = (ElleLixApplication) getActivity().getApplication();

        // Button init
        runScanButton = (LinearLayout) view.findViewById(R.id.runScanButton);
        enabledButton = (LinearLayout) view.findViewById(R.id.enabledBtn);
        disabledButton = (LinearLayout) view.findViewById(R.id.disabledBtn);
        sharingButton = (LinearLayout) view.findViewById(R.id.sharingButton);
        helpButton = (LinearLayout) view.findViewById(R.id.helpButton);
        notificationButton = (LinearLayout) view.findViewById(R.id.notificationButton);

        gpsButton = (LinearLayout) view.findViewById(R.id.gpsBtn);
        networkButton = (LinearLayout) view.findViewById(R.id.networkBtn);
        fileButton = (LinearLayout) view.findViewById(R.id.fileBtn);
        recordingButton = (LinearLayout) view.findViewById(R.id.recordingBtn);
        systemButton = (LinearLayout) view.findViewById(R.id.systemBtn);
        botButton = (LinearLayout) view.findViewById(R.id.botBtn);

        // Count init
        gpsCount = (TextView) gpsButton.findViewById(R.id.gpsCount);
        networkCount = (TextView) networkButton.findViewById(R.id.networkCount);
        recordingCount = (TextView) recordingButton.findViewById(R.id.recordingCount);
        filesCount = (TextView) fileButton.findViewById(R.id.filesCount);
        systemCount = (TextView) systemButton.findViewById(R.id.systemCount);
        botCount = (TextView) botButton.findViewById(R.id.botCount);

        // Label init
        sharingLabel = (TextView) sharingButton.findViewById(R.id.sharLabel);
        notificationLabel = (TextView) notificationButton.findViewById(R.id.notificationLabel2);
        sharingImage = (ImageView) sharingButton.findViewById(R.id.sharingImage);
        notificationImage = (ImageView) notificationButton.findViewById(R.id.notificationImage);

        // Run scan button listener
        runScanButton.setOnClickListener(new RunScanListener(this));

        // Each card listener keeps this fragment and passes a fixed category number to
        // MainActivity.showAppList.
        gpsButton.setOnClickListener(new GpsCardListener(this));
        networkButton.setOnClickListener(new NetworkCardListener(this));
        fileButton.setOnClickListener(new FileCardListener(this));
        recordingButton.setOnClickListener(new RecordingCardListener(this));
        systemButton.setOnClickListener(new SystemCardListener(this));
        botButton.setOnClickListener(new BotCardListener(this));
        enabledButton.setOnClickListener(new EnabledCardListener(this));
        disabledButton.setOnClickListener(new DisabledCardListener(this));

        // Built once here and reused for every help tap.
        Intent helpIntent = new Intent(Intent.ACTION_VIEW, helpUri);

        helpButton.setOnClickListener(new HelpListener(this, helpIntent));

        // The starting toggle state comes from the application object; the setter also writes that
        // value back to shared preferences, so opening the screen saves it again.
        if ( elleLixApplication.areNotificationsEnabled() ) {
            setNotificationsEnabled(true);
        } else {
            setNotificationsEnabled(false);
        }

        notificationButton.setOnClickListener(new NotificationToggleListener(this));

        if ( elleLixApplication.isDataSharingEnabled() ) {
            setDataSharingEnabled(true);
        } else {
            setDataSharingEnabled(false);
        }

        sharingButton.setOnClickListener(new DataSharingToggleListener(this));

        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f,Animation.RELATIVE_TO_SELF, .5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(5000);
        // Its starting visibility is whatever the layout gives it; refresh shows it and
        // showPermission hides it.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void showPermission(AuditResult auditResult) {
        // A detached fragment has no activity and its views may be gone, so the result is dropped
        // rather than stored.
        if ( getActivity() == null ) return;
        this.auditResult = auditResult;
        // Any exception from the view updates is logged and swallowed; since the bar is hidden
        // first, a throw inside showAuditCounts leaves the bar gone and skips the re-enable steps.
        try {
            progressBar.setVisibility(View.GONE);
            showAuditCounts();

            runScanButton.setEnabled(true);
            gpsButton.setEnabled(true);
            networkButton.setEnabled(true);
            fileButton.setEnabled(true);
            recordingButton.setEnabled(true);
            systemButton.setEnabled(true);
            botButton.setEnabled(true);
            enabledButton.setEnabled(true);
            disabledButton.setEnabled(true);

        } catch ( Exception e ) {
            Log.e("Privacy App", "Error on audit completion");
        }
    }

    /**
     * True once any result has been stored; nothing here sets it back to null.
     */
    boolean isAuditReady() {
        return auditResult != null;
    }

    // Saves state, marking that this is not a detail screen
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("fromDetail", false);
        super.onSaveInstanceState(outState);
    }

    // Registers this fragment with the activity
    @Override
    public void onResume() {
        // The super call must come first; then the fragment passes itself to
        // MainActivity.sendHandlerMessage, which relies on the host being a MainActivity.
        super.onResume();
        ((MainActivity)getActivity()).sendHandlerMessage(this);
    }

    /**
     * Disables the scan button and the eight list cards so no second scan or list opens while
     * waiting; the toggles and help button stay active.
     */
    @Override
    public void refresh() {

        progressBar.setVisibility(View.VISIBLE);

        runScanButton.setEnabled(false);
        gpsButton.setEnabled(false);
        networkButton.setEnabled(false);
        fileButton.setEnabled(false);
        recordingButton.setEnabled(false);
        systemButton.setEnabled(false);
        botButton.setEnabled(false);
        enabledButton.setEnabled(false);
        disabledButton.setEnabled(false);

        resetCounts();
    }


    /**
     * Updates label and icon, then stores the value under "notifications" in the private
     * preferences file named by the app_name string; apply writes in the background. A null
     * argument throws on unboxing at the if.
     */
    void setNotificationsEnabled(Boolean enabled) {
        if (enabled) {
            notificationLabel.setText(R.string.onIsOn);
            notificationImage.setImageResource(R.drawable.button_enabled_selector);

        } else {
            notificationLabel.setText(R.string.offIsOff);
            notificationImage.setImageResource(R.drawable.button_disabled_selector);
        }

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("notifications", enabled);
        editor.apply();
    }

    /**
     * Same pattern as setNotificationsEnabled, under the key "dataSharing"; the off state uses the
     * sharing_pressed icon.
     */
    void setDataSharingEnabled(Boolean enabled) {
        if (enabled) {
            sharingLabel.setText(R.string.sharingButtonOn);
            sharingImage.setImageResource(R.drawable.sharing);
        } else {
            sharingLabel.setText(R.string.sharingButtonOff);
            sharingImage.setImageResource(R.drawable.sharing_pressed);
        }

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("dataSharing", enabled);
        editor.apply();
    }

    /**
     * Each count is the length of one array in the stored result, so a gpsApps array of 4 entries
     * shows "4"; every array must be non-null. With no result all counts read "--".
     */
    void showAuditCounts() {
        if (auditResult == null) {
            resetCounts();
        } else {
            gpsCount.setText(Integer.toString(auditResult.gpsApps.length));
            networkCount.setText(Integer.toString(auditResult.networkApps.length));
            filesCount.setText(Integer.toString(auditResult.filesApps.length));
            recordingCount.setText(Integer.toString(auditResult.recordingApps.length));
            systemCount.setText(Integer.toString(auditResult.systemApps.length));
            botCount.setText(Integer.toString(auditResult.botApps.length));
        }
    }

    /**
     * The "--" placeholder marks counts as unknown, both before any result and while refresh is
     * waiting for one.
     */
    void resetCounts() {
        gpsCount.setText("--");
        networkCount.setText("--");
        filesCount.setText("--");
        recordingCount.setText("--");
        systemCount.setText("--");
        botCount.setText("--");
    }
}
