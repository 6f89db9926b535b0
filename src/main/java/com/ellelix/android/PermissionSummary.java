package com.ellelix.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.ellelix.android.packages.AppEntry;
import com.ellelix.android.packages.PackageSummary;
import com.ellelix.privacyapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers for describing the permissions, connections and code origins of
 * installed applications.
 */
public class PermissionSummary {
	/** Maps icon names to their drawable resource ids. */
	private static HashMap iconIds;
	/** The list of known packages. */
	private static HashMap knownPackages;
	/** The list of trusted packages. */
	private static HashMap trustedPackages;
	/** The category information, looked up by icon name. */
	private static HashMap categoryByIcon;
	/** The translation for the word 'and' in the current locale. */
	private static String andWord;

	/**
	 * Builds the localized description of the application scored in the
	 * provided {@link PackageSummary} instance. The defended formats are used
	 * when the application is a known package, and a note is appended for
	 * native applications.
	 * 
	 * @param context
	 *            the context to access resources.
	 * @param summary
	 *            the summary to build the description for.
	 * @param detailed
	 *            true if the description contains a list of the high severity
	 *            permissions.
	 * @return the description.
	 */
	public static String buildSummary(Context context, PackageSummary summary, boolean detailed) {
		// The formats chosen here depend on isDefended, which reads the table that init fills, so
		// init must have run before any summary is built.
		Resources res = context.getResources();
		String permFormat = null;
		String originFormat = null;
		String ipPortFormat = null;
		boolean isDefended = isDefended(summary);
		boolean isNative = summary.isSystem;

		if (isDefended) {
			permFormat = res.getString(R.string.simplePermListDefendedFormat);
			ipPortFormat = res.getString(R.string.simpleIpPortListDefendedFormat);
		} else {
			permFormat = res.getString(R.string.simplePermListFormat);
			ipPortFormat = res.getString(R.string.simpleIpPortListFormat);
		}
		// Collect various constants.
		String noPermText = res.getString(R.string.simpleNoPerms);
		String noIpPortText = res.getString(R.string.simpleNoIpPorts);
		originFormat = res.getString(R.string.simpleOriginListFormat);
		String trustedBlurb = res.getString(R.string.simpleRequiredApp1);
		StringBuilder builder = new StringBuilder();
		if (!detailed) {

			if (isTrusted(summary)) {
				builder.append(trustedBlurb);
			}
		}
		// get all the warnings
		String[] warnings = summary.warnings;

		// Every warning is listed in full, in both modes, before the connection text;
		// a null array would throw here.
		for (String warning : warnings)
			builder.append(warning).append("\n\n");
		// Build IP/Port description.
		String ipPortText = getIpPortText(summary);
		// An empty string means no IP/port entries, so the fixed "none" text stands in for the
		// formatted list.
		if (ipPortText.length() > 0) {
			String ipPorts = String.format(ipPortFormat, ipPortText);
			builder.append(ipPorts);
		} else {
			builder.append(noIpPortText);
		}
		// Only the detailed form lists the high severity permissions; the short form may instead
		// open with the trusted blurb.
		if (detailed) {
			// Build permission description.
			String text = getHighRiskPermissionText(summary);
			if (text.length() > 0) {
				String part = String.format(permFormat, text);
				builder.append(part);
			} else {
				builder.append(noPermText);
			}
		}
		// Build origin description.
		String text = getOriginText(summary);
		// Unlike the IP/port part, an empty origin list adds nothing at all.
		if (text.length() > 0) {
			String includes = String.format(originFormat, text);
			builder.append(includes);
		}
		// The native note is always the last part, after the origin text.
		if (isNative) {
			String nativeBlurb = res.getString(R.string.nativeBlurb);
			builder.append(nativeBlurb);
		}
		return builder.toString();
	}

