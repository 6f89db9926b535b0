/*
 * Application object that owns the shared main handler and the audit and icon loader threads. The
 * constructor creates them, and onCreate starts the threads only after the database and API client
 * exist. Package events are gathered by queueEvent and flushed once by flushEvents after a quiet
 * period. The remaining methods launch settings and uninstall screens, post notifications and read
 * two preference flags.
 */
package com.ellelix.android;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.PackageEvent;

import java.util.HashMap;
import java.util.Iterator;

public class ElleLixApplication extends Application
{
	/**
	 * Static map keyed by package name, so a later event for a package replaces the earlier one
	 * before the flush.
	 */
	private final static HashMap pendingEvents = new HashMap();

	private final AuditThread auditThread;
	private final IconLoaderThread iconThread;
	public final Handler handler;
	/**
	 * Stays null until assigned elsewhere in the package; flushEvents skips the audit reset while
	 * it is null.
	 */
	Handler auditHandler = null;
	Handler progressHandler = null;
	private MainActivity mainActivity = null;
	/**
	 * True while a 65541 message is scheduled. This keeps queueEvent from scheduling a second one.
	 */
	private boolean notificationPending = false;
	/**
	 * An uptimeMillis value that each queued event moves to 500 ms later.
	 */
	private long notifyDeadline = 0;

	public ApiClient apiClient;
	public AppDatabase database;

	public ElleLixApplication()
	{
		this.handler = new ServiceHandler(this);
		this.auditThread = new AuditThread(this);
		this.iconThread = new IconLoaderThread(this);
	}

	// Collects events per package and delays the notification pass by 500 ms after the latest one
	void queueEvent(PackageEvent event)
	{
		// Example: events at 1000 and 1300 move the deadline to 1800, but only the first one
		// schedules a message, for 1500.
		pendingEvents.put(event.packageName, event);
		notifyDeadline = SystemClock.uptimeMillis() + 500;
		if (!notificationPending)
		{
			notificationPending = true;
			handler.sendEmptyMessageAtTime(65541, notifyDeadline);
		}
	}

	final void flushEvents()
	{
		long now = SystemClock.uptimeMillis();
		// In the example, the message at 1500 finds 300 ms left and reschedules for 1800; at 1800
		// the wait is 0, so the events are flushed.
		long waitTime = notifyDeadline-now;
		if (waitTime > 0)
		{
			notifyDeadline = now + waitTime;
			handler.sendEmptyMessageAtTime(65541, notifyDeadline);
		}
		else
		{
			notificationPending = false;
			// Before any notification is shown, message 65542 is sent to the audit handler if one
			// is set.
			if (auditHandler != null)
				auditHandler.sendEmptyMessage(65542);

			if (areNotificationsEnabled())
			{
				PackageEvent pkgEvent;
				for (Iterator i = pendingEvents.values().iterator(); i.hasNext();)
				{
					pkgEvent = (PackageEvent)i.next();
					switch (pkgEvent.type)
					{
						// Type 196609 gets the install text, 196612 the update text, and any other
						// type gets no notification.
						case 196609:
							showNotification(
									pkgEvent.packageName,
									pkgEvent.label,
									"Installed - Tap to Investigate");
							break;
						case 196612:
							showNotification(
									pkgEvent.packageName,
									pkgEvent.label + " Has been Updated",
									"Updated - Tap to Investigate");
					}
				}
			}

			// Cleared even when notifications are off, so those events are dropped.
			pendingEvents.clear();
		}
	}

	public void setMainActivity(MainActivity activity)
	{
		mainActivity = activity;
	}

	public void openAppSettings(String packageName)
	{
		try
		{
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + packageName));
			// NEW_TASK is required because the activity is started from the Application context
			// rather than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Any failure to open settings is logged and swallowed.
			Log.w("info", e.toString());
		}
	}

	public void showNotification(String packageName, String title, String text)
	{
		final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.logo_small)
			.setContentTitle(title)
			.setContentText(text);

		Intent detailIntent = new Intent(this, MainActivity.class);
		// A per-package category makes the intents differ under Intent.filterEquals, so the
		// request-code-0 PendingIntents of two packages are not merged. MainActivity reads the
		// extra.
		detailIntent.addCategory(packageName);
		detailIntent.putExtra("packageName", packageName);
		builder.setAutoCancel(true);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, detailIntent, PendingIntent.FLAG_ONE_SHOT));
		// Masking keeps the id in the range 0 to 65535.
		int code = (int)(Math.random()*0x00ffffff)&0xffff;  // XXX: let's just hope it's unique
		manager.notify(code, builder.getNotification());
	}

	public boolean isDataSharingEnabled()
	{
		// Both preference flags read the app-named private preferences and default to false.
		return getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE).getBoolean("dataSharing", false);
	}

	public void uninstallPackage(final String packageName)
	{
		Uri packageURI = Uri.parse("package:" + packageName);
		Intent uninstallIntent =
				new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.setFlags(
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(uninstallIntent);
	}

	public boolean areNotificationsEnabled()
	{
		return getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE).getBoolean("notifications", false);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		database = new AppDatabase(this);
		apiClient = new ApiClient(this);
		auditThread.start();
		iconThread.start();
	}
}
