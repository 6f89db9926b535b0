/*
 * Dispatches messages on the audit thread's looper to its owner: a result request carrying a reply
 * Handler, a full audit, or a reset.
 */
package com.ellelix.android;

import android.os.Handler;
import android.os.Message;

class AuditHandler extends Handler
{
	final AuditThread owner;
	
	AuditHandler(AuditThread owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch ( msg.what )
		{
		case 65543:
			owner.deliverResultTo((Handler)msg.obj);
			break;
		
		case 65539:
			owner.runFullAudit();
			break;
		
		case 65542:
			owner.reset();
			break;
		
		default:
			break;
		}
	}
}
