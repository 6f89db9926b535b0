package com.ellelix.android;

import com.ellelix.android.packages.PackageSummary;

import java.util.Comparator;

/**
 * Sorts rows with higher displayWeight first, then by label in ascending order.
 */
class ListEntryComparator implements Comparator
{
	final ResultAdapter owner;

	ListEntryComparator(ResultAdapter parent)
	{
		owner = parent;
	}

	public int compareEntries(ListEntry lhs, ListEntry rhs)
	{
		final PackageSummary left, right;
		left = lhs.appInfo;
		right = rhs.appInfo;

		// Compares displayWeight directly instead of subtracting them, so large values cannot
		// overflow.
		if (right.displayWeight > left.displayWeight)
		{
			return 1;
		}
		else if (right.displayWeight < left.displayWeight)
		{
			return -1;
		}
		return left.appLabel.compareTo(right.appLabel);
	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareEntries((ListEntry)lhs, (ListEntry)rhs);
	}
}
