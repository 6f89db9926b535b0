package com.ellelix.android;

import android.view.View;

/**
 * Opens category 1; the number must match showCategory.
 */
class GpsCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    GpsCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.b()).showCategory(1);
    }
}
