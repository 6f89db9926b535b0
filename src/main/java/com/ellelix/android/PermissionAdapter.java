/*
 * Builds and binds the rows of one app's permission list. notifyDataSetChanged picks the entry
 * array for filterMode, sorts it with PermissionComparator and marks the header rows, and getView
 * binds each row. The needed and not-needed buttons write 1 or -1 into appInfo.necessity and call
 * saveNecessity, which stores the whole map locally and reports the change through the API client.
 */
package com.ellelix.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.AppEntry;
import com.ellelix.android.packages.PackageSummary;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one app's permissions for the chosen filter mode, with needed or not-needed choices shown
 * only while sharing is enabled.
 */
class PermissionAdapter extends BaseAdapter {

    ElleLixApplication app;
    private final LayoutInflater inflater;
    private final String descFormat;
    private int filterMode;
    PackageSummary appInfo;

    private PermissionItem[] items;

    /**
     * The context must be an Activity, since it is cast to get the inflater and the application.
     * notifyDataSetChanged runs here so items exists before getCount is first called.
     */
    public PermissionAdapter(final Context context,final PackageSummary appInfo,final int filterMode){
        super();
        this.inflater = ((Activity) context).getLayoutInflater();
        this.descFormat = context.getResources().getString(R.string.descFormat);
        this.appInfo = appInfo;
        this.filterMode = filterMode;
        this.app = (ElleLixApplication)((Activity) context).getApplication();
        notifyDataSetChanged();
    }

    /**
     * Writes the whole necessity map, not just permName, as {"necessary": {...}} into the settings
     * column, the shape queryPackages reads back. If that JSON cannot be built, nothing is saved
     * or reported.
     */
    final void saveNecessity(final String permName){
        ContentValues values;
        JSONObject settings;
        JSONObject necessarySettings;

        values = new ContentValues();
        necessarySettings = new JSONObject(appInfo.necessity);
        settings = new JSONObject();
        try {
            settings.put("necessary", necessarySettings);
        }catch(JSONException ex){
            Log.e("AppDetailAdapter", "Couldn't construct settings object");
            ex.printStackTrace();
            return;
        }
        values.put("settings", settings.toString());

        app.database.saveAppLocal(appInfo.packageName, values);

        app.apiClient.reportPermissionNecessity(appInfo, permName);
    }

    @Override
    public int getCount() {
        return items.length;
    }
    @Override
    public Object getItem(int i) {
        return items[i];
    }
    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change whenever items are rebuilt.
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row keeps its old contents, so every view below is reset on each bind.
        if(view == null){
            view = inflater.inflate(R.layout.item_perm, viewGroup, false);
        }

        final PermissionItem item = items[i];
        final AppEntry perm = item.permission;

        final ImageView iconView = (ImageView) view.findViewById(R.id.permIcon);
        final TextView nameView = (TextView) view.findViewById(R.id.permName);
        final TextView descView = (TextView) view.findViewById(R.id.permDescription);
        final TextView critView = (TextView) view.findViewById(R.id.permCrit);
        final TextView otherView = (TextView) view.findViewById(R.id.permOther);
        final TextView blurbView = (TextView) view.findViewById(R.id.permBlurb);
        final RadioGroup neededGroup = (RadioGroup) view.findViewById(R.id.permGroupNeeded);
        final RadioButton neededBtn = (RadioButton) view.findViewById(R.id.permNeeded);
        final RadioButton notNeededBtn = (RadioButton) view.findViewById(R.id.permNotNeeded);

        critView.setVisibility(item.critical ? View.VISIBLE : View.GONE);
        otherView.setVisibility(item.other ? View.VISIBLE : View.GONE);

        if(app.isDataSharingEnabled()) {
            neededGroup.setVisibility(View.VISIBLE);
            blurbView.setVisibility(View.VISIBLE);

            // Clearing first stops a recycled row from keeping the previous permission's choice. A
            // missing entry, or any value other than 1 or -1, leaves both buttons unchecked.
            neededGroup.clearCheck();
            int settingsVal = 0;
            if(appInfo.necessity.containsKey(perm.name)) {
                settingsVal = (int) appInfo.necessity.get(perm.name);
            }
            switch(settingsVal){
                case -1:
                    neededGroup.check(R.id.permNotNeeded);
                    break;
                case 1:
                    neededGroup.check(R.id.permNeeded);
                    break;
                default:
                    break;

            }
        }
        else{
            neededGroup.setVisibility(View.GONE);
            blurbView.setVisibility(View.GONE);
        }

        // Listeners are replaced on each bind so clicks act on the permission this row now shows;
        // they are set even while the group is hidden.
        neededBtn.setOnClickListener(new NeededClickListener(this, perm));
        notNeededBtn.setOnClickListener(new NotNeededClickListener(this, perm));

        iconView.setImageResource(PermissionSummary.getIconId(perm.category));
        nameView.setText(PermissionSummary.getShortName(perm.name));
        descView.setText(String.format(descFormat, perm.title));

        return view;
    }
    /**
     * Rebuilds the items from the list for filterMode before notifying; any value outside 1 to 6
     * uses allEntries.
     */
    @Override
    public void notifyDataSetChanged(){

        AppEntry[] source;
        int i;

        switch(filterMode){
            case 1:
                source = appInfo.type1Entries;
                break;
            case 2:
                source = appInfo.type2Entries;
                break;
            case 3:
                source = appInfo.type3Entries;
                break;
            case 4:
                source = appInfo.type4Entries;
                break;
            case 5:
                source = appInfo.type5Entries;
                break;
            case 6:
                source = appInfo.type6Entries;
                break;
            default:
                source = appInfo.allEntries;
        }

        items = new PermissionItem[source.length];
        for(i = 0; i < items.length; i++){
            items[i] = new PermissionItem(this);
            items[i].permission = source[i];
        }

        Arrays.sort(items, new PermissionComparator(this));

        // After sorting, flagged entries come first. critical marks row 0 if it is flagged, and
        // other marks the last flagged row before the first unflagged one. Example: flagged,
        // flagged, unflagged sets items[0].critical and items[1].other. When every row is flagged
        // or none is, other is never set.
        if(items.length > 0) {
            if (items[0].permission.flagged) {
                items[0].critical = true;
            }
            for (i = 0; i < items.length - 1; i++) {
                if (items[i].permission.flagged && !items[i + 1].permission.flagged) {
                    items[i].other = true;
                    break;
                }
            }
        }

        super.notifyDataSetChanged();
    }
}
