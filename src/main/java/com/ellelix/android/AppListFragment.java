/*
 * Lists the apps of one category chosen by riskLevel; the title and icon are set once when the
 * view is created. MainActivity is told of the fragment in onResume. showPermission then keeps the
 * AuditResult in appData and calls bindAdapter, which picks the matching array and builds an
 * AppListAdapter. Until then, refresh keeps the list disabled and the progress bar shown. The
 * scroll position saved in onPause is restored on the next bind, unless setRiskLevel has set
 * resetScroll. AppListItemClickListener handles row clicks and reads adapter and riskLevel
 * directly.
 */
package com.ellelix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellelix.android.packages.AuditResult;
import com.ellelix.privacyapp.R;

// This fragment shows a list of all apps who have permission to perform
// an operation specified by this.riskLevel: 1 = GPS, 2 = Network etc.
public class AppListFragment extends AbstractAppFragment {
	private ListView listView;
		
	private ProgressBar progressBar;
	AppListAdapter adapter; // displayed apps, based on type

	/**
	 * First visible row, saved in onPause and restored by bindAdapter.
	 */
	int scrollPosition;
	/**
	 * Set by setRiskLevel so a newly chosen category does not restore the old position; cleared
	 * after each bind.
	 */
	boolean resetScroll;
    int riskLevel; // 1..6 = GPS, Network etc., 10/11 = enabled/disabled apps
    AuditResult appData;
    /**
     * Passed to each new AppListAdapter for string lookups, and taken again from getActivity in
     * onResume.
     */
    private Context context;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
		// After a recreation, riskLevel comes back from the state saved in onSaveInstanceState.
		if (savedInstanceState != null)
			riskLevel = savedInstanceState.getInt("riskLevel");
		View v = inflater.inflate(R.layout.fragment_applist, container, false);

		TextView riskLevelView = (TextView) v.findViewById(R.id.riskLevel);
		ImageView categoryIcon = (ImageView) v.findViewById(R.id.categoryIcon);
		// A level with no case here keeps the layout's own title and icon.
		switch (riskLevel) {

			case 1:
				riskLevelView.setText(R.string.gpsAppsTitle);
				categoryIcon.setImageResource(R.drawable.gps);
				break;

			case 2:
				riskLevelView.setText(R.string.networkAppsTitle);
				categoryIcon.setImageResource(R.drawable.network);
				break;

			case 3:
				riskLevelView.setText(R.string.filesAppsTitle);
				categoryIcon.setImageResource(R.drawable.storage);
				break;

			case 4:
				riskLevelView.setText(R.string.recordingAppsTitle);
				categoryIcon.setImageResource(R.drawable.record);
				break;

			case 5:
				riskLevelView.setText(R.string.systemAppsTitle);
				categoryIcon.setImageResource(R.drawable.settings);
				break;

			case 6:
				riskLevelView.setText(R.string.botAppsTitle);
				categoryIcon.setImageResource(R.drawable.act);
				break;

			case 10:
				riskLevelView.setText(R.string.enabledAppsTitle);
				categoryIcon.setImageResource(R.drawable.enabled);
				break;

			case 11:
				riskLevelView.setText(R.string.disabledAppsTitle);
				categoryIcon.setImageResource(R.drawable.disabled);
				break;

		}
		// The title colour is the same for every level.
		riskLevelView.setTextColor(getResources().getColor(R.color.allRisks));
		listView = (ListView) v.findViewById(R.id.appList);
		listView.setOnItemClickListener(new AppListItemClickListener(this));
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		
		return v;
	}
	
	public void setRiskLevel (int level) {
		this.riskLevel = level;
		resetScroll = true;
	}
	
	// Called with the audit result
	@Override
	public void showPermission (AuditResult audit) {
		// A result that arrives while the fragment is detached is dropped, since bindAdapter needs
		// the activity.
		if (getActivity() != null) {
			appData = audit;
			bindAdapter();
			listView.setEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putInt("riskLevel", riskLevel);
		super.onSaveInstanceState(state);
	}

	// Registers this fragment with MainActivity
	@Override
	public void onResume() {
		super.onResume();

		context = getActivity();
        MainActivity main = (MainActivity) getActivity();
		main.sendHandlerMessage(this);
	}
	
	// Remember the scroll position
	@Override
	public void onPause() {
		// Saved so that a later bindAdapter can return the list to this row.
		scrollPosition = listView.getFirstVisiblePosition();
		super.onPause();
	}

	// Go into wait state
	@Override
    public void refresh () {
		progressBar.setVisibility(View.VISIBLE);
    	listView.setEnabled(false);
  }
	
	// Bind data items to UI elements
	void bindAdapter () {
		// No result yet, so there is nothing to bind.
		if (appData == null) return;
		
		// Each level uses its own AuditResult array; levels 10 and 11 use the enabled and disabled
		// app lists.
		switch (riskLevel) {

			case 1:
				adapter = new AppListAdapter(getActivity(), appData.gpsApps, riskLevel, context);
				break;

			case 2:
				adapter = new AppListAdapter(getActivity(), appData.networkApps, riskLevel, context);
				break;

			case 3:
				adapter = new AppListAdapter(getActivity(), appData.filesApps, riskLevel, context);
				break;

			case 4:
				adapter = new AppListAdapter(getActivity(), appData.recordingApps, riskLevel, context);
				break;

			case 5:
				adapter = new AppListAdapter(getActivity(), appData.systemApps, riskLevel, context);
				break;

			case 6:
				adapter = new AppListAdapter(getActivity(), appData.botApps, riskLevel, context);
				break;

			case 10:
				adapter = new AppListAdapter(getActivity(), appData.enabledApps, riskLevel, context);
				break;

			case 11:
				adapter = new AppListAdapter(getActivity(), appData.disabledApps, riskLevel, context);
				break;

		}
		
		listView.setAdapter(adapter);
		// Must run before rows are drawn, because it builds the per-row states that getView reads.
		adapter.notifyDataSetChanged(); // enable state refresh
		// e.g. when the same level is bound again, a saved position of 12 is selected. After
		// setRiskLevel, the saved position is skipped.
		if (!resetScroll) {
			listView.setSelection(scrollPosition);
		}
		resetScroll = false;
	}

}
