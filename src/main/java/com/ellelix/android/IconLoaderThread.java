package com.ellelix.android;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/* 
 * A thread dedicated to loading application icons. Icon requests are handled on this
 * thread's looper and the loaded icons are sent back to the main handler to update
 * the user interface
 */
public class IconLoaderThread extends Thread {

	/**
	 * Icon loading runs on this thread so PackageManager lookups stay off the main thread.
	 */
	private final ElleLixApplication app;
	private PackageManager packageManager;
	
	private Handler handler;
	
	public IconLoaderThread(ElleLixApplication app) {
		this.app = app;
	}

	private void sendReadyMessage() {
		Message msg = Message.obtain();
		// The main handler receives this thread's handler and posts icon requests to it.
		msg.obj = handler;
		msg.what = 131073; // icon loader ready
		app.handler.sendMessage(msg);
	}
	
	final void loadIcon(AppIconHolder icon) {
		try {
			// A missing package or lookup failure leaves icon null, and the holder is still sent
			// back so the caller is always answered.
			icon.icon = packageManager.getApplicationIcon(icon.packageName);
		} catch (Exception e) {
			icon.icon = null;
		}

		Message msg = Message.obtain();
		msg.what = 131075; // icon fetched
		msg.obj = icon;
		app.handler.sendMessage(msg);
	}

	@Override
	public void run() {				
		// The looper must be prepared before IconHandler is built, since a Handler binds to the
		// current thread's looper.
		Looper.prepare();
		packageManager = app.getPackageManager();
		try {
			handler = new IconHandler(this);
			sendReadyMessage();
		} catch (Exception ex) {
			Log.w("info", ex.toString() + " point 2");
		}
		Looper.loop();
	}	
}
