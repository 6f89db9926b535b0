/*
 * Runs a looper thread that audits installed packages. At startup it finds a hidden
 * home-activities method by reflection, loads a permission table from a bundled CSV, creates its
 * AuditHandler and posts that handler to the application. A full audit collects trusted
 * signatures, builds a PackageSummary for each package that is neither exempt nor a trusted system
 * package, sends the records to the API client, then sorts them into cached per-category arrays.
 * deliverResultTo answers from that cache, or queues the reply handler until the next publish.
 * After each publish a HashAuditTask checks every audited APK's hash on its own thread.
 */
package com.ellelix.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.ellelix.android.packages.AppEntry;
import com.ellelix.android.packages.AuditResult;
import com.ellelix.android.packages.PackageSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("unchecked")
public class AuditThread extends Thread
{
	/**
	 * Supplies the package manager, assets, database, API client, notifications and the handler
	 * that receives the ready message.
	 */
	private final ElleLixApplication app;
	
	/**
	 * Created in run() on this thread's looper and sent to the application, which posts requests
	 * through it.
	 */
	private Handler handler;
	
	private PackageManager packageManager;
	/**
	 * Maps a permission name to its AppEntry. If the CSV fails to load it stays empty, and no
	 * requested permission counts as dangerous.
	 */
	private HashMap permissionMap = new HashMap(); 
	
	/**
	 * The cached category arrays from the last publish are null before the first audit and after
	 * reset.
	 */
	private PackageSummary[] disabledApps;
	private PackageSummary[] enabledApps;
	private PackageSummary[] gpsApps;
	private PackageSummary[] networkApps;
	private PackageSummary[] filesApps;
	private PackageSummary[] recordingApps;
	private PackageSummary[] systemApps;
	private PackageSummary[] botApps;
	/**
	 * Maps package name to record for the last publish. This map object is handed to each
	 * AuditResult, then cleared and refilled on the next publish.
	 */
	private final HashMap recordsByPackage = new HashMap();
	
	/**
	 * Passed into every AuditResult; reset sets it back to zero.
	 */
	private int revision;
	/**
	 * Set once publishResults has filled the arrays. deliverResultTo replies from cache only while
	 * it is true.
	 */
	private boolean ready = false;
	/**
	 * Reply handlers waiting for an audit. Each one is answered once and then cleared after the
	 * next publish.
	 */
	private final ArrayList pendingHandlers = new ArrayList();
	
	/**
	 * Sum of the weight column over all CSV rows. It is passed to every PackageSummary.
	 */
	private int permissionWeightSum;
	
	/**
	 * Packages with home activities, plus signature-matched alternates. Rebuilt by each
	 * collectTrustedSignatures call.
	 */
	private final HashSet homePackages = new HashSet();
	/**
	 * Stays null when reflection finds no method; trusted signatures then stay empty.
	 */
	private Method homeActivitiesMethod = null;
	/**
	 * runFullAudit never creates a record for these package names.
	 */
	private final String[] exemptPackages = { "com.ellelix.android", "com.ellelix.flashlight", "com.ellelix.privacyapp" };
	
	/**
	 * Any APK whose public source path starts with this prefix counts as trusted.
	 */
	private final String privAppPath;
	
	private NetstatParser usageTracker;
	
	/**
	 * A 64 KiB read buffer reused for every file hashed.
	 */
	private byte[] hashBuffer = new byte[1024*64];
	/**
	 * One SHA-1 instance, reset before each file. It stays null if the algorithm is unavailable.
	 */
	private MessageDigest digest;
	
	/**
	 * Starts empty, so before the first collection no package matches by signature.
	 */
	private Signature[] trustedSignatures = new Signature[0];
	
