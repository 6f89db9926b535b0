/*
 * Builds the settings screen: it inflates the layout, wires the help, sharing and four theme
 * buttons to their listener classes, and restores the saved theme colors. Its state lives in the
 * SharedPreferences file named by the app_name string, under the keys buttonColor, textColor and
 * dataSharing, which applyTheme and updateSharingButton write and onCreateView reads back. All
 * button fields are assigned only in onCreateView, so refresh, showPermission and applyTheme rely
 * on it having run first. refresh disables every button and showPermission enables them again.
 */
package com.ellelix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellelix.android.packages.AuditResult;
import com.ellelix.privacyapp.R;

/**
 * Fragment to display app settings.
 */
public class SettingsFragment extends AbstractAppFragment {
    /** The button to toggle data sharing. */
    private Button sharingButton;
    /** The button to display help. */
    private Button helpButton;
    //define all theme display buttons
    private Button ellelixButton;
    private Button darkButton;
    private Button muricaButton;
    private Button prettyButton;
    /** The location of the web site as an uri. */
    Uri websiteUri = Uri.parse("http://www.vendor.example");
    /** The application instance. */
    ElleLixApplication application;
    /**
     * Resource ids read in onCreateView from the buttonColor and textColor preferences; they fall
     * back to the ellelix scheme when nothing is stored.
     */
    private int buttonDrawableId;
    private int textColorId;
    private int buttonTextColor;
    private Drawable buttonDrawable;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Kept as a field because SharingToggleListener reads fragment.application to decide which
        // way to toggle.
        application = (ElleLixApplication) getActivity().getApplication();
        this.sharingButton = (Button) view.findViewById(R.id.sharingButton);
        this.helpButton = (Button) view.findViewById(R.id.helpButton);
        // The ids layout1 to layout4 pair with the ELLELIX, DARK, MURICA and PRETTY listeners
        // attached below, in that order.
        this.ellelixButton = (Button) view.findViewById(R.id.layout1);
        this.darkButton = (Button) view.findViewById(R.id.layout2);
        this.muricaButton = (Button) view.findViewById(R.id.layout3);
        this.prettyButton = (Button) view.findViewById(R.id.layout4);
        // Attach listener to the help button.
        Intent intent = new Intent(Intent.ACTION_VIEW, this.websiteUri);
        // The intent is built once here and the same instance is started on every click.
        this.helpButton.setOnClickListener(new HelpClickListener(this, intent));
        // Attach listeners to the theme buttons
        this.ellelixButton.setOnClickListener(new EllelixThemeListener(this));
        this.darkButton.setOnClickListener(new DarkThemeListener(this));
        this.muricaButton.setOnClickListener(new MuricaThemeListener(this));
        this.prettyButton.setOnClickListener(new PrettyThemeListener(this));

        // updateSharingButton also writes the dataSharing preference, so opening this screen
        // stores the application's current sharing state again.
        if (this.application.isDataSharingEnabled()) {
            updateSharingButton(true);
        } else {
            updateSharingButton(false);
        }
        // Attach listener to the sharing button.
        this.sharingButton.setOnClickListener(new SharingToggleListener(this));

        // Set previously saved theme
        String appName = getResources().getString(R.string.app_name);
        // The same file name is used by applyTheme, updateSharingButton and SplashFragment;
        // changing the app_name string would make them read and write a different file.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);

        // default to the standard scheme
        buttonDrawableId = sharedPref.getInt("buttonColor", R.drawable.scheme_ellelix_buttons);
        textColorId = sharedPref.getInt("textColor", R.color.ellelix_text);

        // Example: on a first launch nothing is stored, so the ids are scheme_ellelix_buttons and
        // ellelix_text and these resolve to that scheme.
        buttonDrawable = getResources().getDrawable(buttonDrawableId);
        buttonTextColor = getResources().getColor(textColorId);

        // apply buttons and set text color to it
        this.sharingButton = setButtonTextColor(this.sharingButton, buttonDrawable, buttonTextColor);
        // Only the sharing and help buttons take the saved text color; the four theme buttons keep
        // the colors from the layout.
        this.helpButton = setButtonTextColor(this.helpButton, buttonDrawable, buttonTextColor);

