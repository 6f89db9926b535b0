/*
 * Lists the enabled apps from an audit result. Each resume requests data through MainActivity,
 * refresh shows the spinner, and showPermission builds a fresh ResultAdapter over
 * scanResult.enabledApps and hides the spinner. Tapping a row leads to openDetails and the detail
 * screen.
 */
package com.ellelix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ellelix.android.packages.AuditResult;
import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;

public class ResultsFragment extends AbstractAppFragment
{
	View resultsGroup;
	ProgressBar spinner;
	ListView resultsList;

	ResultAdapter adapter;

	AuditResult scanResult;

	private void setupAdapter()
	{
		// A new adapter is made for each result, so the list always shows the latest audit.
		adapter = new ResultAdapter(getActivity(), scanResult.enabledApps, this);
		resultsList.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_appscan, container, false);
		spinner = (ProgressBar)v.findViewById(R.id.spinProgress);
		resultsGroup = v.findViewById(R.id.resultsGroup);
		resultsList = (ListView)v.findViewById(R.id.resultsList);

		return v;
	}

	public void openDetails(PackageSummary item)
	{
		((MainActivity)getActivity()).showAppDetail(item.packageName);
	}

	@Override
	public void showPermission(AuditResult info)
	{
		scanResult = info;
		setupAdapter();
		spinner.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity) getActivity()).sendHandlerMessage(this);
	}

	@Override
	public void refresh()
	{
		spinner.setVisibility(ProgressBar.VISIBLE);
	}
}
