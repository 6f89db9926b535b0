/*
 * Shows one package's details from an audit result. The package to show is set by setPackageName
 * before the fragment is displayed, and it survives recreation through the saved state. On each
 * resume the fragment asks for data through MainActivity.sendHandlerMessage and then waits with a
 * progress bar. showPermission then stores the result and calls bindDetails, which fills every
 * view from the PackageSummary stored under packageName. Trust choices go through saveTrust to the
 * local database and the API client.
 */
package com.ellelix.android;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellelix.android.packages.AuditResult;
import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;

import java.text.DateFormat;
import java.util.Date;

public class AppDetailFragment extends AbstractAppFragment
{
	ImageView appIcon;
	private ImageView enabledIcon;
	private TextView nameView;
	private TextView riskView;
	private TextView warningsView;
	private TextView updatedView;
	private TextView originView;
	private TextView installedView;
	private TextView helpView;
	private Button uninstallButton;
	private Button disableButton;
	private RadioGroup trustGroup;
	private RadioButton trustNoButton;
	private RadioButton trustIdkButton;
	private RadioButton trustYesButton;
	private ProgressBar progressBar;

	/**
	 * Key into scanResult.packages. It is set by setPackageName or restored in onCreateView, and
	 * is written to the saved state in onSaveInstanceState.
	 */
	private String packageName;

	/**
	 * Latest audit result passed to showPermission. While it is null, bindDetails leaves every
	 * view untouched.
	 */
	private AuditResult scanResult;

	ElleLixApplication app;
	/**
	 * Second, detached inflation of the same layout. bindDetails only reads the layout's default
	 * warnings text size from it.
	 */
	private View inflatedView;

	/**
	 * Writes only the trust column, under the package name, to the local database, then reports
	 * the change to the API client. The caller must set info.trust before calling.
	 */
	void saveTrust(PackageSummary info)
	{
		ContentValues values = new ContentValues();
		values.put("trust", info.trust);
		app.database.saveAppLocal(info.packageName, values);
		app.apiClient.reportTrustChange(info);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// After a recreation, packageName comes back from the state saved in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			packageName = savedInstanceState.getString("packageName");
		}

		// Cached for the database, the API client and the data-sharing preference. This needs the
		// fragment attached to an activity.
		app = (ElleLixApplication)getActivity().getApplication();

		// Inflate the layout container.
		final View rootView = inflater.inflate(
				R.layout.fragment_action, container, false);

		appIcon = (ImageView)rootView.findViewById(R.id.appIcon);

		enabledIcon = (ImageView)rootView.findViewById(R.id.appEnabled);
		nameView = (TextView)rootView.findViewById(R.id.appName);
		riskView = (TextView)rootView.findViewById(R.id.appRisk);
		warningsView = (TextView)rootView.findViewById(R.id.appWarnings);
		updatedView = (TextView)rootView.findViewById(R.id.lastUpdated);
		originView = (TextView)rootView.findViewById(R.id.appOrigin);
		installedView = (TextView)rootView.findViewById(R.id.dateInstalled);
		helpView = (TextView)rootView.findViewById(R.id.actionHelp);
		uninstallButton = (Button)rootView.findViewById(R.id.uninstallAppButton);
		disableButton = (Button)rootView.findViewById(R.id.disableAppButton);
		trustGroup = (RadioGroup)rootView.findViewById(R.id.trustGroup);
		trustNoButton = (RadioButton)rootView.findViewById(R.id.trustNo);
		trustIdkButton = (RadioButton)rootView.findViewById(R.id.trustIDK);
		trustYesButton = (RadioButton)rootView.findViewById(R.id.trustYes);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

		// The trust radio group is shown only while the data-sharing preference is on; otherwise
		// it keeps the layout's visibility.
		if (app.isDataSharingEnabled())
			trustGroup.setVisibility(View.VISIBLE);

