/*
 * Color schemes that applyTheme maps to a button drawable and text color.
 */
package com.ellelix.android;

enum Theme {
    ELLELIX, DARK, MURICA, PRETTY
}
