/*
 * Takes the jcloud entry through options, starting, address polling, status and termination,
 * counting nodes by "Instance Id: " entries in the returned text.
 */
package com.zentera.jcloud;

import static com.zentera.cloud.CloudFactoryTest.XML;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudLoad;

import java.util.Arrays;

import org.junit.Test;

public class JcloudLoadTest {

	@Test
	public void startsListsAndTerminatesStubNodes() throws InterruptedException {
		assertTrue(Arrays.asList(CloudLoad.getOption(XML, "jcloud", "LOCATION")).contains("stub"));
		assertTrue(Arrays.asList(CloudLoad.getOption(XML, "jcloud", "HARDWARE")).contains("small"));
		assertTrue(CloudLoad.getOption(XML, "jcloud", "IMAGE").length > 0);

		assertEquals(2, CloudLoad.startAMInstances(XML, "jcloud", "e1", 2));
		// A second start for e1 is expected to add nothing once two nodes exist.
		assertEquals(0, CloudLoad.startAMInstances(XML, "jcloud", "e1", 2));
		assertEquals(1, CloudLoad.startAMInstances(XML, "jcloud", "e2", 1));
		String[] addresses = {};
		// Up to 50 polls of 200 ms each, since addresses may lag behind the start.
		for (int tries = 0; tries < 50 && addresses.length < 2; tries++) {
			Thread.sleep(200);
			addresses = CloudLoad.getAMInstances(XML, "jcloud", 2, "e1");
		}
		assertEquals(2, addresses.length);
		// Two e1 nodes plus one e2.
		assertEquals(3, CloudLoad.getStatus(XML, "jcloud").split("Instance Id: ").length - 1);

		assertEquals(2, CloudFactory.getCloud(XML, "jcloud").terminateAMIs("e1").split("Instance Id: ").length - 1);
		// With the e1 pair gone, this ends the last node, and the next call finds none.
		assertEquals(1, CloudLoad.terminateAMIs(XML, "jcloud").split("Instance Id: ").length - 1);
		assertEquals("No matching running instances found", CloudLoad.terminateAMIs(XML, "jcloud"));
	}
}