		// Spare copy of the layout, used to read its default text size
		inflatedView = inflater.inflate(R.layout.fragment_action, null);
		return rootView;
	}

	@Override
	public void showPermission(AuditResult result)
	{
		// A result can arrive after the fragment has detached. It is then dropped, because
		// bindDetails needs resources and the activity.
		if (getActivity() != null)
		{
			scanResult = result;
			bindDetails();
			// Re-enables the buttons that refresh disabled and hides its progress bar.
			uninstallButton.setEnabled(true);
			disableButton.setEnabled(true);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saved here so that onCreateView can read it back after the fragment is recreated.
		savedInstanceState.putString("packageName", packageName);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity)getActivity()).sendHandlerMessage(this);
	}

	@Override
	public void refresh()
	{
		// The buttons stay disabled until showPermission binds the new result.
		progressBar.setVisibility(ProgressBar.VISIBLE);
		uninstallButton.setEnabled(false);
		disableButton.setEnabled(false);
	}

	void bindDetails()
	{
		if (scanResult != null)
		{
			// The cast is needed because the packages map is raw and returns Object.
			PackageSummary info = (PackageSummary)scanResult.packages.get(packageName);
			if (info == null)
			{
				// the package is no longer in the scan result
				((MainActivity)getActivity()).goBack();
				return;
			}

			uninstallButton.setOnClickListener(new AppClickListener(this, info));
			// Uninstall is hidden for system packages but still gets a listener.
			uninstallButton.setVisibility(info.isSystem ? View.GONE : View.VISIBLE);
			disableButton.setOnClickListener(new AppActionListener(this, info));


			if (app.isDataSharingEnabled())
			{
				// Clearing first removes any selection left over from the previous bind.
				trustGroup.clearCheck();
				// The trust level: 0 is no, 1 is don't know, 2 is yes. Any other
				// value leaves all three unchecked.
				switch (info.trust)
				{
					case 0:
						trustGroup.check(R.id.trustNo);
						break;
					case 1:
						trustGroup.check(R.id.trustIDK);
						break;
					case 2:
						trustGroup.check(R.id.trustYes);
						break;
				}
				trustNoButton.setOnClickListener(new TrustNoneListener(this, info));
				trustIdkButton.setOnClickListener(new TrustYesListener(this, info));
				trustYesButton.setOnClickListener(new TrustUnknownListener(this, info));
			}

			float originalSize;
			String infoString = getResources().getString(R.string.appDetailInfo);
			int totalFound = info.allEntries.length;
			int grantedCount = PermissionSummary.countGrantedPermissions(info, 10);
			// The second number is the rest of the entries. For example, with 12 entries and 5
			// counted as granted, the string is formatted with 5 and 7.
			String riskInfo = String.format(infoString, grantedCount, totalFound - grantedCount);
			riskView.setText(riskInfo);

			String helpInfo = String.format(getResources().getString(R.string.actionFormat), info.appLabel);
			helpView.setText(helpInfo);

			String warnings = PermissionSummary.buildSummary(getActivity(), info, false);
			warningsView.setText(warnings);
			// getTextSize returns pixels, so setting it back with COMPLEX_UNIT_PX restores exactly
			// the size given in the layout, whatever size was set before.
			originalSize = ((TextView)inflatedView.findViewById(R.id.appWarnings)).getTextSize();
			warningsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);

			// The icon is not loaded here. A holder naming the package and built with this
			// fragment is posted to the application handler with code 131074.
			AppIconHolder iconHolder = new IconUpdateRunnable(this);
			iconHolder.packageName = info.packageName;

			Message message = Message.obtain();
			message.what = 131074;
			message.obj = iconHolder;
			((ElleLixApplication)getActivity().getApplication()).handler.sendMessage(message);

			// For example, the label "Maps" becomes "MAPS CONFIGURATION".
			String nameString = info.appLabel.concat(" configuration").toUpperCase();
			nameView.setText(nameString);

			String origin;
			// An installer name of "default" shows the unknown-APK string; any other name is shown
			// as it is.
			origin = info.installerName.equals("default")
					? getResources().getString(R.string.unknownAPK)
					: info.installerName;
			originView.setText(origin);

			// Show dates in user's default time zone
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			Date date;

			// Both times are epoch milliseconds, formatted in the default locale's date-time
			// style.
			date = new Date(info.lastUpdateTime);
			updatedView.setText(dateFormat.format(date));

			date = new Date(info.firstInstallTime);
			installedView.setText(dateFormat.format(date));

			// The enabled flag picks the status icon and flips the button: an enabled app is
			// offered disable, a disabled app is offered enable.
			enabledIcon.setImageResource(
					info.enabled
							? R.drawable.check_green_status
							: R.drawable.cross_red_status);
			disableButton.setText(info.enabled ? R.string.disableApp : R.string.enableApp);
			disableButton.setCompoundDrawablesWithIntrinsicBounds(
					info.enabled
							? R.drawable.disable_cross
							: R.drawable.enable_check,
					0, 0, 0);
		}
	}
}
