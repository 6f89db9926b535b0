/*
 * Base for fragments that can show one audit result's permission and refresh their content.
 */
package com.ellelix.android;

import android.support.v4.app.Fragment;

import com.ellelix.android.packages.AuditResult;

public abstract class AbstractAppFragment extends Fragment {
    public abstract void showPermission(AuditResult result);
    public abstract void refresh();
}