	/**
	 * Counts the granted permissions.
	 * 
	 * @param summary
	 *            the summary.
	 * @param type
	 *            the type of permission.
	 * @return the counted amount of granted permissions.
	 */
	public static int countGrantedPermissions(PackageSummary summary, int type) {
		// Any type outside 1 to 6 falls back to all entries, so 0 or a negative value counts every
		// flagged entry.
		AppEntry[] allEntries = null;
		switch (type) {
		case 1:
			allEntries = summary.type1Entries;
			break;
		case 2:
			allEntries = summary.type2Entries;
			break;
		case 3:
			allEntries = summary.type3Entries;
			break;
		case 4:
			allEntries = summary.type4Entries;
			break;
		case 5:
			allEntries = summary.type5Entries;
			break;
		case 6:
			allEntries = summary.type6Entries;
			break;
		default:
			allEntries = summary.allEntries;
			break;
		}
		int sum = 0;
		// The selected array must not be null; an empty one gives a count of 0.
		int length = allEntries.length;
		for (int i = 0; i < length; i++) {
			AppEntry entry = allEntries[i];
			sum += entry.flagged ? 1 : 0;
		}
		return sum;
	}

	/**
	 * Returns the severity level for the score provided.
	 * 
	 * @param score
	 *            the score to find the level for.
	 * @return the severity level: 9 for high, 8 for medium, 7 for low.
	 */
	public static int severityLevel(int score) {
		// Scores 4 and 5 map to 9, 2 and 3 to 8, and every other value, including 0, 1 and
		// negatives, to 7.
		switch (score) {
		case 5:
		case 4:
			return 9;
		case 3:
		case 2:
			return 8;
		default:
			return 7;
		}
	}

	/**
	 * Returns the android resource id for the icon provided.
	 * 
	 * @param iconName
	 *            the icon for the id.
	 * @return the id or 0 if none can be found.
	 */
	public static int getIconId(String iconName) {
		// Names absent from the table give 0, which callers must treat as no icon rather than a
		// resource id.
		Integer i = (Integer) iconIds.get(iconName);
		if (i == null) {
			return 0;
		} else {
			return i.intValue();
		}
	}

