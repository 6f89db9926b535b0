package com.ellelix.android;

import android.content.DialogInterface;

/**
 * Dismissing the dialog always calls saveDataSharingChoice(false) on the fragment that created this listener.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final SplashFragment owner;
    CancelClickListener(SplashFragment owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveDataSharingChoice(false);
    }
}
