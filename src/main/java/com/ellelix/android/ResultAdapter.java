/*
 * Lists audited apps grouped by category. The constructor wraps each PackageSummary in a
 * ListEntry, sorts the entries with ListEntryComparator and gives a label to the first entry of
 * each run that shares a first tag. getView shows a group header for labelled entries, posts a
 * ResultIconTask for the icon, writes a PermissionSummary text, and wires the row's button to
 * ResultsFragment.openDetails through ResultClickListener. Labels are computed only once, in the
 * constructor, so new data needs a new adapter.
 */
package com.ellelix.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.PackageSummary;

import java.util.Arrays;

class ResultAdapter extends BaseAdapter {
	Context context;
	
	private final ElleLixApplication app;
	private final LayoutInflater inflater;
	ResultsFragment listener; // to send details click to parent
	String appsSuffix;
	String otherLabel;
	
	private ListEntry[] items; // copy of permission summary data, sorted by app groups
	private View measureView; // to measure text height for sizing risk summary
	
	public ResultAdapter (Context activity, PackageSummary[] data, ResultsFragment frag) {
		this.context = activity;	
		this.app = ((ElleLixApplication)((Activity)activity).getApplication());
		this.inflater = ((Activity)activity).getLayoutInflater();
		this.listener = frag;
		
		Resources r = activity.getResources();
		this.appsSuffix = r.getString(R.string.appsSuffix);
		this.otherLabel = r.getString(R.string.otherApps);

		// Initialise data items
		this.items = new ListEntry[data.length];
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = new ListEntry(this);
			this.items[i].appInfo = data[i];
			// null means no group header. Labels are assigned only after sorting.
			this.items[i].label = null;
		}
		
		// Sort items to put together by category
		Arrays.sort(this.items, new ListEntryComparator(this));
		
		// Set labels
		if (this.items.length > 0) {
			// The first entry always starts a group, labelled with its first tag, or otherLabel
			// when it has no tags.
			String[] perms = this.items[0].appInfo.tags;
			this.items[0].label = perms.length > 0 ? perms[0] : this.otherLabel;
		}
		// An entry is labelled only when its first tag differs, ignoring case, from the previous
		// entry's. e.g. first tags "gps", "GPS", "net" label rows 0 and 2 only. Entries without
		// tags count as otherLabel, so a run of them gets one header.
		for (int i = 1; i < this.items.length; i++) {
			String[] prev = this.items[i - 1].appInfo.tags;
			String[] curr = this.items[i].appInfo.tags;
			String prevFirst = prev.length > 0 ? prev[0] : this.otherLabel;
			String currFirst = curr.length > 0 ? curr[0] : this.otherLabel;
			if (!prevFirst.equalsIgnoreCase(currFirst))
				this.items[i].label = currFirst;
		}

		// Get dummy view used to measure text size
		this.measureView = ((Activity)activity).getLayoutInflater().inflate(R.layout.item_result, null);
	}

	@Override
	public int getCount() {
		return this.items.length;
	}

	@Override
	public Object getItem(int position) {
		return this.items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = this.inflater.inflate(R.layout.item_result, parent, false);
		}

		View noneTag = v.findViewById(R.id.tagNone);
		View groupTag = v.findViewById(R.id.tagGroup);
		TextView tagView = (TextView) v.findViewById(R.id.tagName);
		TextView nameView = (TextView) v.findViewById(R.id.resAppName);
		ImageView iconView = (ImageView) v.findViewById(R.id.resIcon);
		TextView riskView = (TextView) v.findViewById(R.id.resReasons);
		Button detailButton = (Button) v.findViewById(R.id.actionButton);
		TextView tv = (TextView) this.measureView.findViewById(R.id.resReasons);
		float size = tv.getTextSize();
		// The text size is reset on each bind from the detached measure view, so a recycled row
		// gets the layout's size back.
		riskView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		ListEntry entry = this.items[position];
		PackageSummary p = entry.appInfo;

		// e.g. label "gps" shows as "GPS" followed by a space and appsSuffix.
		if (entry.label != null) {
			noneTag.setVisibility(View.GONE);
			groupTag.setVisibility(View.VISIBLE);
			tagView.setText(entry.label.toUpperCase() + " " + this.appsSuffix);
		}
		else {
			noneTag.setVisibility(View.VISIBLE);
			groupTag.setVisibility(View.GONE);
		}

		// Set icon
		ResultIconTask iconTask = new ResultIconTask(this, iconView);
		// Posted to the application handler with the same what value as the other icon requests.
		// ResultIconTask.run later sets this row's iconView.
		iconTask.packageName = p.packageName;
		Message msg = Message.obtain();
		msg.what = 131074;
		msg.obj = iconTask;
		this.app.handler.sendMessage(msg);

		nameView.setText(p.appLabel); // app name
		// Passes true where AppDetailFragment2 passes false, so this list gets buildSummary's
		// other form.
		String explain = PermissionSummary.buildSummary(this.context, p, true);
		riskView.setText(explain); 
		// A new listener on every bind, so a recycled row's button opens the app the row now
		// shows.
		detailButton.setOnClickListener(new ResultClickListener(this, p));
		
		return v;
	}
}
