/*
 * Drives AwsLoad through CloudLoad and CloudFactory against Ec2StandIn, which Before starts fresh
 * for each test with one named image, one elastic address and an FTP log directory. The accounts
 * come from stubs/aws-clouds.xml and cover on-demand, spot, elastic-address and private-address
 * set-ups. Tests check counts, tags, addresses and status text, then read back the state
 * Ec2StandIn recorded. Log directories, termination behaviour and FTP user are set through system
 * properties, and After clears them. The last test runs AwsLoad's main in a child JVM for upload
 * and image creation.
 */
package com.zentera.aws.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.zentera.cloud.AsyncCloudTest;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudLoad;
import com.zentera.stubs.Ec2StandIn;
import com.zentera.stubs.Ec2StandIn.Resource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AwsLoad through CloudLoad against the EC2 stand-in, FTP and S3Mock on this machine. */
public class AwsLoadTest {

	private static final String XML = "stubs/aws-clouds.xml";
	private static final String ON_DEMAND = "amazonLinux_us-east-1";
	private static final String SPOT = "amazonLinux_eu-west-1";
	private static final String ELASTIC = "amazonLinux_us-west-1";
	private static final String PRIVATE = "amazonLinux_ap-southeast-1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Ec2StandIn ec2 = new Ec2StandIn();

	@Before
	public void startStandIn() throws Exception {
		ec2.start(8443, Map.of("ami-0a000001", "loadgen-base"), List.of("127.0.3.1"), "stubs/ftp");
		// Set again before each test, which undoes the missing image name that
		// statusListsInstancesAndFindsImages sets.
		System.setProperty("com.zentera.default_ami", "loadgen-base");
	}

	@After
	public void stopStandIn() {
		ec2.stop();
		System.clearProperty("com.zentera.log_dir");
		System.clearProperty("com.zentera.stop_termination_on_error");
	}

	/**
	 * Asks up to five times and stops as soon as num addresses come back. A start whose machines
	 * are not listed yet gets more chances, and the last answer is returned even if it is short.
	 */
	private String[] running(String cloudName, int num, String executionId) throws InterruptedException {
		String[] addresses = {};
		for (int tries = 0; tries < 5 && addresses.length < num; tries++) {
			addresses = CloudLoad.getAMInstances(XML, cloudName, num, executionId);
		}
		return addresses;
	}

	/**
	 * Matches either address field, so the helper works for accounts that report public addresses
	 * and for those that report private ones.
	 */
	private Resource instanceAt(String address) {
		for (Resource instance : ec2.instances.values()) {
			if (address.equals(instance.get("ip-address")) || address.equals(instance.get("private-ip-address"))) {
				return instance;
			}
		}
		throw new AssertionError("no instance at " + address);
	}

	@Test
	public void onDemandStartTagsAndCounts() {
		// The second call asks for 3 with 2 already active, so only 1 more is expected. Ec2StandIn
		// should then hold 3 instances and a single security group.
		assertEquals(2, CloudLoad.startAMInstances(XML, ON_DEMAND, "e1", 2));
		assertEquals(1, CloudLoad.startAMInstances(XML, ON_DEMAND, "e1", 3));
		assertEquals(1, ec2.securityGroups.size());
		assertEquals(3, ec2.instances.size());
		for (Resource instance : ec2.instances.values()) {
			assertEquals(ON_DEMAND + "_" + AwsLoad.getMachineSignature(), instance.tags.get("Account"));
			// Each instance must carry exactly the Account and ExecutionId tags plus Team, Owner
			// and Stage, and no other tags.
			assertEquals(Map.of("Account", instance.tags.get("Account"), "ExecutionId", "e1", "Team", "load", "Owner", "qa", "Stage", "test"), instance.tags);
			assertTrue(instance.get("user-data"), instance.get("user-data").contains("cd /opt\n wget https://downloads.example/"));
		}
	}

