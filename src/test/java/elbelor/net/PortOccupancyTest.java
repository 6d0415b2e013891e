/*
 * Holds a free port with one PortOccupancy and checks isPortOpen before, during and after. It also
 * checks that a second PortOccupancy cannot open the same port and that close releases it.
 */
package elbelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import elbelor.FxSupport;

class PortOccupancyTest {
	@Test
	void occupiesFindsAndFreesPorts() throws Exception {
		int port = FxSupport.freePort();
		PortOccupancy taken = new PortOccupancy();
		// -1 means no port is held yet.
		assertEquals(-1, taken.getPort());
		assertFalse(PortOccupancy.isPortOpen(port));
		assertTrue(taken.open(port));
		assertEquals(port, taken.getPort());
		assertTrue(PortOccupancy.isPortOpen(port));
		assertFalse(new PortOccupancy().open(port));
		// With the port taken, the search starting there returns port + 2, so it steps by two;
		// this relies on port + 2 being free.
		assertEquals(port + 2, PortOccupancy.findRestPort(port), "every second port is probed");
		taken.close();
		assertFalse(PortOccupancy.isPortOpen(port));
	}
}
