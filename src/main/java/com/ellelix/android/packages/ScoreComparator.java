/*
 * Comparator used to order PackageSummary.sortedEntries, keeping a reference to the summary it
 * serves.
 */
package com.ellelix.android.packages;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class ScoreComparator implements Comparator {
	final PackageSummary summary;

	ScoreComparator(PackageSummary pkgSummary) {
		this.summary = pkgSummary;
	}

	// higher score first, ties ordered by name
	public int compareEntries(AppEntry f1, AppEntry f2) {
		// Using comparisons instead of subtraction avoids int overflow; scores 9 and 4 give -1, so
		// 9 comes first; a null name would throw.
		return f2.score>f1.score ? 1 : (f2.score<f1.score ? -1 : f1.name.compareTo(f2.name));
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareEntries((AppEntry)o1,(AppEntry)o2);
	}

	
}
