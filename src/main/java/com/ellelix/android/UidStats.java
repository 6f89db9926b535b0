/*
 * Per-uid tallies: the connection list plus counts keyed by service name and by country.
 */
package com.ellelix.android;

import java.util.ArrayList;
import java.util.HashMap;

public class UidStats {

	public int uid;

	public HashMap serviceCounts = new HashMap();
	public HashMap countryCounts = new HashMap();
	public ArrayList connections = new ArrayList();

}