	@Test
	public void spotStartTagsRequestsWithTheirInstances() throws Exception {
		// The second start returns 0 before any machine runs, so open spot requests must already
		// count as active.
		assertEquals(2, CloudLoad.startAMInstances(XML, SPOT, null, 2));
		assertEquals(0, CloudLoad.startAMInstances(XML, SPOT, null, 2));
		assertEquals(2, running(SPOT, 2, null).length);
		assertEquals(0, CloudLoad.startAMInstances(XML, SPOT, null, 2));
		assertEquals(2, ec2.spotRequests.size());
		for (Resource request : ec2.spotRequests.values()) {
			assertEquals("active", request.get("state"));
			// Each request must be active, and its tags must equal those of the instance it
			// launched.
			assertEquals(request.tags, ec2.instances.get(request.get("instance-id")).tags);
		}
	}

	@Test
	public void addressesArePublicPrivateOrElastic() throws Exception {
		for (String cloudName : new String[] { ON_DEMAND, PRIVATE, ELASTIC }) {
			CloudLoad.startAMInstances(XML, cloudName, null, 1);
		}
		// Each account is read through its own kind of address. The elastic account must return
		// the elastic address given to the start call, and must return it twice without taking
		// another one.
		assertTrue(running(ON_DEMAND, 1, null)[0].startsWith("127.0.1."));
		assertTrue(running(PRIVATE, 1, null)[0].startsWith("127.0.2."));
		assertArrayEquals(new String[] { "127.0.3.1" }, running(ELASTIC, 1, null));
		assertArrayEquals(new String[] { "127.0.3.1" }, running(ELASTIC, 1, null));
		Resource instance = instanceAt("127.0.3.1");
		assertEquals("127.0.3.1", instance.tags.get("ElasticIP"));
		// Ec2StandIn must record the elastic address as associated with the same instance that
		// carries the ElasticIP tag.
		assertEquals(instance.get("instance-id"), ec2.addresses.get("127.0.3.1").get("instance-id"));
	}

	@Test
	public void statusListsInstancesAndFindsImages() throws Exception {
		CloudLoad.startAMInstances(XML, ON_DEMAND, null, 1);
		System.setProperty("com.zentera.log_dir", folder.newFolder("logs").getPath());
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The log directory is set before the status call, and the check that follows expects any
		// new executor threads to finish.
		String status = CloudLoad.getStatus(XML, ON_DEMAND);
		assertTrue(status, status.startsWith("Connected to " + ON_DEMAND + " account.\nInstance Id: i-"));
		AsyncCloudTest.assertNewPoolThreadsEnd(before);
		assertEquals("Connected to " + SPOT + " account.\nNo instances running.", CloudLoad.getStatus(XML, SPOT));
		assertTrue(CloudLoad.getStatus(XML, PRIVATE).startsWith("Connected to"));
		// With a default image name that Ec2StandIn does not know, getStatus must throw
		// CloudException with this exact message.
		System.setProperty("com.zentera.default_ami", "no-such-image");
		try {
			CloudLoad.getStatus(XML, PRIVATE);
			fail("status with an image that does not exist");
		} catch (CloudException e) {
			assertEquals("Image ID was not found using name no-such-image", e.getMessage());
		}
	}

	@Test
	public void setNameTagsTheMachineAtThatAddress() throws Exception {
		CloudLoad.startAMInstances(XML, ON_DEMAND, null, 1);
		String address = running(ON_DEMAND, 1, null)[0];
		CloudLoad.setName(XML, ON_DEMAND, "lg-1", address);
		// An address no machine has, and an empty address, must not throw and must not move the
		// Name tag away from lg-1.
		CloudLoad.setName(XML, ON_DEMAND, "lg-2", "0.0.0.0");
		CloudLoad.setName(XML, ON_DEMAND, "lg-3", "");
		assertEquals("lg-1", instanceAt(address).tags.get("Name"));
	}

