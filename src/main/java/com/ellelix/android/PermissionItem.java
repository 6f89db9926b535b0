/*
 * One adapter row: the permission plus the critical and other header flags that PermissionAdapter
 * sets after sorting.
 */
package com.ellelix.android;

import com.ellelix.android.packages.AppEntry;

class PermissionItem {
    final PermissionAdapter adapter;
    AppEntry permission;
    boolean critical;
    boolean other;

    PermissionItem(PermissionAdapter adapter){
        super();
        this.adapter = adapter;
    }
}
