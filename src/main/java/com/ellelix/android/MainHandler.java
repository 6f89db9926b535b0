/*
 * Handles two messages. When a worker reports ready with its handler, replies to that handler with
 * this one under code 65543 and refreshes the fragment; an audit result is passed to the fragment
 * to show.
 */
package com.ellelix.android;

import android.os.Handler;
import android.os.Message;

import com.ellelix.android.packages.AuditResult;

class MainHandler extends Handler {
	
	final MainActivity activity;
	final AbstractAppFragment controller;

	MainHandler(MainActivity activity, AbstractAppFragment controller) {
		this.activity = activity;
		this.controller = controller;
	}
	
	public void handleMessage(Message message) {
	    switch (message.what) {
    	case 65538: // worker thread ready, obj is its handler
    		Handler handler = (Handler)message.obj;

    		Message reply = Message.obtain();
    		reply.obj = this;
    		reply.what = 65543;
			handler.sendMessage(reply);

			controller.refresh();
    		
    		break;
    	case 65542: // check result
    		controller.showPermission((AuditResult)message.obj);
    		break;
    	}
	} 
	

}
