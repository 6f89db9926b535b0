package com.ellelix.android;

import android.view.View;

/**
 * Opens category 2; the number must match showCategory.
 */
class NetworkCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    NetworkCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.b()).showCategory(2);
    }
}