	/**
	 * Initializes the permission summaries with the known packages and their
	 * categories of permissions.
	 * 
	 * @param application
	 *            the application with the package database access and resources
	 *            for localisation.
	 */
	public static void init(ElleLixApplication application) {
		// Initialize icon ids.
		iconIds = new HashMap();
		// Each key matches the drawable of the same name; the category table below uses the same
		// keys, so both must change together.
		iconIds.put("bluetooth_orange", R.drawable.bluetooth_orange);
		iconIds.put("bluetooth_red", R.drawable.bluetooth_red);
		iconIds.put("bluetooth_yellow", R.drawable.bluetooth_yellow);
		iconIds.put("camera_orange", R.drawable.camera_orange);
		iconIds.put("camera_red", R.drawable.camera_red);
		iconIds.put("camera_yellow", R.drawable.camera_yellow);
		iconIds.put("gps_orange", R.drawable.gps_orange);
		iconIds.put("gps_red", R.drawable.gps_red);
		iconIds.put("gps_yellow", R.drawable.gps_yellow);
		iconIds.put("mic_orange", R.drawable.mic_orange);
		iconIds.put("mic_red", R.drawable.mic_red);
		iconIds.put("mic_yellow", R.drawable.mic_yellow);
		iconIds.put("mobile_data_orange", R.drawable.mobile_data_orange);
		iconIds.put("mobile_data_red", R.drawable.mobile_data_red);
		iconIds.put("mobile_data_yellow", R.drawable.mobile_data_yellow);
		iconIds.put("nfc_orange", R.drawable.nfc_orange);
		iconIds.put("nfc_red", R.drawable.nfc_red);
		iconIds.put("nfc_yellow", R.drawable.nfc_yellow);
		iconIds.put("phone_orange", R.drawable.phone_orange);
		iconIds.put("phone_red", R.drawable.phone_red);
		iconIds.put("phone_yellow", R.drawable.phone_yellow);
		iconIds.put("sms_orange", R.drawable.sms_orange);
		iconIds.put("sms_red", R.drawable.sms_red);
		iconIds.put("sms_yellow", R.drawable.sms_yellow);
		iconIds.put("storage_orange", R.drawable.storage_orange);
		iconIds.put("storage_red", R.drawable.storage_red);
		iconIds.put("storage_yellow", R.drawable.storage_yellow);
		iconIds.put("usb_orange", R.drawable.usb_orange);
		iconIds.put("usb_red", R.drawable.usb_red);
		iconIds.put("usb_yellow", R.drawable.usb_yellow);
		iconIds.put("wifi_orange", R.drawable.wifi_orange);
		iconIds.put("wifi_red", R.drawable.wifi_red);
		iconIds.put("wifi_yellow", R.drawable.wifi_yellow);

		// Get known packages.
		knownPackages = new HashMap();
		// The cursor is read once at start-up; packages added later are not counted as defended
		// until init runs again.
		Cursor cursor = application.database.getAppDefendedCursor();
		int index = cursor.getColumnIndex("package_name");
		while (cursor.moveToNext()) {
			String name = cursor.getString(index);
			knownPackages.put(name, true);
		}
		cursor.close();

		// Set up trusted packages.
		trustedPackages = new HashMap();
		// Only these two package names are ever treated as trusted.
		trustedPackages.put("com.android.vending", true);
		trustedPackages.put("com.google.android.gms", true);
		// Create an additional lookup table for categories.
		categoryByIcon = new HashMap();
		Resources res = application.getResources();
		// All three colour variants of a category point to one shared CategoryInfo, so any icon
		// name leads back to its category.
		CategoryInfo info = new CategoryInfo(res.getString(R.string.categoryBluetooth),
				res.getString(R.string.categoryBluetoothDesc), "bluetooth_yellow", "bluetooth_orange", "bluetooth_red", 2);
		categoryByIcon.put("bluetooth_orange", info);
		categoryByIcon.put("bluetooth_red", info);
		categoryByIcon.put("bluetooth_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryCamera), res.getString(R.string.categoryCameraDesc), "camera_yellow",
				"camera_orange", "camera_red", 4);
		categoryByIcon.put("camera_orange", info);
		categoryByIcon.put("camera_red", info);
		categoryByIcon.put("camera_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryGPS), res.getString(R.string.categoryGPSDesc), "gps_yellow", "gps_orange", "gps_red", 1);
		categoryByIcon.put("gps_orange", info);
		categoryByIcon.put("gps_red", info);
		categoryByIcon.put("gps_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryMic), res.getString(R.string.categoryMicDesc), "mic_yellow", "mic_orange", "mic_red", 4);
		categoryByIcon.put("mic_orange", info);
		categoryByIcon.put("mic_red", info);
		categoryByIcon.put("mic_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryData), res.getString(R.string.categoryDataDesc), "mobile_data_yellow",
				"mobile_data_orange", "mobile_data_red", 3);
		categoryByIcon.put("mobile_data_orange", info);
		categoryByIcon.put("mobile_data_red", info);
		categoryByIcon.put("mobile_data_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryNFC), res.getString(R.string.categoryNFCDesc), "nfc_yellow", "nfc_orange", "nfc_red", 2);
		categoryByIcon.put("nfc_orange", info);
		categoryByIcon.put("nfc_red", info);
		categoryByIcon.put("nfc_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryPhone), res.getString(R.string.categoryPhoneDesc), "phone_yellow", "phone_orange", "phone_red", 6);
		categoryByIcon.put("phone_orange", info);
		categoryByIcon.put("phone_red", info);
		categoryByIcon.put("phone_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categorySMS), res.getString(R.string.categorySMSDesc), "sms_yellow", "sms_orange", "sms_red", 6);
		categoryByIcon.put("sms_orange", info);
		categoryByIcon.put("sms_red", info);
		categoryByIcon.put("sms_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryStorage), res.getString(R.string.categoryStorageDesc), "storage_yellow",
				"storage_orange", "storage_red", 3);
		categoryByIcon.put("storage_orange", info);
		categoryByIcon.put("storage_red", info);
		categoryByIcon.put("storage_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryUSB), res.getString(R.string.categoryUSBDesc), "usb_yellow", "usb_orange", "usb_red", 5);
		categoryByIcon.put("usb_orange", info);
		categoryByIcon.put("usb_red", info);
		categoryByIcon.put("usb_yellow", info);
		info = new CategoryInfo(res.getString(R.string.categoryWifi), res.getString(R.string.categoryWifiDesc), "wifi_yellow", "wifi_orange", "wifi_red", 2);
		categoryByIcon.put("wifi_orange", info);
		categoryByIcon.put("wifi_red", info);
		categoryByIcon.put("wifi_yellow", info);
		// Obtain the translation of the word 'and'.
		andWord = application.getResources().getString(R.string.and);
	}

	/**
	 * Inserts or appends an appropriate separator into the string buffer for
	 * concatenating the total permission or origin description.
	 * 
	 * @param buffer
	 *            Append separator to this StringBuffer
	 * @param i
	 *            Current index
	 * @param total
	 *            Total number (size of list)
	 */
	private static void appendSeparator(StringBuffer buffer, final int total, final int i) {

		// For a total of 3 the output reads "a, b, and c": a comma before each item after the
		// first, and the word "and" before the last.
		switch (total) {
		case 1:
			// No separator needed
			break;

		// Two items are joined as "a and b", with no comma.
		case 2:
			if (i == 1) {
				buffer.append(" ").append(andWord).append(" ");
			}
			break;

		default:
			// A total of 0 or below appends nothing.
			if (total > 2) {
				if (i > 0)
					buffer.append(", ");
				if (i == total - 1) {
					buffer.append(andWord).append(" ");
				}
			}
			break;
		}
	}

	/**
	 * @param summary
	 *            the summary of the application.
	 * @return boolean indicating whether the app has a defender installed.
	 */
	public static boolean isDefended(PackageSummary summary) {
		// Throws if called before init, because the table is still null.
		return knownPackages.containsKey(summary.packageName);
	}

	/**
	 * Keyed by icon name, not package name; an unknown name returns null.
	 */
	public static CategoryInfo getCategory(String name) {
		return (CategoryInfo) categoryByIcon.get(name);
	}

	/**
	 * Retrieves whether an application can be considered trusted.
	 * 
	 * @param summary
	 *            the summary to retrieve the trusted status for.
	 * @return true if the application is trusted.
	 */
	public static boolean isTrusted(PackageSummary summary) {
		return trustedPackages.containsKey(summary.packageName);
	}

	/**
	 * Collects the text describing those harmful permissions used by the
	 * application, separated by a comma or including the translation of the
	 * word 'and' depending on the amount of permissions.
	 * 
	 * @param summary
	 *            the summary of the application.
	 * @return string containing text describing permission use
	 */
	public static String getHighRiskPermissionText(PackageSummary summary) {
		StringBuffer buffer = new StringBuffer();

		AppEntry[] entries = summary.allEntries;
		ArrayList highRiskPermissions = new ArrayList();
		for (AppEntry entry : entries) {
			int level = severityLevel(entry.score);
			// Only entries whose score is 4 or 5 reach level 9 and are listed.
			if (level == 9) {
				highRiskPermissions.add(entry);
			}

		}
		int total = highRiskPermissions.size();
		for (int i = 0; i < total; i++) {
			AppEntry current = (AppEntry) highRiskPermissions.get(i);
			appendSeparator(buffer, total, i);
			// The name is shortened, so "x.CAMERA_USE" is shown as "CAMERA USE".
			buffer.append(getShortName(current.name));
		}
		return buffer.toString();
	}

	/**
	 * Returns the part of the name after the last dot, with underscores
	 * replaced by spaces.
	 * 
	 * @param name
	 *            the name to shorten.
	 * @return a String of the shortened name
	 */
	public static String getShortName(String name) {
		// With no dot, lastIndexOf gives -1 and the whole string is kept.
		int i = name.lastIndexOf(".");
		String prefixStripped = name.substring(i + 1, name.length());
		return prefixStripped.replaceAll("_", " ");
	}

	/**
	 * Collects the IP/Port combinations used.
	 * 
	 * @param summary
	 *            the summary of the application.
	 * @return a String of the IP/Port combinations.
	 */
	public static String getIpPortText(PackageSummary summary) {
		StringBuffer buffer = new StringBuffer();
		// Collect locations.
		String[] keys = (String[]) summary.uidStats.serviceCounts.keySet().toArray(new String[0]);
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			String location = keys[i];
			appendSeparator(buffer, size, i);
			buffer.append(location);
		}
		return buffer.toString();
	}

	/**
	 * Collects the locations or origins of the source code
	 * used by the application.
	 * 
	 * @param summary
	 *            the summary of the application.
	 * @return a String of the used code origins.
	 */
	public static String getOriginText(PackageSummary summary) {
		StringBuffer buffer = new StringBuffer();
		// Collect locations.
		String[] keys = (String[]) summary.uidStats.countryCounts.keySet().toArray(new String[0]);
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			String location = keys[i];
			appendSeparator(buffer, size, i);
			buffer.append(location);
		}
		return buffer.toString();

	}

}
