/*
 * Builds per-uid network statistics from the kernel's tcp, udp, tcp6 and udp6 tables under
 * /proc/net. refresh clears the map and reads each file. Every line becomes a NetConnection whose
 * addresses, ports, state, queues and uid come from its fields, with country and service name
 * looked up in the app database. Each connection is filed under its uid with running counts per
 * service and per country, and getUidStats reads that map, so it reflects the latest refresh.
 */
package com.ellelix.android;

import android.app.Application;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/* Updates information related to network queries issued by the specific applications
 * that are using the Internet right now with information from reading netstat-like
 * files in /proc filesystem. */
public class NetstatParser {
	
	AppDatabase database;
	/**
	 * Keyed by uid and holding UidStats; rebuilt by refresh.
	 */
	SparseArray connectionsByUid;

	public NetstatParser(Application application) {
		this.database = ((ElleLixApplication)application).database;
		connectionsByUid = new SparseArray();
	}
	
	
	/**
	 * Returns null for IPv6 addresses that aren't IPv4-mapped. Other addresses become an unsigned
	 * 32-bit value held in a long, so addresses with the top bit set stay positive.
	 */
	private String resolveCountry(InetAddress ip) {
		String countryName = null;

		byte[] raw = ip.getAddress();
		int rawSize = raw.length;
		long ipNumeric = 0;
		
		/* if an ipv6 maps ipv4, resolve it as ipv4 instead */
		boolean mapped = rawSize == 16 && 
			raw[0] == 0 &&
			raw[1] == 0 &&
			raw[2] == 0 &&
			raw[3] == 0 &&
			raw[4] == 0 &&
			raw[5] == 0 &&
			raw[6] == 0 &&
			raw[7] == 0 &&
			raw[8] == 0 &&
			raw[9] == 0 &&
			raw[10] == (byte)0xff &&
			raw[11] == (byte)0xff;		
		
		
		// The last four bytes are the IPv4 address in network order. For example, raw bytes
		// 7F 00 00 01 give 0x7F000001.
		if (rawSize != 16 || mapped) {				
			ipNumeric += ((long)(raw[rawSize - 4] & 0xFF)) << 24;
			ipNumeric += ((long)(raw[rawSize - 3] & 0xFF)) << 16;
			ipNumeric += ((long)(raw[rawSize - 2] & 0xFF)) << 8;
			ipNumeric += ((long)(raw[rawSize - 1] & 0xFF)) << 0;
			
			countryName = database.getCountryName(ipNumeric);
		}
		return countryName;
	}
	
	
    /**
     * Expects the /proc/net column order: slot, local address:port, remote address:port, state,
     * tx:rx queues, and the uid in the eighth column. Addresses, ports, state and queues are hex,
     * so port 0050 gives 80; the uid alone is parsed as decimal.
     */
    private void parseConnectionLine(NetConnection connection, String line) {
    	
		// Columns are padded with runs of spaces, such as before a short uid, so they are split on
		// any run of them.
		String[] fields = line.trim().split( "\\s+" );
		
		String[] local = fields[1].split(":");
		try {
			connection.localAddress = InetAddress.getByAddress(hexToBytes(local[0]));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}	
		connection.localPort = Integer.parseInt(stripLeadingZeros(local[1]), 16);

		
		String[] remote = fields[2].split(":");
		try {
			connection.remoteAddress = InetAddress.getByAddress(hexToBytes(remote[0]));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		connection.country = resolveCountry(connection.remoteAddress);
		
		connection.remotePort = Integer.parseInt(stripLeadingZeros(remote[1]), 16);
		connection.serviceName = database.getPortName(connection.protocol, connection.remotePort);
		
		connection.state = Integer.parseInt(stripLeadingZeros(fields[3]), 16);
		
		String[] queue = fields[4].split(":");
		connection.txQueue = Integer.parseInt(stripLeadingZeros(queue[0]), 16);
		connection.rxQueue = Integer.parseInt(stripLeadingZeros(queue[1]), 16);
		
		connection.uid = Integer.parseInt(stripLeadingZeros(fields[7]));
	}	
	
	
	/**
	 * The header line is skipped. Any exception stops reading the rest of this file, but
	 * connections already filed stay in the map.
	 */
	private void readProcFile(String fileName) {
		
		String filePath = "/proc/net/" + fileName;
		try (FileInputStream inputStream = new FileInputStream(new File(filePath));
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream))) {
            
            buffreader.readLine(); // skip header
            String line;
            while((line = buffreader.readLine()) != null) {

            	NetConnection connection = new NetConnection();
            	// Set before parsing because the service-name lookup depends on the protocol.
            	connection.protocol = fileName;
            	parseConnectionLine(connection, line);
            	
            	UidStats stats = (UidStats) connectionsByUid.get(connection.uid);
            	           	
            	if (stats == null) {            		
            		stats = new UidStats();
            		stats.uid = connection.uid;
            		connectionsByUid.put(connection.uid, stats);
            	}
            	
            	stats.connections.add(connection);
            	
            	// Connections with no service or country still go into connections but are left
            	// out of that tally.
            	if (connection.serviceName != null) {
            		Integer count = (Integer) stats.serviceCounts.get(connection.serviceName);
            		if (count != null) {
            			stats.serviceCounts.put(connection.serviceName, count + 1);
            		} else
            			stats.serviceCounts.put(connection.serviceName, 1);
            	}
            	
            	if (connection.country != null) {
            		Integer count = (Integer) stats.countryCounts.get(connection.country);
            		if (count != null) {
            			stats.countryCounts.put(connection.country, count + 1);
            		} else
            			stats.countryCounts.put(connection.country, 1);
            	}
            }						
		} catch (Exception e) {				
			
			Log.e("Netstat", "Unable to parse " + filePath + ", netstat features unavailable");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the input from its first nonzero character, so 0050 gives 50, and returns 0 when
	 * every character is zero or the input is empty.
	 */
	private String stripLeadingZeros(String input) {
		for (int i = 0; i < input.length(); i++)
			if (input.charAt(i) != '0')
				return input.substring(i);
		return "0";
	}
	
	

	/**
	 * Assumes whole 32-bit words of hex digits, each written little-endian as in /proc/net, so the
	 * bytes of each word are turned round into network order.
	 */
	private byte[] hexToBytes(String hexString) {
		
		byte[] r = new byte[hexString.length()/2];
	    // Index i^3 reverses the bytes within each group of four: 0100007F fills r[3], r[2], r[1],
	    // r[0] with 01, 00, 00, 7F, giving 7F 00 00 01, which is 127.0.0.1.
	    for (int i = 0; i * 2 < hexString.length(); i++)
	        r[i ^ 3] = (byte)Integer.parseInt(hexString.substring(i*2, i*2+2), 16);
	    return r;
	}	
	
	
	/**
	 * An unknown uid gets a fresh, empty UidStats with uid 0, which is not added to the map.
	 */
	public UidStats getUidStats(int uid) {
		UidStats r =  (UidStats) connectionsByUid.get(uid); 
		if (r == null)
			r = new UidStats();
		
		return r;
	}
	
	
	
	/**
	 * Clearing first drops connections that closed since the last call; IPv4 and IPv6 entries of
	 * one uid merge into the same UidStats.
	 */
	public void refresh() {			
		connectionsByUid.clear();		
		
		
		readProcFile("tcp");
		readProcFile("udp");
		readProcFile("tcp6");
		readProcFile("udp6");
	}
	
	

}
