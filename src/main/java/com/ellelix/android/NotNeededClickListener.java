package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.AppEntry;

/**
 * Marks the permission as not needed by storing -1 as its necessity, then saves and reports it.
 */
class NotNeededClickListener implements View.OnClickListener {
    final PermissionAdapter adapter;
    final AppEntry permission;
    NotNeededClickListener(PermissionAdapter adapter, final AppEntry permission){
        super();
        this.adapter = adapter;
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        adapter.appInfo.necessity.put(permission.name, -1);
        adapter.saveNecessity(permission.name);
    }
}
