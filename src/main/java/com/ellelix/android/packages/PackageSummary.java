/*
 * Builds a per-package summary from its PackageInfo and a list of AppEntry objects. The
 * constructor copies the entries into allEntries, sorts them into kind buckets 1 to 6 with
 * per-kind flagged counts, and keeps the highest score per category obtained from
 * PermissionSummary.getCategory. It then reads the label, install times, installer, version code,
 * system flag and enabled state from PackageInfo and the PackageManager, and sets fixed defaults
 * for the rest. Last, it turns each category into one synthetic AppEntry with that top score and
 * sorts these with ScoreComparator into sortedEntries. countByType reads the counters the
 * constructor fills.
 */
package com.ellelix.android.packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ellelix.android.UidStats;
import com.ellelix.android.PermissionSummary;
import com.ellelix.android.CategoryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PackageSummary {

	public AppEntry[] allEntries;
	public boolean isSystem;
	public boolean enabled;
	public AppEntry[] type1Entries;
	public AppEntry[] type2Entries;
	public AppEntry[] type3Entries;
	public AppEntry[] type4Entries;
	public AppEntry[] type5Entries;
	public AppEntry[] type6Entries;
	public boolean hasType1;
	public boolean hasType2;
	public boolean hasType3;
	public boolean hasType4;
	public boolean hasType5;
	public boolean hasType6;
	public int totalCount;
	public int count1;
	public int count2;
	public int count3;
	public int count4;
	public int count5;
	public int count6;
	public AppEntry[] sortedEntries;
	
	public String packageName;
    public String appLabel;
    public Long firstInstallTime;
    public Long lastUpdateTime;
    public String installerName;
    public int versionCode;

	public String canonicalHash;
	public int displayWeight;
	public String[] tags;
	public String[] warnings;
	public String fileHash;
	public String email;
	public int trust;

	public UidStats uidStats;
	public HashMap necessity;

	/**
	 * Every element of allInfos must be an AppEntry, or the cast throws ClassCastException; the
	 * hasTypeN flags mark any entry of that kind, flagged or not.
	 */
	@SuppressWarnings("unchecked")
	public PackageSummary(int size, PackageInfo packageInfo, List allInfos, PackageManager pkgMgr)
	{
		hasType1 = false;
		hasType2=false;
		hasType3=false;
		hasType4=false;
		hasType5=false;
		hasType6=false;
		totalCount=0;
		count1=0; count2=0; count3=0; count4=0; count5=0; count6=0;
		
		ArrayList alType1=new ArrayList();
		ArrayList alType2=new ArrayList();
		ArrayList alType3=new ArrayList();
		ArrayList alType4=new ArrayList();
		ArrayList alType5=new ArrayList();
		ArrayList alType6=new ArrayList();

		
		int j=0;
		int n=allInfos.size();
		allEntries = new AppEntry[n];
		// A package counts as a system package when the FLAG_SYSTEM bit is set in its application
		// flags.
		isSystem = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0);
		// highest score seen per permission category
		HashMap cats = new HashMap();
		enabled = packageInfo.applicationInfo.enabled;

		// The guard lets an empty list leave allEntries empty and every counter at zero, since the
		// do-while body would otherwise read index 0.
		if(n>0) {
			do{
				allEntries[j]=(AppEntry)allInfos.get(j);
				CategoryInfo aInfo=PermissionSummary.getCategory(allEntries[j].category);
				int existingScore;
				// Entries whose categories resolve to an equal CategoryInfo share one maximum; for
				// example, scores 3, 7 and 5 leave 7.
				if(!cats.containsKey(aInfo)) {
					cats.put(aInfo,new Integer(allEntries[j].score));
				} else {
					existingScore=((Integer)cats.get(aInfo)).intValue();
					cats.put(aInfo, Math.max(allEntries[j].score,existingScore));
				}
				// A kind outside 1 to 6 matches no case, so the entry joins no bucket but still
				// feeds the category maximum and totalCount.
				switch(allEntries[j].kind) {
				case 1: hasType1=true;alType1.add(allEntries[j]);if(allEntries[j].flagged)count1++;break;
				case 2: hasType2=true;alType2.add(allEntries[j]);if(allEntries[j].flagged)count2++;break;
				case 3: hasType3=true;alType3.add(allEntries[j]);if(allEntries[j].flagged)count3++;break;
				case 4: alType4.add(allEntries[j]);hasType4=true;if(allEntries[j].flagged)count4++;break;
				case 5: alType5.add(allEntries[j]);hasType5=true;if(allEntries[j].flagged)count5++;break;
				case 6: alType6.add(allEntries[j]);hasType6=true;if(allEntries[j].flagged)count6++;break;
				}
				// totalCount counts every flagged entry of any kind, so it can exceed the sum of
				// count1 through count6.
				if(allEntries[j].flagged)
					totalCount++;
				j++;
	
			}while(j<n);
	
		}
		// The presized arrays are filled by toArray, so each typeN array keeps the order of
		// allInfos.
		type1Entries = new AppEntry[alType1.size()];
		type2Entries = new AppEntry[alType2.size()];
		type3Entries = new AppEntry[alType3.size()];
		type4Entries = new AppEntry[alType4.size()];
		type5Entries = new AppEntry[alType5.size()];
		type6Entries = new AppEntry[alType6.size()];
		type1Entries=(AppEntry[]) alType1.toArray(type1Entries);
		type2Entries=(AppEntry[]) alType2.toArray(type2Entries);
		type3Entries=(AppEntry[]) alType3.toArray(type3Entries);		
		type4Entries=(AppEntry[]) alType4.toArray(type4Entries);
		type5Entries=(AppEntry[]) alType5.toArray(type5Entries);
		type6Entries=(AppEntry[]) alType6.toArray(type6Entries);

		this.packageName = packageInfo.packageName;
		// The keyguard package gets an empty label without loading it.
		if ("com.android.keyguard".equals(this.packageName)) {
			this.appLabel = "";
		} else {
			// Any failure while loading the label also leaves an empty label.
			try {
				this.appLabel = packageInfo.applicationInfo.loadLabel(pkgMgr).toString();
			} catch (Exception e) {
				this.appLabel = "";
			}
		}
		System.out.println(this.appLabel);
		this.firstInstallTime = packageInfo.firstInstallTime;
	    this.lastUpdateTime = packageInfo.lastUpdateTime;
	    
	    String installerPackage = pkgMgr.getInstallerPackageName(packageInfo.packageName);
	
	    // A null installer package name is stored as "default".
	    this.installerName = (installerPackage==null ? "default" : installerPackage);
	
	    this.versionCode = packageInfo.versionCode;
	    // Fields not derived here start with empty strings and arrays, displayWeight 0, trust -1,
	    // no uidStats and an empty necessity map.
	    this.canonicalHash = "";
	    this.displayWeight = 0;
	    this.tags = new String[0];
	    this.warnings = new String[0];
	    this.fileHash = "";
	    this.email = "";
	    this.trust = -1;
	    this.uidStats = null;
	    this.necessity = new HashMap();		
		
	    // sortedEntries holds one entry per distinct category key, in HashMap iteration order
	    // until the sort below.
	    this.sortedEntries = new AppEntry[cats.size()];
		int m=0;
		for(Iterator i=cats.keySet().iterator();i.hasNext();) {
			CategoryInfo aInfo=(CategoryInfo)i.next();
			int score=((Integer)cats.get(aInfo)).intValue();
			// Fields are name, title, subtitle, score, category, flagged, kind for the
			// AppEntry constructor; the icon is picked by score halved, e.g. score 5 uses
			// iconNames[2], so iconNames must hold at least score/2+1 names.
			String[] sTmp={aInfo.title,aInfo.description,aInfo.description,Integer.toString(score),aInfo.iconNames[score>>1],"1","1"};
			
			sortedEntries[m++]=new AppEntry(sTmp);
		}
		// Sorts the per-category entries by descending score, ties by their name field,
		// which here holds the category title.
		Arrays.sort(sortedEntries, new ScoreComparator(this));		

	}

	/**
	 * Returns the flagged count for kinds 1 to 6; any other value, for example 0, returns
	 * totalCount.
	 */
	public int countByType(int type) {
		switch(type) {
			case 1:return count1;
			case 2:return count2;
			case 3:return count3;
			case 4:return count4;
			case 5:return count5;
			case 6:return count6;
			default:return totalCount;
		}
	}
	
}
