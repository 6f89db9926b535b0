package com.ellelix.android.packages;

import java.util.HashMap;

/**
 * One audit as handed to the screens: the disabled and enabled apps, the apps of each of the six
 * categories (1 GPS to 6 Bot), and every audited package by name.
 */
public class AuditResult {

	public final int revision;
	public final PackageSummary[] disabledApps;
	public final PackageSummary[] enabledApps;
	public final PackageSummary[] gpsApps;
	public final PackageSummary[] networkApps;
	public final PackageSummary[] filesApps;
	public final PackageSummary[] recordingApps;
	public final PackageSummary[] systemApps;
	public final PackageSummary[] botApps;
	/**
	 * Keyed by package name, e.g. packages.get("com.example.maps").
	 */
	public final HashMap<String, PackageSummary> packages;

	/**
	 * Every argument is kept as given, with no copy and no null check; final fixes only the
	 * references, not the array contents.
	 */
	public AuditResult(int revision, PackageSummary[] disabledApps, PackageSummary[] enabledApps,
			PackageSummary[] gpsApps, PackageSummary[] networkApps, PackageSummary[] filesApps,
			PackageSummary[] recordingApps, PackageSummary[] systemApps, PackageSummary[] botApps,
			HashMap<String, PackageSummary> packages) {
		this.revision = revision;
		this.disabledApps = disabledApps;
		this.enabledApps = enabledApps;
		this.gpsApps = gpsApps;
		this.networkApps = networkApps;
		this.filesApps = filesApps;
		this.recordingApps = recordingApps;
		this.systemApps = systemApps;
		this.botApps = botApps;
		this.packages = packages;
	}
}
