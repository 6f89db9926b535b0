/*
 * When run, puts the inherited icon into the fragment's appIcon view, or does nothing if icon is
 * null.
 */
package com.ellelix.android;

class IconUpdateRunnable extends AppIconHolder {
    final AppDetailFragment fragment;
    IconUpdateRunnable(AppDetailFragment fragment){
        super();
        this.fragment = fragment;
    }
    @Override
    public void run(){
        if(icon != null){
            fragment.appIcon.setImageDrawable(icon);
        }
    }
}
