/*
 * Starts an audit on each tap by calling runAudit on the fragment's host activity, cast to
 * MainActivity.
 */
package com.ellelix.android;

import android.view.View;

class RunScanListener implements View.OnClickListener {

    final AuditFragment fragment;

    RunScanListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) fragment.getActivity()).runAudit();
    }
}
