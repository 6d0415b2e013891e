package elbelor.net;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * This machine's name and address and the MAC address of its interface, for audit entries.
 */
public class NetUtil {
	/** "hostname/address", or "unknown". */
	public static String getlocalHost() {
		try {
			return InetAddress.getLocalHost().toString();
		} catch (Exception e) {
			return "unknown";
		}
	}

	/** The MAC address (XX-XX-..) of the local host's interface, else of the first interface that has one, or "unknown". */
	public static String getLocalMacAddress() {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			byte[] mac = ni != null ? ni.getHardwareAddress() : null;
			for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (mac == null && !n.isLoopback())
					mac = n.getHardwareAddress();
			if (mac == null)
				return "unknown";
			StringBuilder sb = new StringBuilder();
			for (byte b : mac)
				sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			return "unknown";
		}
	}
}
