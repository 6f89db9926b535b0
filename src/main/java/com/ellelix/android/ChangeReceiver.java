/*
 * Receives package broadcasts and takes the package name from the intent data. Unless the name is
 * this app's own package, it wraps the name with the intent's action in a PackageEvent and posts
 * it to the application handler with code 65540.
 */
package com.ellelix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.ellelix.android.packages.PackageEvent;

public class ChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ElleLixApplication appContext = (ElleLixApplication)context.getApplicationContext();

		Message message = Message.obtain();

		// The package name follows the last ':' of the intent data ("package:<name>")
		String[] data = intent.getData().toString().split(":");
		String pkgName = data[data.length-1];
		// Changes to this app's own package are ignored and nothing is posted.
		if (!pkgName.equals("com.ellelix.privacyapp"))
		{
			PackageEvent pkgEvent = new PackageEvent(appContext, intent.getAction(), pkgName);
			message.obj = pkgEvent;
			message.what = 65540;
			appContext.handler.sendMessage(message);
		}
	}
}
