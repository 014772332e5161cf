/*
 * Checks the asynchronous starts of the dummy-async accounts, defined in CloudFactoryTest's XML,
 * through CloudLoad. A slow start must return the requested count within 15 seconds, while no
 * machine is listed yet and the status reports that starting goes on. A quick start must leave no
 * executor thread running.
 */
package com.zentera.cloud;

import static com.zentera.cloud.CloudFactoryTest.XML;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class AsyncCloudTest {

	@Test
	public void slowStartGoesOnInTheBackground() {
		long start = System.currentTimeMillis();
		assertEquals(4, CloudLoad.startAMInstances(XML, "dummy-async", null, 4));
		assertTrue(System.currentTimeMillis() - start < 15000);
		// Right after the start returns, no addresses are expected, and the status must begin with
		// "STILL STARTING! ".
		assertEquals(0, CloudLoad.getAMInstances(XML, "dummy-async", 4, null).length);
		String status = CloudLoad.getStatus(XML, "dummy-async");
		assertTrue(status, status.startsWith("STILL STARTING! "));
	}

	@Test
	public void quickStartLeavesNoThreadBehind() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertEquals(2, CloudLoad.startAMInstances(XML, "dummy-async-quick", null, 2));
		assertNewPoolThreadsEnd(before);
	}

	/** Each executor thread started since before must end within 10 seconds. */
	public static void assertNewPoolThreadsEnd(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads missing from the earlier snapshot whose names begin with "pool-" are
			// checked, the prefix that Executors' default thread factory gives. Each is joined for
			// up to 10 seconds and must then be dead.
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(10000);
				assertFalse(thread.getName() + " still running", thread.isAlive());
			}
		}
	}
}
