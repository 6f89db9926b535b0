/*
 * Marks the bound permission as needed by storing 1 in the adapter's necessity map; saveNecessity
 * then persists the whole map and reports this permission.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.AppEntry;

class NeededClickListener implements View.OnClickListener {
    final PermissionAdapter adapter;
    final AppEntry permission;
    NeededClickListener(PermissionAdapter adapter, final AppEntry permission){
        super();
        this.adapter = adapter;
        this.permission = permission;
    }

    @Override
    public void onClick(View v) {
        adapter.appInfo.necessity.put(permission.name, 1);
        adapter.saveNecessity(permission.name);
    }
}
