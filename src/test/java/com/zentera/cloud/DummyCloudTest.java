/*
 * Drives CloudLoad's static calls, which take the XML path and a name, against the dummy entries
 * and expects fixed answers: counts echoed back, loopback or localhost addresses, and set status
 * and terminate text.
 */
package com.zentera.cloud;

import static com.zentera.cloud.CloudFactoryTest.XML;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DummyCloudTest {

	@Test
	public void startsAfterDelayAndListsAddresses() {
		long start = System.currentTimeMillis();
		assertEquals(2, CloudLoad.startAMInstances(XML, "dummy-delay", "e1", 2));
		// Checks a lower bound only: starting dummy-delay takes at least 300 ms.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(3, CloudLoad.startAMInstances(XML, "dummy-bad-delay", null, 3));
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, CloudLoad.getAMInstances(XML, "dummy-delay", 2, null));
		assertArrayEquals(new String[] { "localhost" }, CloudLoad.getAMInstances(XML, "dummy-bad-delay", 1, null));
	}

	@Test
	public void statusTerminateAndOptions() {
		assertEquals("Dummay cloud provider", CloudLoad.getStatus(XML, "dummy-delay"));
		assertEquals("Dummay Cloud terminating...", CloudLoad.terminateAMIs(XML, "dummy-delay"));
		// No IMAGE option for this entry: null, not an empty array.
		assertNull(CloudLoad.getOption(XML, "dummy-delay", "IMAGE"));
	}
}
