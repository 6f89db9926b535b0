/*
 * Shows one app's audit details: icon, name, origin, dates, enabled status, a summary and a
 * permission list filtered by filterMode. MainActivity is told of the fragment in onResume.
 * showPermission then stores the AuditResult, calls bindDetails and leaves the wait state that
 * refresh enters. packageName and filterMode must be set through their setters, or restored from
 * the saved Bundle, before binding, because bindDetails looks the app up by name.
 * ActionClickListener and FullReportClickListener handle the buttons and directly read or replace
 * riskList, riskAdapter, fullReportButton and fullReport.
 */
package com.ellelix.android;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellelix.android.packages.AuditResult;
import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// This fragment shows the permission audit details for one app
public class AppDetailFragment2 extends AbstractAppFragment {
	/**
	 * riskList, riskAdapter, iconView, fullReportButton, fullReport and filterMode are
	 * package-private because the listener and icon task classes read or replace them directly.
	 */
	ListView riskList;
	PermissionAdapter riskAdapter;
	ImageView iconView;
	private ImageView enabledView;
	private TextView nameView;
	private TextView warningsView;
	private TextView updatedView;
	private TextView originView;
	private TextView installedView;
	private Button actionButton;
	Button fullReportButton;
	private ProgressBar progressBar;
	
	private String packageName; // package name selected by user
	private AuditResult auditResult; // parent audit info
	
	private ElleLixApplication app;
	/**
	 * A second inflation of the same layout with no parent, so it is never attached. It is read
	 * only for the text size that the layout gives appWarnings.
	 */
	private View measureView;

	/**
	 * Modes 10 and 11 are also used, and they hide the full report button. Any value outside 1..6
	 * leaves the category name empty in bindDetails.
	 */
	int filterMode = 0; // 1..6 = GPS/Network/Files/Recording/System/Bot
	/**
	 * FullReportClickListener toggles this flag. While it is true, the next click switches the
	 * list to the mode-10 adapter.
	 */
	boolean fullReport; // true while the filtered list is shown
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (ElleLixApplication) getActivity().getApplication();
		// After a recreation, the package and filter come back from onSaveInstanceState.
		if (savedInstanceState != null) {
			packageName = savedInstanceState.getString("packageName");
			filterMode = savedInstanceState.getInt("filterMode");
		}
		View v;
		v = inflater.inflate(R.layout.fragment_appdetail, container, false);
		
		riskList = (ListView) v.findViewById(R.id.riskList);
		// A transparent ColorDrawable as selector, so tapped rows get no highlight.
		riskList.setSelector(new ColorDrawable(0));
		iconView = (ImageView) v.findViewById(R.id.appIcon);
		enabledView = (ImageView) v.findViewById(R.id.appEnabled);
		nameView = (TextView) v.findViewById(R.id.appName);
		warningsView = (TextView) v.findViewById(R.id.appWarnings);
		updatedView = (TextView) v.findViewById(R.id.lastUpdated);
		originView = (TextView) v.findViewById(R.id.appOrigin);
		installedView = (TextView) v.findViewById(R.id.dateInstalled);
		actionButton = (Button) v.findViewById(R.id.actionButton);
		fullReportButton = (Button) v.findViewById(R.id.fullReportButton);
		progressBar = (ProgressBar) v.findViewById(R.id.progress);

		measureView = inflater.inflate(R.layout.fragment_appdetail, null);
		
		// bindDetails gives modes 10 and 11 no category name, and the button is hidden for them.
		if (filterMode == 10 || filterMode == 11)
			fullReportButton.setVisibility(View.GONE);
		else
			fullReportButton.setVisibility(View.VISIBLE);
		// Each new view starts in the filtered state, so the first full-report click switches to
		// the mode-10 list.
		fullReport = true;
		
