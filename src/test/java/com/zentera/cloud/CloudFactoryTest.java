/*
 * Checks which class CloudFactory.getCloud returns for names in the test XML, and that an
 * unsupported name, an unknown name and an unreadable file each raise CloudException.
 */
package com.zentera.cloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentera.aws.core.AwsLoad;
import com.zentera.aws.core.CloudException;
import com.zentera.jcloud.JcloudLoad;

import org.junit.Test;

public class CloudFactoryTest {

	/**
	 * Relative to the working directory; the other test classes import it statically.
	 */
	public static final String XML = "src/test/resources/clouds-test.xml";

	@Test
	public void picksImplementation() {
		assertTrue(CloudFactory.getCloud(XML, "aws-default") instanceof AwsLoad);
		assertTrue(CloudFactory.getCloud(XML, "mixed-case") instanceof JcloudLoad);
		assertTrue(CloudFactory.getCloud(XML, "dummy-delay") instanceof DummyCloud);
	}

	@Test
	public void refusesUnsupportedUnknownAndUnreadable() {
		// The last row keeps a name that works, so only the path can cause the exception.
		String[][] cases = { { XML, "unsupported" }, { XML, "no-such-account" }, { "no-such-file.xml", "dummy-delay" } };
		for (String[] c : cases) {
			try {
				CloudFactory.getCloud(c[0], c[1]);
				fail("no CloudException for " + c[1]);
			} catch (CloudException e) {
				// expected
			}
		}
	}
}
