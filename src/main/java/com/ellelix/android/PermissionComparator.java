/*
 * Orders PermissionAdapter's rows by the AppEntry inside each PermissionItem; compare casts both
 * raw objects to PermissionItem.
 */
package com.ellelix.android;

import java.util.Comparator;

import com.ellelix.android.packages.AppEntry;

class PermissionComparator implements Comparator {
    final PermissionAdapter adapter;

    PermissionComparator(PermissionAdapter adapter){
        super();
        this.adapter = adapter;
    }

    /**
     * Order is flagged entries first, then higher score first, then name A to Z. For
     * example, score 5 sorts before score 3.
     */
    public int compareItems(PermissionItem item1, PermissionItem item2){
        final AppEntry left;
        final AppEntry right;
        // comp starts at 1, so the empty branches place the left item after the right one when
        // only the right is flagged or the right has the higher score.
        int comp = 1;

        left = item1.permission;
        right = item2.permission;
        if(right.flagged && !left.flagged){ }
        else if(!right.flagged && left.flagged){ comp = -1; }
        else if (right.score > left.score){ }
        else if (right.score < left.score) { comp = -1; }
        else{ comp = left.name.compareTo(right.name); }
        return comp;
    }

    @Override
    public int compare(Object o1, Object o2){
        return this.compareItems((PermissionItem) o1, (PermissionItem) o2);
    }
}
