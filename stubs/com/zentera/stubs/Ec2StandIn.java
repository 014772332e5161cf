/*
 * Stand-in for Amazon EC2, which cannot be reached from here: a plain HTTPS server on this machine
 * that answers the EC2 query API actions that AwsLoad sends, with its state in memory. It is not
 * EC2: no machine is started. Each instance gets its own public and private address in 127.0.0.0/8,
 * where an Apache FtpServer on port 21 (user "log", password "log") stands in for the machines' FTP
 * servers. main also starts S3Mock for S3. Runs and tests reach it through stubs/regions.xml.
 */
package com.zentera.stubs;

import com.adobe.testing.s3mock.S3MockApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class Ec2StandIn {

	private static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";
	/**
	 * Real EC2 moves instance states on its own clock. Here a state moves only after a Describe
	 * call has shown it, so a client that never describes sees its instances stay pending.
	 */
	private static final Map<String, String> NEXT_INSTANCE_STATE = Map.of("pending", "running", "shutting-down", "terminated");

	/** One EC2 resource: its fields, named as EC2's filters name them, and its tags. */
	public static class Resource {
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, String> tags = new LinkedHashMap<String, String>();

		public String get(String name) {
			return fields.get(name);
		}
	}

	/** An answer with EC2's error XML and HTTP 400. */
	private static class Ec2Error extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Ec2Error(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public final Map<String, Resource> instances = new LinkedHashMap<String, Resource>();
	public final Map<String, Resource> images = new LinkedHashMap<String, Resource>();
	public final Map<String, Resource> securityGroups = new LinkedHashMap<String, Resource>();
	public final Map<String, Resource> spotRequests = new LinkedHashMap<String, Resource>();
	public final Map<String, Resource> addresses = new LinkedHashMap<String, Resource>();
	private int lastId;
	private HttpsServer server;
	private FtpServer ftpServer;

	/**
	 * initialImages: image id to name, each available and public; elasticIps: the account's elastic
	 * addresses; ftpDir: the log files every machine serves by FTP.
	 */
	public synchronized void start(int port, Map<String, String> initialImages, List<String> elasticIps, String ftpDir) throws Exception {
		for (Map.Entry<String, String> image : initialImages.entrySet()) {
			resource(images, "image-id", image.getKey(), "name", image.getValue(), "state", "available", "is-public", "true");
		}
		for (String ip : elasticIps) {
			resource(addresses, "public-ip", ip, "allocation-id", "eipalloc-" + ip.replace('.', '-'));
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext("/", this::handle);
		server.start();
		ftpServer = startFtp(ftpDir);
	}

	public synchronized void stop() {
		server.stop(0);
		ftpServer.stop();
	}

	/** An FTP server on port 21 of every local address, user "log", password "log". */
	public static FtpServer startFtp(String homeDirectory) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("log");
		user.setPassword("log");
		user.setHomeDirectory(homeDirectory);
		serverFactory.getUserManager().save(user);
		FtpServer ftp = serverFactory.createServer();
		ftp.start();
		return ftp;
	}

	/** S3Mock over HTTPS on that port, with the bucket "zentera". */
	public static S3MockApplication startS3(String httpsPort) {
		return S3MockApplication.start(new HashMap<String, Object>(Map.of(S3MockApplication.PROP_INITIAL_BUCKETS, "zentera",
				S3MockApplication.PROP_HTTPS_PORT, httpsPort, S3MockApplication.PROP_HTTP_PORT, "0")));
	}

	private static SSLContext selfSignedContext() throws Exception {
		File keyStoreFile = File.createTempFile("ec2-stand-in", ".p12");
		keyStoreFile.delete();
		keyStoreFile.deleteOnExit();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ec2", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "stand-in").inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "stand-in".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		// Parameters are read only from a form-encoded POST body, whereas EC2 also takes them in a
		// GET query string. EC2 also checks each request's signature; this never reads one, so any
		// credentials pass.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String action = params.get("Action");
		int status = 200;
		String xml;
		try {
			synchronized (this) {
				// EC2 request ids are UUID strings. Here the id is the counter that newId also
				// advances, so request ids and resource ids share one sequence.
				xml = "<" + action + "Response xmlns=\"" + NAMESPACE + "\"><requestId>" + (++lastId) + "</requestId>" + answer(action, params) + "</" + action + "Response>";
			}
		} catch (Ec2Error e) {
			status = 400;
			xml = "<Response><Errors><Error><Code>" + e.code + "</Code><Message>" + escape(e.getMessage()) + "</Message></Error></Errors><RequestID>" + lastId + "</RequestID></Response>";
		}
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String action, Map<String, String> params) throws Ec2Error {
		switch (String.valueOf(action)) {
		case "DescribeImages":
			return describe(images, params, "ImageId.", "InvalidAMIID.NotFound", "imagesSet", this::imageXml);
		case "CreateImage":
			Resource source = find(instances, params.get("InstanceId"), "InvalidInstanceID.NotFound");
			Resource image = resource(images, "image-id", newId("ami-"), "name", params.get("Name"), "state", "pending", "is-public", "false");
			image.fields.put("source-instance-id", source.get("instance-id"));
			return element("imageId", image.get("image-id"));
		case "ModifyImageAttribute":
			Resource modified = find(images, params.get("ImageId"), "InvalidAMIID.NotFound");
			// Only adding the group all is honoured; EC2 also takes LaunchPermission.Remove and
			// user ids. Nothing here sets is-public back to false, so an image made public stays
			// public.
			if ("all".equals(params.get("LaunchPermission.Add.1.Group"))) {
				modified.fields.put("is-public", "true");
			}
			return element("return", "true");
		case "DescribeSecurityGroups":
			return describe(securityGroups, params, "GroupId.", "InvalidGroup.NotFound", "securityGroupInfo", group -> element("groupId", group.get("group-id"))
					+ element("groupName", group.get("group-name")) + element("groupDescription", group.get("description")));
		case "CreateSecurityGroup":
			if (byField(securityGroups, "group-name", params.get("GroupName")) != null) {
				throw new Ec2Error("InvalidGroup.Duplicate", "The security group '" + params.get("GroupName") + "' already exists");
			}
			return element("return", "true") + element("groupId", resource(securityGroups, "group-id", newId("sg-"), "group-name", params.get("GroupName"),
					"description", params.get("GroupDescription")).get("group-id"));
		case "AuthorizeSecurityGroupIngress":
			Resource group = byField(securityGroups, "group-name", params.get("GroupName"));
			if (group == null) {
				throw new Ec2Error("InvalidGroup.NotFound", "The security group '" + params.get("GroupName") + "' does not exist");
			}
			List<String> ports = new ArrayList<String>();
			for (int i = 1; params.containsKey("IpPermissions." + i + ".FromPort"); i++) {
				ports.add(params.get("IpPermissions." + i + ".FromPort"));
			}
			// EC2 adds each rule to the group and refuses duplicates. Here only the from-ports are
			// kept, and each call replaces the list left by the call before.
			group.fields.put("ip-permission.from-port", String.join(",", ports));
			return element("return", "true");
		case "RunInstances":
			String groupName = params.get("SecurityGroup.1");
			if (groupName != null && byField(securityGroups, "group-name", groupName) == null) {
				throw new Ec2Error("InvalidGroup.NotFound", "The security group '" + groupName + "' does not exist");
			}
			find(images, params.get("ImageId"), "InvalidAMIID.NotFound");
			List<Resource> started = new ArrayList<Resource>();
			// EC2 launches up to MaxCount instances and at least MinCount; this starts exactly
			// MinCount. It checks only the first security group name, and checks neither the key
			// name nor the instance type, all of which EC2 validates.
			for (int i = 0; i < Integer.parseInt(params.get("MinCount")); i++) {
				started.add(runInstance(params, ""));
			}
			return element("reservationId", newId("r-")) + set("instancesSet", started, this::instanceXml);
		case "RequestSpotInstances":
			find(images, params.get("LaunchSpecification.ImageId"), "InvalidAMIID.NotFound");
			List<Resource> requests = new ArrayList<Resource>();
			for (int i = 0; i < Integer.parseInt(params.getOrDefault("InstanceCount", "1")); i++) {
				Resource request = resource(spotRequests, "spot-instance-request-id", newId("sir-"), "state", "open", "spot-price", params.get("SpotPrice"));
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getKey().startsWith("LaunchSpecification.")) {
						request.fields.put(param.getKey(), param.getValue());
					}
				}
				requests.add(request);
			}
			return set("spotInstanceRequestSet", requests, this::spotXml);
		case "DescribeSpotInstanceRequests":
			return describe(spotRequests, params, "SpotInstanceRequestId.", "InvalidSpotInstanceRequestID.NotFound", "spotInstanceRequestSet", this::spotXml);
		case "CancelSpotInstanceRequests":
			List<Resource> cancelled = new ArrayList<Resource>();
			for (String id : indexed(params, "SpotInstanceRequestId.")) {
				Resource request = find(spotRequests, id, "InvalidSpotInstanceRequestID.NotFound");
				request.fields.put("state", "cancelled");
				cancelled.add(request);
			}
			return set("spotInstanceRequestSet", cancelled, request -> element("spotInstanceRequestId", request.get("spot-instance-request-id")) + element("state", "cancelled"));
		case "CreateTags":
			List<Resource> tagged = new ArrayList<Resource>();
			for (String id : indexed(params, "ResourceId.")) {
				// EC2 can tag most kinds of resource. Here an id starting with sir- is looked up
				// among spot requests, and any other id among instances, so other resources can't
				// be tagged.
				tagged.add(find(id.startsWith("sir-") ? spotRequests : instances, id, "InvalidID"));
			}
			for (Resource resource : tagged) {
				for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++) {
					resource.tags.put(params.get("Tag." + i + ".Key"), params.getOrDefault("Tag." + i + ".Value", ""));
				}
			}
			return element("return", "true");
		case "DescribeInstances":
			return describe(instances, params, "InstanceId.", "InvalidInstanceID.NotFound", "reservationSet",
					instance -> element("reservationId", "r-" + instance.get("instance-id")) + set("instancesSet", List.of(instance), this::instanceXml));
		case "TerminateInstances":
			List<String> changes = new ArrayList<String>();
			for (String id : indexed(params, "InstanceId.")) {
				Resource instance = find(instances, id, "InvalidInstanceID.NotFound");
				String previous = instance.get("instance-state-name");
				instance.fields.put("instance-state-name", previous.equals("terminated") ? "terminated" : "shutting-down");
				for (Resource address : addresses.values()) {
					if (id.equals(address.get("instance-id"))) {
						address.fields.remove("instance-id");
						address.fields.remove("association-id");
					}
				}
				changes.add(element("instanceId", id) + "<currentState>" + state(instance.get("instance-state-name")) + "</currentState><previousState>" + state(previous) + "</previousState>");
			}
			return set("instancesSet", changes, change -> change);
		case "DescribeAddresses":
			return describe(addresses, params, "PublicIp.", "InvalidAddress.NotFound", "addressesSet", address -> element("publicIp", address.get("public-ip"))
					+ element("allocationId", address.get("allocation-id")) + element("domain", "vpc") + element("instanceId", address.get("instance-id"))
					+ element("associationId", address.get("association-id")));
		case "AssociateAddress":
			Resource associated = params.containsKey("AllocationId") ? byField(addresses, "allocation-id", params.get("AllocationId")) : addresses.get(params.get("PublicIp"));
			if (associated == null) {
				throw new Ec2Error("InvalidAddress.NotFound", "Address not found");
			}
			Resource target = find(instances, params.get("InstanceId"), "InvalidInstanceID.NotFound");
			associated.fields.put("instance-id", target.get("instance-id"));
			associated.fields.put("association-id", newId("eipassoc-"));
			target.fields.put("ip-address", associated.get("public-ip"));
			return element("return", "true") + element("associationId", associated.get("association-id"));
		default:
			throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	private Resource runInstance(Map<String, String> launch, String spotRequestId) {
		int number = instances.size() + 1;
		Resource instance = resource(instances, "instance-id", newId("i-"), "instance-state-name", "pending", "image-id", launch.get("ImageId"),
				"instance-type", launch.get("InstanceType"), "key-name", launch.get("KeyName"), "spot-instance-request-id", spotRequestId,
				"ip-address", "127.0.1." + number, "private-ip-address", "127.0.2." + number);
		if (launch.containsKey("UserData")) {
			instance.fields.put("user-data", new String(Base64.getDecoder().decode(launch.get("UserData")), StandardCharsets.UTF_8));
		}
		return instance;
	}

	/**
	 * The set of the resources with the ids given under idPrefix (each must exist) that match every
	 * filter. Each look shows a resource as it is, then it moves on: pending instances run,
	 * shutting-down ones end and lose their addresses, pending images become available, and an open spot request is
	 * fulfilled with a new, untagged instance after its second look.
	 */
	private String describe(Map<String, Resource> resources, Map<String, String> params, String idPrefix, String notFound, String setName,
			Function<Resource, String> itemXml) throws Ec2Error {
		Collection<Resource> candidates = resources.values();
		List<String> ids = indexed(params, idPrefix);
		if (!ids.isEmpty()) {
			candidates = new ArrayList<Resource>();
			for (String id : ids) {
				candidates.add(find(resources, id, notFound));
			}
		}
		Map<String, List<String>> filters = new HashMap<String, List<String>>();
		Matcher name = Pattern.compile("Filter\\.(\\d+)\\.Name").matcher("");
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (name.reset(param.getKey()).matches()) {
				filters.put(param.getValue(), indexed(params, "Filter." + name.group(1) + ".Value."));
			}
		}
		List<Resource> matching = new ArrayList<Resource>();
		for (Resource resource : candidates) {
			boolean matches = true;
			for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
				String key = filter.getKey();
				// Values are compared exactly, whereas EC2 filter values also accept the wildcards
				// * and ?.
				matches &= filter.getValue().contains(key.startsWith("tag:") ? resource.tags.get(key.substring(4)) : resource.get(key));
			}
			if (matches) {
				matching.add(resource);
			}
		}
		String xml = set(setName, matching, itemXml);
		for (Resource resource : matching) {
			resource.fields.computeIfPresent("instance-state-name", (field, state) -> NEXT_INSTANCE_STATE.getOrDefault(state, state));
			if ("terminated".equals(resource.get("instance-state-name"))) {
				resource.fields.remove("ip-address");
				resource.fields.remove("private-ip-address");
			}
			resource.fields.computeIfPresent("state", (field, state) -> state.equals("pending") ? "available" : state);
			if ("open".equals(resource.get("state")) && resource.fields.put("looked", "true") != null) {
				Map<String, String> launch = new HashMap<String, String>();
				resource.fields.forEach((key, value) -> launch.put(key.replace("LaunchSpecification.", ""), value));
				resource.fields.put("instance-id", runInstance(launch, resource.get("spot-instance-request-id")).get("instance-id"));
				resource.fields.put("state", "active");
			}
		}
		return xml;
	}

	/** The values of prefix1, prefix2, ... in index order; the SDK leaves out null entries. */
	private static List<String> indexed(Map<String, String> params, String prefix) {
		TreeMap<Integer, String> values = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String key = param.getKey();
			if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
				values.put(Integer.parseInt(key.substring(prefix.length())), param.getValue());
			}
		}
		return new ArrayList<String>(values.values());
	}

	private static Resource resource(Map<String, Resource> resources, String... fields) {
		Resource resource = new Resource();
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				resource.fields.put(fields[i], fields[i + 1]);
			}
		}
		resources.put(fields[1], resource);
		return resource;
	}

	private static Resource find(Map<String, Resource> resources, String id, String notFound) throws Ec2Error {
		Resource resource = resources.get(id);
		if (resource == null) {
			throw new Ec2Error(notFound, "The ID '" + id + "' does not exist");
		}
		return resource;
	}

	private static Resource byField(Map<String, Resource> resources, String field, String value) {
		for (Resource resource : resources.values()) {
			if (resource.get(field).equals(value)) {
				return resource;
			}
		}
		return null;
	}

	private String newId(String prefix) {
		return prefix + String.format("%08x", ++lastId);
	}

	private String imageXml(Resource image) {
		return element("imageId", image.get("image-id")) + element("name", image.get("name")) + element("imageState", image.get("state"))
				+ element("isPublic", image.get("is-public"));
	}

	private String instanceXml(Resource instance) {
		return element("instanceId", instance.get("instance-id")) + element("imageId", instance.get("image-id")) + "<instanceState>"
				+ state(instance.get("instance-state-name")) + "</instanceState>" + element("privateIpAddress", instance.get("private-ip-address"))
				+ element("ipAddress", instance.get("ip-address")) + element("instanceType", instance.get("instance-type"))
				+ element("keyName", instance.get("key-name")) + tagsXml(instance);
	}

	private String spotXml(Resource request) {
		return element("spotInstanceRequestId", request.get("spot-instance-request-id")) + element("spotPrice", request.get("spot-price"))
				+ element("type", "one-time") + element("state", request.get("state")) + element("instanceId", request.get("instance-id"))
				+ "<launchSpecification>" + element("imageId", request.get("LaunchSpecification.ImageId"))
				+ element("instanceType", request.get("LaunchSpecification.InstanceType")) + "</launchSpecification>" + tagsXml(request);
	}

	private static String state(String name) {
		return element("code", String.valueOf(List.of("pending", "running", "shutting-down", "terminated").indexOf(name) * 16)) + element("name", name);
	}

	private static String tagsXml(Resource resource) {
		List<String> items = new ArrayList<String>();
		resource.tags.forEach((key, value) -> items.add(element("key", key) + element("value", value)));
		return set("tagSet", items, item -> item);
	}

	private static <T> String set(String name, Collection<T> items, Function<T, String> itemXml) {
		StringBuilder xml = new StringBuilder("<" + name + ">");
		for (T item : items) {
			xml.append("<item>").append(itemXml.apply(item)).append("</item>");
		}
		return xml.append("</" + name + ">").toString();
	}

	private static String element(String name, String value) {
		return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Usage: Ec2StandIn port ftp-dir image-id=name[,...] elastic-ip[,...] s3-https-port
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> initialImages = new LinkedHashMap<String, String>();
		for (String image : args[2].split(",")) {
			initialImages.put(image.split("=")[0], image.split("=")[1]);
		}
		new Ec2StandIn().start(Integer.parseInt(args[0]), initialImages, List.of(args[3].split(",")), args[1]);
		startS3(args[4]);
		System.out.println("EC2 stand-in on https://127.0.0.1:" + args[0] + ", FTP on port 21, S3Mock on https://127.0.0.1:" + args[4] + ". Ctrl-C stops.");
	}
}
