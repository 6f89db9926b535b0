/*
 * Binds one category's apps to list rows. For each app it shows how many category entries
 * PermissionSummary counts as granted and how many remain. getView reads each row's markers from
 * states, which notifyDataSetChanged rebuilds. states holds only nulls until that call, so it must
 * come before rows are drawn, as AppListFragment.bindAdapter does. riskLevel picks the counts and
 * the wording, and each row posts an AppListIconTask to the application handler for its icon.
 */
package com.ellelix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.PackageSummary;

import java.util.Arrays;

// Adapter to bind AuditResult details to App list
class AppListAdapter extends BaseAdapter {
	final private ElleLixApplication app;
	final private LayoutInflater inflater;
	final private String criticalFormat;
	final private String otherFormat;
	/**
	 * A shallow copy of the caller's array, so later reordering of that array does not move rows.
	 */
	final private PackageSummary[] apps; // displayed apps
	private AppItemState[] states;
	/**
	 * Every getView call overwrites this with the wording for riskLevel.
	 */
	String headerText = "";
	private final int riskLevel;
	Context context;
	
	public AppListAdapter (Context activity, PackageSummary[] data, int riskLevel, Context theContext) {
		this.app = ((ElleLixApplication)((Activity)activity).getApplication());
		this.inflater = ((Activity)activity).getLayoutInflater();
		this.criticalFormat = activity.getResources().getString(R.string.appListCritInfo);
		this.otherFormat = activity.getResources().getString(R.string.appListOtherInfo);
		this.riskLevel = riskLevel;
		this.apps = Arrays.copyOf(data, data.length);
		this.states = new AppItemState[apps.length];
    	context = theContext;
	}
	
	@Override
	public int getCount() {
		return apps.length;
	}

	@Override
	public Object getItem(int position) {
		return apps[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused as they are, so the text fields and marker visibility are all
		// set again below.
		if (v == null) {
			v = inflater.inflate(R.layout.item_app, parent, false);
		}

		ImageView iconView = (ImageView) v.findViewById(R.id.appIcon);
		TextView nameView = (TextView) v.findViewById(R.id.appName);
		TextView critRisksView = (TextView) v.findViewById(R.id.appCritRisks);
		TextView otherRisksView = (TextView) v.findViewById(R.id.appOtherRisks);
		TextView critTextView = (TextView) v.findViewById(R.id.appCritText);
		TextView otherTextView = (TextView) v.findViewById(R.id.appOtherText);
		TextView thirdView = (TextView) v.findViewById(R.id.appThirdParty);
		TextView sysView = (TextView) v.findViewById(R.id.appNative);
		PackageSummary psum = apps[position];
		AppItemState state = states[position];
		
		// thirdView marks row 0 when it is not a system app. sysView marks the last non-system row
		// before the first system app.
		thirdView.setVisibility(state.firstOfList ? View.VISIBLE : View.GONE);
		sysView.setVisibility(state.firstInGroup ? View.VISIBLE : View.GONE);
		
		// Filter to correct risk type
		int nAllRisks = 0;
		int nCritRisks = 0;
		String critPlural = "";
		String critVerb = "";
		String shortName = "";
		// The granted count comes from PermissionSummary for this riskLevel; the total comes from
		// the matching entries array in the switch.
		nCritRisks = PermissionSummary.countGrantedPermissions(psum, riskLevel);
		switch (this.riskLevel) {

		// Any level outside 1..6, such as 10 or 11, counts all entries, uses the general header
		// and leaves shortName empty.
		default:
			nAllRisks = psum.allEntries.length;
			this.headerText = context.getString(R.string.generalAccess);
			break;
			
		case 1:
			nAllRisks = psum.type1Entries.length;
			this.headerText = context.getString(R.string.accessesGPS);
			shortName = context.getString(R.string.shortNameGPS);
			break;

		case 2:
			nAllRisks = psum.type2Entries.length;
			this.headerText = context.getString(R.string.accessesNetwork);
			shortName = context.getString(R.string.shortNameNetwork);
			break;

		case 3:
			nAllRisks = psum.type3Entries.length;
			this.headerText = context.getString(R.string.accessesFiles);
			shortName = context.getString(R.string.shortNameFiles);
			break;

		case 4:
			nAllRisks = psum.type4Entries.length;
			this.headerText = context.getString(R.string.accessesRecording);
			shortName = context.getString(R.string.shortNameRecording);
			break;

		case 5:
			nAllRisks = psum.type5Entries.length;
			this.headerText = context.getString(R.string.accessesSystem);
			shortName = context.getString(R.string.shortNameSystem);
			break;

		case 6:
			nAllRisks = psum.type6Entries.length;
			this.headerText = context.getString(R.string.accessesBot);
			shortName = context.getString(R.string.shortNameBot);
			break;

		}

		// Only a count of exactly one gives singular wording: 1 yields "" and "allows", while 0 or
		// 3 yield "s" and "allow".
		critPlural = nCritRisks == 1 ? "" : "s";
		critVerb = nCritRisks == 1 ? "allows" : "allow";
		// e.g. 7 entries with 2 granted leaves 5 others.
		int otherRisks = nAllRisks - nCritRisks;
		String otherPlural = otherRisks == 1 ? "" : "s";

		// Format main risk string
		String critInfo = String.format(criticalFormat, critPlural, critVerb, this.headerText);
		String critOther = String.format(otherFormat, shortName, otherPlural);

		// Set icon
		AppListIconTask iconTask = new AppListIconTask(this, iconView);
		// Posted to the application handler with the same what value as the other icon requests.
		// AppListIconTask.run later sets this row's iconView.
		iconTask.packageName = psum.packageName;
		Message msg = Message.obtain();
		msg.what = 131074;
		msg.obj = iconTask;
		this.app.handler.sendMessage(msg);

		// Bind other data to item view UI elements
		String critRiskString = nCritRisks > 9 ? Integer.toString(nCritRisks) : "  ".concat(Integer.toString(nCritRisks));
		String otherRiskString = otherRisks > 9 ? Integer.toString(otherRisks) : "  ".concat(Integer.toString(otherRisks));
		nameView.setText(psum.appLabel);
		critRisksView.setText(critRiskString);
		critTextView.setText(critInfo);
		otherRisksView.setText(otherRiskString);
		otherTextView.setText(critOther);

		return v;
	}
	
	// Trigger to refresh item states
	@Override
	public void notifyDataSetChanged () {
		// Fresh state objects on every call, so flags from an earlier call never carry over.
		for (int i = 0; i < this.states.length; i++) {
			this.states[i] = new AppItemState(this);
			this.states[i].app = apps[i];
		}

		if (this.states.length > 0) {
			// firstOfList is set only when row 0 is not a system app.
			if (!this.states[0].app.isSystem) this.states[0].firstOfList = true;

			// Flags the row before the first non-system to system boundary and stops. e.g. user,
			// user, system, user, system flags only row 1. When no system app follows a non-system
			// app, no row is flagged.
			for (int i = 0; i < this.states.length - 1; i++) {
				if (!this.states[i].app.isSystem && this.states[i + 1].app.isSystem) {
					this.states[i].firstInGroup = true;
					break;
				}
			}
		}
		
		// Called last, so the list redraws with the new states.
		super.notifyDataSetChanged();
	}

}