	public AuditThread(ElleLixApplication app)
	{
		this.app = app;
		
		String path = "/system/priv-app";
		try {
			// The canonical form resolves links; any failure keeps the literal default path.
			path = new File(Environment.getRootDirectory(), "priv-app").getCanonicalPath();
		}
		catch ( Exception e ) {}
		
		privAppPath = path;
		
		try
		{
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("AuditThread", "Couldn't create message digest object");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the SHA-1 of the file's bytes as Base64 without line breaks. A missing or unreadable
	 * file gives an empty string.
	 */
	private String hashFile(String path)
	{
		String out = "";
		File file = new File(path);
		
		try
		{
			// Clears anything left in the shared digest by a file that failed partway through.
			digest.reset();
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			
			// read returns -1 at end of stream, which ends the loop; each chunk updates only the
			// bytes actually read.
			while ( (read = in.read(hashBuffer)) > 0 )
			{
				digest.update(hashBuffer, 0, read);
			}
			in.close();
			
			byte[] raw = digest.digest();
			out = Base64.encodeToString(raw, Base64.NO_WRAP);
		}
		catch (FileNotFoundException e)
		{
			Log.w("AuditThread", "Unable to find package at " + path);
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * Stable partition that puts non-system records first, then system ones, each group keeping
	 * its input order, so the sort from insertSorted survives within each group. For example,
	 * [sysA, userB, sysC, userD] becomes [userB, userD, sysA, sysC].
	 */
	private ArrayList orderBySystemFlag(ArrayList records)
	{
		int len = records.size();
		ArrayList systemApps = new ArrayList();
		ArrayList userApps = new ArrayList();
		
		for ( int i = 0; i < len; i++ )
		{
			if ( ((PackageSummary)records.get(i)).isSystem )
			{
				systemApps.add(records.get(i));
			}
			else
			{
				userApps.add(records.get(i));
			}
		}
		
		ArrayList sorted = new ArrayList();
		sorted.addAll(userApps);
		sorted.addAll(systemApps);
		
		return sorted;
	}
	
	// Keeps the list ordered by descending count of the given type, ties by ascending label.
	private ArrayList insertSorted(ArrayList sorted, PackageSummary newRecord, int type)
	{
		// Size taken before inserting, so len-1 indexes the current last entry.
		final int len = sorted.size();
		final int countNew = newRecord.countByType(type);
		
		if ( sorted.isEmpty() )
		{
			sorted.add(newRecord);
		}
		else
		{
			final String topLabel = ((PackageSummary)sorted.get(0)).appLabel;
			final String bottomLabel = ((PackageSummary)sorted.get(len-1)).appLabel;
			
			final int top = ((PackageSummary)sorted.get(0)).countByType(type);
			final int bot = ((PackageSummary)sorted.get(len-1)).countByType(type);
			
			// The new count ties the top count. Walk forward past equal-count entries whose labels
			// sort before the new one. For example, counts and labels [5 B, 5 D, 3 A] with new 5 C
			// stop at D, giving [B, C, D, A].
			if ( countNew == top )
			{
				if ( newRecord.appLabel.compareTo(topLabel) >= 0 )
				{
					int i = 0;
					PackageSummary record = (PackageSummary)sorted.get(i);
					String label = record.appLabel;
					int count = record.countByType(type);
	
					while ( countNew == count )
					{
						if ( newRecord.appLabel.compareTo(label) <= 0 )
						{
							break;
						}
						
						++i;
						
						// Reaching the end means the label sorts after every equal entry, so i
						// equals the size and the record is appended.
						if ( len > 1 && i < sorted.size() )
						{
							record = (PackageSummary)sorted.get(i);
							label = record.appLabel;
							count = record.countByType(type);
						}
						else
						{
							break;
						}
					}
					
					sorted.add(i, newRecord);
				}
				else
				{
					// The label sorts before the first entry, so it goes to the front.
					sorted.add(0, newRecord);
				}
			}
			else if ( countNew == bot )
			{
				// The new count ties the bottom count. Walk backward past equal-count entries
				// whose labels sort after the new one. For example, [5 A, 2 B, 2 D] with new 2 C
				// stops at B, giving [A, B, C, D].
				if ( newRecord.appLabel.compareTo(bottomLabel) <= 0 )
				{
					int i = len-1;
					PackageSummary record = (PackageSummary)sorted.get(i);
					String label = record.appLabel;
					int count = record.countByType(type);
	
					while ( countNew == count )
					{
						if ( newRecord.appLabel.compareTo(label) >= 0 )
						{
							break;
						}
						
						--i;
						
						if ( len > 1 && i >= 0 )
						{
							record = (PackageSummary)sorted.get(i);
							label = record.appLabel;
							count = record.countByType(type);
						}
						else
						{
							break;
						}
					}
					
					// The pre-increment inserts just after the stopping entry. A walk that ran
					// past index 0 ends at -1, which becomes 0.
					sorted.add(++i, newRecord);
				}
				else
				{
					// The label sorts after the last entry, so the record is appended.
					sorted.add(len, newRecord);
				}
			}
			else if ( countNew > top )
			{
				// A higher count than the current top goes first.
				sorted.add(0, newRecord);
			}
			else if ( countNew < bot )
			{
				// A lower count than the current bottom goes last.
				sorted.add(len, newRecord);
			}
			else
			{
				// arbitrary insertion
					
				int i = 0;
				// Here bot < countNew < top. The code skips higher counts, then equal counts with
				// smaller labels. Neither loop passes the last index, because the last count is
				// below countNew. For example, [6 X, 4 A, 4 C, 1 Z] with new 4 B is inserted at
				// index 2.
				PackageSummary record = (PackageSummary)sorted.get(i);
				String label = record.appLabel;
				int count = record.countByType(type);
	
				while ( countNew < count )
				{
					++i;
					record = (PackageSummary)sorted.get(i);
					label = record.appLabel;
					count = record.countByType(type);
				}
				
				while ( countNew == count )
				{
					if ( newRecord.appLabel.compareTo(label) > 0 )
					{
						++i;
						record = (PackageSummary)sorted.get(i);
						label = record.appLabel;
						count = record.countByType(type);
					}
					else
					{
						break;
					}
				}
				
				sorted.add(i, newRecord);
			}
		}
		
		return sorted;
	}

	// Collects the platform signature and the signatures of the home screen packages.
	private void collectTrustedSignatures()
	{
		if ( homeActivitiesMethod == null )
		{
			// Without the reflected method, isTrustedSignature can only trust a package by
			// metadata or priv-app path.
			trustedSignatures = new Signature[0];
		}
		else
		{
			homePackages.clear();
			ArrayList homeActivities = new ArrayList();
			
			try
			{
				// The return value is ignored; the code reads the list the call fills as
				// ResolveInfo entries.
				homeActivitiesMethod.invoke(packageManager, homeActivities);
			}
			catch ( Exception e )
			{
				Log.w("info", "could not invoke getHomeActivities");
				// Returns leaving trustedSignatures as it was, empty on the first audit.
				return;
			}
			
			for ( ResolveInfo info : (ArrayList<ResolveInfo>)homeActivities )
			{
				String packageName = info.activityInfo.packageName;
				homePackages.add(packageName);
				
				Bundle metaData = info.activityInfo.metaData;
				if ( metaData != null )
				{
					// An alternate home package named in metadata is trusted only if it passes
					// signaturesMatch against the package that declares it.
					String alternate = metaData.getString("android.app.home.alternate");
					if ( signaturesMatch(alternate, packageName) )
					{
						homePackages.add(alternate);
					}
				}
			}
			
			ArrayList signatures = new ArrayList();
			
			try
			{
				// The first signature of the platform package "android"; a failed lookup just
				// leaves it out.
				signatures.add(packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures[0]);
			}
			catch ( Exception e ) {}
			
			for ( String homePackage : (HashSet<String>)homePackages )
			{
				try
				{
					// Only the first signature of each home package is kept. A failed lookup skips
					// that package and the loop goes on.
					signatures.add(packageManager.getPackageInfo(homePackage, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS).signatures[0]);
				}
				catch ( Exception e ) {}
			}
			
			trustedSignatures = (Signature[]) signatures.toArray(new Signature[signatures.size()]);
		}
	}

	/**
	 * With a cached result it replies at once. Otherwise it queues the handler and runs a full
	 * audit on this thread, and publishResults answers everything queued.
	 */
	void deliverResultTo(Handler to)
	{
		if ( ready )
		{
			Message msg = Message.obtain();
			msg.what = 65542;
			// Each reply gets a new AuditResult wrapping the current arrays and map.
			msg.obj = new AuditResult(
					revision,
					disabledApps,
					enabledApps,
					gpsApps,
					networkApps,
					filesApps,
					recordingApps,
					systemApps,
					botApps,
					recordsByPackage);
			
			to.sendMessage(msg);
		}
		else
		{
			pendingHandlers.add(to);
			runFullAudit();
		}
	}
	
	/**
	 * Builds each category list with insertSorted, using the type code of that list. It then moves
	 * non-system apps ahead of system apps, caches the arrays, marks the result ready and answers
	 * queued handlers before starting the hash pass.
	 */
	private void publishResults(List records)
	{
		ArrayList disabledApps = new ArrayList();
		ArrayList enabledApps = new ArrayList();
		ArrayList gpsApps = new ArrayList();
		ArrayList networkApps = new ArrayList();
		ArrayList filesApps = new ArrayList();
		ArrayList recordingApps = new ArrayList();
		ArrayList systemApps = new ArrayList();
		ArrayList botApps = new ArrayList();

		// Cleared first so that packages gone since the last audit drop out of the map.
		recordsByPackage.clear();
		for ( PackageSummary record : (List<PackageSummary>)records )
		{
			recordsByPackage.put(record.packageName, record);

			// Disabled packages appear only in disabledApps.
			if ( ! record.enabled )
			{
				disabledApps = insertSorted(disabledApps, record, 11);
				continue;
			}
			else
			{
				// An enabled record goes into enabledApps and into every category whose flag it
				// has, so one record can appear in several arrays.
				enabledApps = insertSorted(enabledApps, record, 10);

				if ( record.hasType1 )
				{
					gpsApps = insertSorted(gpsApps, record, 1);
				}
				if ( record.hasType2 )
				{
					networkApps = insertSorted(networkApps, record, 2);
				}
				if ( record.hasType3 )
				{
					filesApps = insertSorted(filesApps, record, 3);
				}
				if ( record.hasType4 )
				{
					recordingApps = insertSorted(recordingApps, record, 4);
				}
				if ( record.hasType5 )
				{
					systemApps = insertSorted(systemApps, record, 5);
				}
				if ( record.hasType6 )
				{
					botApps = insertSorted(botApps, record, 6);
				}
			}
		}
		
		// Partitioning comes after sorting, so each array lists user apps by count and label, then
		// system apps the same way.
		ArrayList orderedGpsApps = orderBySystemFlag(gpsApps);
		ArrayList orderedNetworkApps = orderBySystemFlag(networkApps);
		ArrayList orderedFilesApps = orderBySystemFlag(filesApps);
		ArrayList orderedRecordingApps = orderBySystemFlag(recordingApps);
		ArrayList orderedSystemApps = orderBySystemFlag(systemApps);
		ArrayList orderedBotApps = orderBySystemFlag(botApps);
		ArrayList orderedEnabledApps = orderBySystemFlag(enabledApps);
		ArrayList orderedDisabledApps = orderBySystemFlag(disabledApps);

		this.gpsApps = (PackageSummary[]) orderedGpsApps.toArray(new PackageSummary[orderedGpsApps.size()]);
		this.networkApps = (PackageSummary[]) orderedNetworkApps.toArray(new PackageSummary[orderedNetworkApps.size()]);
		this.filesApps = (PackageSummary[]) orderedFilesApps.toArray(new PackageSummary[orderedFilesApps.size()]);
		this.recordingApps = (PackageSummary[]) orderedRecordingApps.toArray(new PackageSummary[orderedRecordingApps.size()]);
		this.systemApps = (PackageSummary[]) orderedSystemApps.toArray(new PackageSummary[orderedSystemApps.size()]);
		this.botApps = (PackageSummary[]) orderedBotApps.toArray(new PackageSummary[orderedBotApps.size()]);
		this.enabledApps = (PackageSummary[]) orderedEnabledApps.toArray(new PackageSummary[orderedEnabledApps.size()]);
		this.disabledApps = (PackageSummary[]) orderedDisabledApps.toArray(new PackageSummary[orderedDisabledApps.size()]);
		
		// Set before replying, so later requests are answered from cache instead of starting
		// another audit.
		ready = true;
		
		if ( ! pendingHandlers.isEmpty() )
		{
			for ( Handler to : (ArrayList<Handler>)pendingHandlers )
			{
				Message msg = Message.obtain();
				msg.what = 65542;
				msg.obj = new AuditResult(
					revision,
					this.disabledApps,
					this.enabledApps,
					this.gpsApps,
					this.networkApps,
					this.filesApps,
					this.recordingApps,
					this.systemApps,
					this.botApps,
					this.recordsByPackage);
				
				to.sendMessage(msg);
			}
			
			// Cleared so that each queued handler gets exactly one reply.
			pendingHandlers.clear();
		}
		
		// The hash pass gets this same record list and runs on its own thread, so publishing does
		// not wait for file hashing.
		new HashAuditTask(this, records).start();
	}
	
	/**
	 * Returns true if the package declares no activities, has senseVersion metadata, lives under
	 * priv-app, or has a first signature equal to a trusted one.
	 */
	private boolean isTrustedSignature(PackageInfo info)
	{
		if ( info.activities == null )
			return true;
		else if ( info.applicationInfo.metaData != null &&
				info.applicationInfo.metaData.get("senseVersion") != null )
			return true;

		if ( info.applicationInfo.publicSourceDir.startsWith(privAppPath) )
			return true;
		
		Signature sig = info.signatures[0];
		// Reads the array reference once; collectTrustedSignatures replaces it in one assignment.
		Signature[] trusted = trustedSignatures;
		
		for ( Signature trustedSig : trusted )
		{
			if ( trustedSig.equals(sig) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true only when checkSignatures gives a non-negative result, which covers a match and
	 * the case where neither package is signed. Null names, negative results and exceptions give
	 * false.
	 */
	private boolean signaturesMatch(String packa, String packb)
	{
		if ( packa == null || packb == null)
			return false;
		
		try
		{
			if (packageManager.checkSignatures(packa, packb) >= 0 )
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * Drops the cached result so the next request runs a new audit. Pending handlers and trusted
	 * signatures are kept.
	 */
	final void reset()
	{
		ready = false;

		disabledApps = null;
		enabledApps = null;
		gpsApps = null;
		networkApps = null;
		filesApps = null;
		recordingApps = null;
		systemApps = null;
		botApps = null;
		recordsByPackage.clear();
		
		revision = 0;
	}
	
	/**
	 * Runs on the HashAuditTask thread. An exception outside the per-package lookup stops the
	 * remaining checks and skips the save.
	 */
	final void verifyHashes(List records)
	{
		try
		{
			for ( PackageSummary record : (List<PackageSummary>)records )
			{
				PackageInfo info;
				try
				{
					info = packageManager.getPackageInfo(record.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
				}
				catch ( PackageManager.NameNotFoundException e )
				{
					// Removed since the audit; the other packages are still checked.
					continue;
				}
				// passesHashCheck compares this hash with the one stored at the last audit.
				record.fileHash = hashFile(info.applicationInfo.sourceDir);
				
				// A failed check is always logged; a notification is shown only when notifications
				// are enabled.
				if ( ! app.database.passesHashCheck(record) )
				{
					Log.e("AuditThread", "!!!  HASH CHECK FAILED FOR " + record.packageName + "  !!!");
					
	    			if ( app.areNotificationsEnabled() )
	    			{
	    				app.showNotification(
	    					record.packageName,
	    					record.appLabel + " has been modified.",
	    					"Suspicious behavior detected. Tap to investigate.");
	    			}
				}
			}
			
			// Saved only after every record has been checked.
			app.database.saveAppInfos(records);
		}
		catch (Exception e)
		{
			Log.e("Audit", "Hash audit failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands this thread's AuditHandler to the application's handler, so requests can then be
	 * posted here.
	 */
	private void sendReadyMessage()
	{
		Message msg = Message.obtain();
		msg.obj = handler;
		msg.what = 65537;

		app.handler.sendMessage(msg);
	}

	final void runFullAudit()
	{
		// This must run first, because the skip checks below read homePackages and
		// trustedSignatures.
		collectTrustedSignatures();

		final List installedApps = packageManager.getInstalledApplications(0);
		final ArrayList records = new ArrayList();
		
		// Refreshed once before the loop; each record then reads its uid's stats from the tracker.
		usageTracker.refresh();
		
		for ( ApplicationInfo info : (List<ApplicationInfo>)installedApps )
		{
			try
			{
				// A failure for one package is logged and the loop moves on to the next.
				PackageInfo pi = packageManager.getPackageInfo(info.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
				boolean isExempt = false;

				// The scan continues after a match; isExempt simply stays true.
				for ( String exemptPackage : exemptPackages )
				{
					if ( exemptPackage.equals(info.packageName) )
					{
						isExempt = true;
					}
				}
				
				// Exempt packages, and system packages that are home apps or trusted, produce no
				// record.
				if ( isExempt )
				{
				}
				else if ( (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
						( homePackages.contains(info.packageName) || isTrustedSignature(pi) ) )
				{
				}
				else
				{
					ArrayList dangerousPermissions = new ArrayList();
					// requestedPermissions is null when the package requests none.
					if ( pi.requestedPermissions != null )
					{
						for ( String permission : pi.requestedPermissions )
						{
							// Only permissions listed in the CSV count as dangerous.
							if ( permissionMap.containsKey(permission) )
							{
								dangerousPermissions.add((AppEntry) permissionMap.get(permission));
							}
						}
					}
					
					PackageSummary record = new PackageSummary(permissionWeightSum, pi, dangerousPermissions, packageManager);
					record.uidStats = usageTracker.getUidStats(info.uid);
					
					// Open ports are reported only for uids with at least one connection.
					if ( record.uidStats.connections.size() > 0 )
					{
						app.apiClient.reportOpenPorts(record);
					}
					
					records.add(record);
				}
			}
			catch (Exception e)
			{
				Log.e("AuditThread", "doFullAudit() failed");
				e.printStackTrace();
			}
		}
		
		// The API client gets the full list before it is sorted and published.
		app.apiClient.queryPackages(records);

		publishResults(records);
	}
	
	/**
	 * Skips the header row, then sums column index 3 as an integer weight and makes an AppEntry
	 * from each row. For example, weights 3, 5 and 2 give a sum of 10. A bad row throws before
	 * either field is assigned, so the earlier values stay.
	 */
	private void loadPermissionsCsv()
	{
		try ( CSVReader r = new CSVReader(new InputStreamReader(app.getAssets().open("permissions.csv"))) )
		{
			r.readNext();
			
			String[] next;
			int weight = 0;
			
			final ArrayList permissions = new ArrayList();
			
			while ( (next = r.readNext()) != null )
			{
				weight += Integer.parseInt(next[3]);
				permissions.add(new AppEntry(next));
			}
			
			permissionMap = new HashMap(permissions.size());
			
			for ( AppEntry entry : (ArrayList<AppEntry>)permissions )
			{
				// Keyed by the permission name, which lookups match against requested
				// permission names.
				permissionMap.put(entry.name, entry);
			}
			
			permissionWeightSum = weight;
		}
		catch ( Exception e )
		{
			Log.e("AuditThread", "Failed to load permissions CSV");
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		// The looper must exist before AuditHandler is created, because a Handler binds to the
		// current thread's looper.
		Looper.prepare();
		
		packageManager = app.getPackageManager();
		
		try
		{
			// Scans methods declared on the package manager's runtime class. If several share the
			// name, the last one is kept.
			Class superPackageManager = Class.forName(packageManager.getClass().getName());
			Method[] methods = superPackageManager.getDeclaredMethods();
			
			for ( Method method : methods )
			{
				if ( method.getName().equals("getHomeActivities") )
				{
					homeActivitiesMethod = method;
					// Needed to invoke a method that is not public.
					homeActivitiesMethod.setAccessible(true);
				}
			}
		}
		catch ( Exception e )
		{
			Log.w("info", "we can not get getHomeActivities " + e.toString());
			homeActivitiesMethod = null;
		}

		usageTracker = new NetstatParser(app);
		
		// The tracker and permission table are ready before the handler is announced.
		loadPermissionsCsv();

		try
		{
			handler = new AuditHandler(this);
			sendReadyMessage();
		}
		catch ( Exception e )
		{
			Log.w("info", e.toString() + " point 2");
		}
		
		// Blocks here and processes audit messages until the looper quits.
		Looper.loop();
	}
}
