/*
 * One list row: a package summary, its label, and the owning adapter.
 */
package com.ellelix.android;

import com.ellelix.android.packages.PackageSummary;

class ListEntry
{
	PackageSummary appInfo;
	String label;
	final ResultAdapter owner;

	ListEntry(ResultAdapter parent)
	{
		owner = parent;
	}
}