		return v;
	}

    public void setFilterMode (int mode) {
    	this.filterMode = mode;
    }
    
	// Called with the audit result
	@Override
	public void showPermission (AuditResult audit) {
		// A result that arrives while the fragment is detached is dropped. Without an activity,
		// the getString calls and the MainActivity cast in bindDetails would fail.
		if (getActivity() != null) {
			auditResult = audit;
			bindDetails();
			actionButton.setEnabled(true);
			fullReportButton.setEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void setPackageName (String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putString("packageName", packageName);
		state.putInt("filterMode", filterMode);
		// These keys must match the ones read back in onCreateView.
		super.onSaveInstanceState(state);
	}
	
	// Registers this fragment with MainActivity
	@Override
	public void onResume() {
		super.onResume();
		
		MainActivity main = (MainActivity) getActivity();
    	main.sendHandlerMessage(this);
	}
	
	// Go into wait state
	@Override
	public void refresh () {
		// Both buttons stay disabled until showPermission runs again.
		progressBar.setVisibility(View.VISIBLE);
		actionButton.setEnabled(false);
		fullReportButton.setEnabled(false);
	}
	
	// Bind data to UI elements
	void bindDetails () {
		// Before the first result arrives there is nothing to bind.
		if (auditResult == null) return;

		PackageSummary psum = auditResult.packages.get(packageName);
		// The selected package is absent from this result, so the screen is left through goBack
		// instead of being filled.
		if (psum == null) {
			MainActivity main = ((MainActivity) getActivity());
			main.goBack();
			return;
		}
		
		// Set action button
		actionButton.setOnClickListener(new ActionClickListener(this, psum));

		// Set full report button
		String hideFormat = getActivity().getString(R.string.fullReportHide);
		// Stays empty for modes outside 1..6, such as 10 and 11.
		String categoryName = "";
		switch (this.filterMode) {
		case 1: categoryName = getActivity().getString(R.string.shortNameGPS); break;
		case 2: categoryName = getActivity().getString(R.string.shortNameNetwork); break;
		case 3: categoryName = getActivity().getString(R.string.shortNameFiles); break;
		case 4: categoryName = getActivity().getString(R.string.shortNameRecording); break;
		case 5: categoryName = getActivity().getString(R.string.shortNameSystem); break;
		case 6: categoryName = getActivity().getString(R.string.shortNameBot); break;
		}
		// The listener receives the format and the category name now and builds the button text
		// only when clicked.
		fullReportButton.setOnClickListener(new FullReportClickListener(this, psum, hideFormat, categoryName));

		// Bind list with the current filter
		riskAdapter = new PermissionAdapter(getActivity(), psum, this.filterMode);
		// The adapter is built with the current filterMode, so the list starts with the filtered
		// view.
		riskList.setAdapter(riskAdapter);
	
		// App summary
		String summary = PermissionSummary.buildSummary(getActivity(), psum, false);
		warningsView.setText(summary);
		TextView tv = (TextView) measureView.findViewById(R.id.appWarnings);
		float textSize = tv.getTextSize();
		// The size is reapplied in pixels from the detached copy, so each bind uses the layout's
		// own size for appWarnings.
		warningsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		// Icon
		DetailIconTask iconTask = new DetailIconTask(this);
		// The icon task is posted as msg.obj to the application handler, using the same what value
		// as the other icon requests here. DetailIconTask.run later sets iconView, but only when
		// an icon was loaded.
		iconTask.packageName = psum.packageName;
		Message msg = Message.obtain();
		msg.what = 131074;
		msg.obj = iconTask;
		((ElleLixApplication) getActivity().getApplication()).handler.sendMessage(msg);
		
		// App name
		String u = psum.appLabel.concat(" Details").toUpperCase();
		// The label gets a suffix and is upper-cased in the default locale, e.g. "Maps" becomes
		// "MAPS DETAILS".
		nameView.setText(u);

		// App origin
		String origin = psum.installerName.equals("default") ? getResources().getString(R.string.unknownAPK) : psum.installerName;
		// An installerName of "default" is shown as the unknown-APK string; any other name is
		// shown as it is.
		originView.setText(origin);
		
		// Last updated and install dates
		DateFormat d = SimpleDateFormat.getDateTimeInstance();
		// Date reads both times as milliseconds since the epoch, and the formatter uses the
		// default locale's date and time style.
		Date dVal = new Date(psum.lastUpdateTime);
		updatedView.setText(d.format(dVal));
		dVal = new Date(psum.firstInstallTime);
		installedView.setText(d.format(dVal));

		// Enabled / disabled status
		enabledView.setImageResource(psum.enabled ? R.drawable.check_green_status : R.drawable.cross_red_status);
	}
}