        return view;
    }

    @Override
    public void showPermission(final AuditResult result) {
        // A result can arrive after the fragment has left its activity; the buttons are then left
        // as they are.
        if (getActivity() != null) {
            this.sharingButton.setEnabled(true);
            this.helpButton.setEnabled(true);
            this.ellelixButton.setEnabled(true);
            this.darkButton.setEnabled(true);
            this.muricaButton.setEnabled(true);
            this.prettyButton.setEnabled(true);
        }
    }

    @Override
    public void refresh() {
        // Every button stays disabled until showPermission enables it again.
        this.sharingButton.setEnabled(false);
        this.helpButton.setEnabled(false);
        this.ellelixButton.setEnabled(false);
        this.darkButton.setEnabled(false);
        this.muricaButton.setEnabled(false);
        this.prettyButton.setEnabled(false);
    }

    /**
     * Updates the text and icon state of the sharing button.
     * 
     * @param allow
     *            the sharing status.
     */
    void updateSharingButton(final Boolean allow) {
        // allow is a boxed Boolean, so a null argument would throw NullPointerException when
        // unboxed here.
        if (allow) {
            this.sharingButton.setText(R.string.sharingButtonOn);
            // The icon goes in the top slot: sharing when enabled, sharing_pressed when disabled.
            this.sharingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sharing, 0, 0);
        } else {
            this.sharingButton.setText(R.string.sharingButtonOff);
            this.sharingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sharing_pressed, 0, 0);
        }

        String appName = getResources().getString(R.string.app_name);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Same key that SplashFragment writes and checks when deciding whether to show the consent
        // dialog.
        editor.putBoolean("dataSharing", allow);
        editor.apply();
    }

    //updates the text color of a button on the settings page
    public static Button setButtonTextColor(Button b, Drawable d, int textColor) {
    	// Returns the same button so callers can assign it back to the field; only the text color
    	// is changed.
    	b.setTextColor(textColor);
    	return b;
    }
    
    //sets the app to whatever theme the user picks
    void applyTheme(Theme currentTheme) {
    	
    	// Starting values match the ELLELIX case.
    	int textColorId = R.color.ellelix_text;
    	int buttonColorId = R.drawable.scheme_ellelix_buttons;
    	
    	// Example: DARK selects scheme_dark_buttons and dark_text, which are then stored and
    	// applied below.
    	switch (currentTheme) {
	    	case ELLELIX:
		    	//default theme
	    		buttonColorId = R.drawable.scheme_ellelix_buttons;
	    		textColorId = R.color.ellelix_text;
	    		break;
	    		
	    	case DARK:
		    	//dark theme
	    		buttonColorId = R.drawable.scheme_dark_buttons;
	    		textColorId = R.color.dark_text;
	    		break;
    		
	    	case MURICA:
		    	//murica theme
	    		buttonColorId = R.drawable.scheme_murica_buttons;
	    		textColorId = R.color.murica_text;
	    		break;
	    		
	    	case PRETTY:
		    	//pretty theme
	    		buttonColorId = R.drawable.scheme_pretty_buttons;
	    		textColorId = R.color.pretty_text;
	    		break;
    	}
    	//store the current theme in the shared preferences
		String appName = getResources().getString(R.string.app_name);
		SharedPreferences sharedPref = getActivity().getSharedPreferences(appName, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		// onCreateView reads these two keys the next time the view is built, so the choice
		// outlasts this screen.
		editor.putInt("buttonColor", buttonColorId);
		editor.putInt("textColor", textColorId);
		editor.apply();

		// reset button text and colors
		this.sharingButton = setButtonTextColor(this.sharingButton, getResources().getDrawable(buttonColorId), getResources().getColor(textColorId));
		// Only these two buttons are recolored immediately; the new values are resolved from
		// resources on each call.
		this.helpButton = setButtonTextColor(this.helpButton, getResources().getDrawable(buttonColorId), getResources().getColor(textColorId));

    }
}
