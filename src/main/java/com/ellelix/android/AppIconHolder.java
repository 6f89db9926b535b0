package com.ellelix.android;

import android.graphics.drawable.Drawable;

/* Holds the icon for a specific application package */
class AppIconHolder implements Runnable {

	public String packageName;	
	public Drawable icon = null;
	
	public void run() {
	}
	

}
