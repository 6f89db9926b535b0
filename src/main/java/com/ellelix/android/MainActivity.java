/*
 * Single activity that hosts every screen as a fragment in android.R.id.content. onCreate builds
 * one instance of each fragment, and the navigation methods reuse them, swapping content with
 * slide animations and a back-stack entry. A launch or new intent carrying a packageName extra, as
 * notifications set it, goes through the audit fragment to that package's filtered details;
 * otherwise the splash screen is added. Fragments request data through sendHandlerMessage.
 */
package com.ellelix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ellelix.privacyapp.R;

import javax.security.auth.x500.X500Principal;

public class MainActivity extends FragmentActivity
{
	private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
	private SplashFragment splashFragment;
	private AuditFragment auditFragment;
	private AppListFragment appListFragment;
	private AppDetailFragment2 detailFragment;
	private ResultsFragment resultsFragment;
	private AppDetailFragment appDetailFragment;
	private SettingsFragment settingsFragment;

	public void showAppList(int riskLevel)
	{
		// The risk level is set before the transaction, so the fragment has it when its view is
		// created.
		appListFragment.setRiskLevel(riskLevel);
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_out, R.anim.pop_in)
			.replace(android.R.id.content, appListFragment, AppListFragment.class.getName())
			.addToBackStack(null)
			.commit();
	}

	public void sendHandlerMessage(AbstractAppFragment fragment)
	{
		// MainHandler pairs this activity with the requesting fragment; the pair goes to the
		// application handler under code 65538.
		MainHandler mainHandler = new MainHandler(this, fragment);
		Message m = Message.obtain();
		m.obj = mainHandler;
		m.what = 65538;
		((ElleLixApplication)getApplication()).handler.sendMessage(m);
	}

	public void showAppDetailsFiltered(String packageName, int summaryLevel)
	{
		// Both values are set before the replace commits, so the detail fragment reads them when
		// it starts.
		detailFragment.setPackageName(packageName);
		detailFragment.setFilterMode(summaryLevel);
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_out, R.anim.pop_in)
			.replace(android.R.id.content, detailFragment, AppDetailFragment2.class.getName())
			.addToBackStack(null)
			.commit();
	}

	public void showAppDetail(String packageName)
	{
		// The package name must be set before display, because bindDetails looks it up in the
		// audit result.
		appDetailFragment.setPackageName(packageName);
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_out, R.anim.pop_in)
			.replace(android.R.id.content, appDetailFragment, AppDetailFragment.class.getName())
			.addToBackStack(null)
			.commit();
	}

	/**
	 * Adds the audit fragment under the details, unless it is added already, so it is present
	 * when the user backs out of the details.
	 */
	public void showAuditThenDetails(String packageName, int summaryLevel)
	{
		if (!auditFragment.isAdded())
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, auditFragment, AuditFragment.class.getName())
				.commit();
		// The details replace the content with a back-stack entry, while the audit fragment was
		// added without one, so Back returns to the audit.
		showAppDetailsFiltered(packageName, summaryLevel);
	}

	public void ensureAuditFragment()
	{
		// Replaces the content with the audit fragment, without a back-stack entry, whenever it
		// reports it is not ready.
		if (!auditFragment.isAuditReady())
		{
			getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, auditFragment, AuditFragment.class.getName())
				.commit();
		}
	}

	public void showResults()
	{
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_out, R.anim.pop_in)
			.replace(android.R.id.content, resultsFragment, ResultsFragment.class.getName())
			.addToBackStack(null)
			.commit();
	}

	public void showSettings()
	{
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_out, R.anim.pop_in)
			.replace(android.R.id.content, settingsFragment, SettingsFragment.class.getName())
			.addToBackStack(null)
			.commit();
	}

	/**
	 * Resets the audit so that the results screen, which asks for the result when it resumes,
	 * gets a new one.
	 */
	public void runAudit()
	{
		((ElleLixApplication)getApplication()).handler.sendEmptyMessage(65542);
		// The results fragment's onResume then requests the reset result.
		showResults();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			showSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void goBack()
	{
		// Pops only one entry; AppDetailFragment calls this when its package is gone from the
		// result.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ElleLixApplication application = (ElleLixApplication)getApplication();
		// The application learns of this activity before anything else runs.
		application.setMainActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initialized before any fragment exists, since the detail screens use PermissionSummary
		// when binding.
		PermissionSummary.init(application);

		splashFragment = new SplashFragment();
		auditFragment = new AuditFragment();
		appListFragment = new AppListFragment();
		detailFragment = new AppDetailFragment2();
		resultsFragment = new ResultsFragment();
		appDetailFragment = new AppDetailFragment();
		settingsFragment = new SettingsFragment();


		// Set by ElleLixApplication.showNotification on the notification's intent.
		String startingPackage = getIntent().getStringExtra("packageName");

		if (startingPackage != null)
		{
			showAuditThenDetails(startingPackage, 10);
			// The extra is removed so that later reads of getIntent() no longer see it.
			getIntent().removeExtra("packageName");
		}
		else
		{
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, splashFragment, SplashFragment.class.getName()).commit();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		String startingPackage = intent.getStringExtra("packageName");
		if (startingPackage != null)
		{
			showAuditThenDetails(startingPackage, 10);
			getIntent().removeExtra("packageName");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
	}
}
