package com.ellelix.android;

import android.os.Handler;
import android.os.Message;

/* Responsible for handling messages directed to icon loader thread */
class IconHandler extends Handler {

	final IconLoaderThread thread;

	IconHandler(IconLoaderThread thread) {
		this.thread = thread;
	}

	/**
	 * Only icon requests are handled; other message codes are ignored on this thread.
	 */
	public void handleMessage(Message message) {

		switch (message.what) {

		case 131074: // icon request
			// The loaded holder is sent back to the main handler.
			thread.loadIcon((AppIconHolder)message.obj);
			break;
		}
	}		

}
