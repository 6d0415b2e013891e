/*
 * Probes local TCP ports by trying to bind a ServerSocket, and can keep one port bound until close
 * so other processes cannot take it.
 */
package elbelor.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortOccupancy {
	protected static Logger log = LoggerFactory.getLogger(PortOccupancy.class);
	private ServerSocket ss = null;

	public int getPort() {
		return (ss != null) ? ss.getLocalPort() : -1;
	}

	/**
	 * True when binding fails, meaning the port is taken; a successful probe socket is closed at
	 * once and false is returned.
	 */
	public static boolean isPortOpen(int n) {
		boolean b = false;

		ServerSocket s = null;
		try {
			s = new ServerSocket(n);
		} catch (IOException e) {
			log.trace("isPortOpen : " + e.getMessage());
			e.printStackTrace();
			b = true;
		}

		if (!b) {
			try {
				s.close();
			} catch (SocketException se) {
				log.trace("isPortOpen.close : " + se.getMessage());
				se.printStackTrace();
			} catch (IOException e) {
				log.trace("isPortOpen.close : " + e.getMessage());
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Steps by 2, e.g. 8000, 8002, 8004, returning the first port that binds, or the first value
	 * not below 65535 if none does.
	 */
	public static int findRestPort(final int portbeg) {
		int n = portbeg;
		for (; n < 65535; n++, n++) {
			if (!isPortOpen(n)) {
				break;
			}
		}
		return n;
	}
	
	/**
	 * Keeps the socket in ss until close; port 0 lets the system choose, readable via getPort.
	 */
	public boolean open(int port) {
		boolean b = false;
		try {
			ss = new ServerSocket(port);
			b = true;
			log.trace("PortOccupancy.open(2) : port " + port + " is open...");
		} catch (IOException e) {
			log.trace("open :" + e.getMessage());
			e.printStackTrace();
		}
		return b;
	}

	public void close() {
		if (ss != null) {
			int n = ss.getLocalPort();
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					log.trace("close : " + e.getMessage());
					e.printStackTrace();
				}
			}
			log.trace("PortOccupancy.close() : port " + n + " is closing...");
		}
	}
}
