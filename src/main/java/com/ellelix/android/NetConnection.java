package com.ellelix.android;

import java.net.InetAddress;

/** Represents a network connection retrieved from /proc/net/tcp or anything similar */
public class NetConnection  {

	String protocol;
	InetAddress localAddress;
	InetAddress remoteAddress;
	int localPort;
	int remotePort;
	
	// name of the service on the remote port
	String serviceName;

	// country of the remote address
	String country;
	int state;				
	int txQueue;
	int rxQueue;

	/**
	 * Owner uid taken from the /proc/net line, used to group connections.
	 */
	int uid;	
}
