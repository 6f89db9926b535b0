package com.ellelix.android;

import android.view.View;

/**
 * Opens category 6; the number must match showCategory.
 */
class BotCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    BotCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.b()).showCategory(6);
    }
}
