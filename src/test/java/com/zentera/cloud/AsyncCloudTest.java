package com.zentera.cloud;

import static com.zentera.cloud.CloudFactoryTest.XML;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AsyncCloudTest {

	@Test
	public void slowStartGoesOnInTheBackground() {
		long start = System.currentTimeMillis();
		assertEquals(4, CloudLoad.startAMInstances(XML, "dummy-async", null, 4));
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertEquals(0, CloudLoad.getAMInstances(XML, "dummy-async", 4, null).length);
		String status = CloudLoad.getStatus(XML, "dummy-async");
		assertTrue(status, status.startsWith("STILL STARTING! "));
	}
}
