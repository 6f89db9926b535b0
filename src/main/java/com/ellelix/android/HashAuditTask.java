/*
 * Runs the owner's hash verification for one audit's records on its own thread.
 */
package com.ellelix.android;

import java.util.List;

class HashAuditTask extends Thread
{
	final AuditThread owner;
	final List records;
	
	HashAuditTask(AuditThread owner, List records)
	{
		this.owner = owner;
		this.records = records;
	}
	
	@Override
	public void run()
	{
		owner.verifyHashes(records);
	}
}
