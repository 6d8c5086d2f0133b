package ru.dorvivia.t_muzh_na_chas;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own address, for the server's records; "0.0.0.0" when none is known.
 */
public class GetIP {

	// первый IPv4-адрес, кроме локального
	public String getIpAddress() {
		return find(true);
	}

	// любой адрес, кроме локального (и IPv6)
	public String getIp2() {
		return find(false);
	}

	private String find(boolean ipv4Only) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!a.isLoopbackAddress() && (!ipv4Only || a instanceof Inet4Address)) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "0.0.0.0";
	}
}