	@Test
	public void terminateDownloadsLogsCancelsSpotRequestsAndKeepsOtherExecutions() throws Exception {
		File logDir = folder.newFolder("logs");
		System.setProperty("com.zentera.log_dir", logDir.getPath());
		// With this property on, a failed log download must stop the termination, which the
		// FTP-user case below depends on.
		System.setProperty("com.zentera.stop_termination_on_error", "true");
		CloudLoad.startAMInstances(XML, ON_DEMAND, "e1", 1);
		CloudLoad.startAMInstances(XML, ON_DEMAND, "e2", 1);
		String e1 = running(ON_DEMAND, 1, "e1")[0];
		String e2 = running(ON_DEMAND, 1, "e2")[0];
		// Only execution e1 is terminated. The result must end with its shutting-down status and a
		// count of two downloaded logs, and e2 must stay running.
		String result = CloudFactory.getCloud(XML, ON_DEMAND).terminateAMIs("e1");
		assertTrue(result, result.endsWith("Current Status: shutting-down; \nDownloaded 2 log files.\n"));
		assertTrue(new File(logDir, "Unknown_" + e1 + "/engine.log").isFile());
		assertEquals("running", instanceAt(e2).get("instance-state-name"));

		CloudLoad.startAMInstances(XML, SPOT, null, 1);
		CloudLoad.terminateAMIs(XML, SPOT);
		assertEquals("cancelled", ec2.spotRequests.values().iterator().next().get("state"));
		// An FTP user the machines lack makes the log download fail, so terminating the whole
		// account must throw CloudException and leave e2 running.
		System.setProperty("com.zentera.ftp_user", "not-log");
		try {
			CloudLoad.terminateAMIs(XML, ON_DEMAND);
			fail("logs downloaded as an FTP user the machines do not have");
		} catch (CloudException e) {
			assertEquals("running", instanceAt(e2).get("instance-state-name"));
		} finally {
			System.clearProperty("com.zentera.ftp_user");
		}
		assertTrue(CloudLoad.terminateAMIs(XML, ON_DEMAND).contains("Instance Id: " + instanceAt(e2).get("instance-id")));
		// The earlier call terminated e2, so a second call finds no matching machines.
		assertTrue(CloudLoad.terminateAMIs(XML, ON_DEMAND).startsWith("No matching "));
	}

	private void runMain(String... args) throws Exception {
		// Starts AwsLoad's main in a child JVM with this test's classpath. It passes a region file
		// override from stubs and turns off certificate checks in the SDK.
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dcom.amazonaws.regions.RegionUtils.fileOverride=" + new File("stubs/regions.xml").getAbsolutePath(),
				"-Dcom.amazonaws.sdk.disableCertChecking=true", "-cp", System.getProperty("java.class.path"), AwsLoad.class.getName() };
		List<String> commandLine = new java.util.ArrayList<String>(List.of(command));
		commandLine.addAll(List.of(args));
		// The child runs in the temporary folder, with output and errors merged into a new file
		// there; the test fails unless it exits with 0.
		Process process = new ProcessBuilder(commandLine).directory(folder.getRoot()).redirectErrorStream(true)
				.redirectOutput(folder.newFile()).start();
		assertEquals(0, process.waitFor());
	}

	@Test
	public void uploadAndCreateRunAsAUserRunsThem() throws Exception {
		S3MockApplication s3 = Ec2StandIn.startS3("9191");
		try {
			// The upload must store launch.sh from stubs in the zentera bucket of the S3Mock
			// server, byte for byte as the local file.
			runMain("upload", new File(XML).getAbsolutePath(), new File("stubs").getAbsolutePath(), "launch.sh");
			String stored = AmazonS3ClientBuilder.standard().withRegion("us-east-1").build().getObjectAsString("zentera", "launch.sh");
			assertEquals(Files.readString(new File("stubs/launch.sh").toPath()), stored);
		} finally {
			s3.stop();
		}

		// Creating new-image must leave an available, public image, no running instance, and a
		// non-empty directory named v:\log under the working folder.
		runMain("create", new File("src/test/resources/aws-create.xml").getAbsolutePath(), "new-image");
		Resource image = ec2.images.values().stream().filter(i -> i.get("name").equals("new-image")).findFirst().get();
		assertEquals("available", image.get("state"));
		assertEquals("true", image.get("is-public"));
		for (Resource instance : ec2.instances.values()) {
			assertFalse(instance.get("instance-state-name").equals("running"));
		}
		assertTrue(new File(folder.getRoot(), "v:\\log").list().length > 0);
	}
}
