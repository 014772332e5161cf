/*
 * Starts, lists, names and terminates EC2 load machines for one named cloud account, and can bake
 * a shared machine image from them. The constructor builds one EC2 client, with optional proxy
 * settings and static keys, and turns the optional init script into Base64 user data. Machines and
 * spot requests it launches get an Account tag (cloud name plus local host name) and, when given,
 * an ExecutionId tag. Every later lookup filters on those tags, so tagging has to succeed before
 * machines can be found again. startAMInstances tops up the count of live machines, getAMInstances
 * reports their addresses, and terminateAMIs cancels open spot requests, pulls logs and then
 * terminates; the static methods hand off to CloudLoad.
 */
package com.zentera.aws.core;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;
import com.amazonaws.services.ec2.model.AssociateAddressResult;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CancelSpotInstanceRequestsRequest;
import com.amazonaws.services.ec2.model.CancelSpotInstanceRequestsResult;
import com.amazonaws.services.ec2.model.CancelledSpotInstanceRequest;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateImageResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.DescribeSpotInstanceRequestsRequest;
import com.amazonaws.services.ec2.model.DescribeSpotInstanceRequestsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.IamInstanceProfileSpecification;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.ImageState;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.LaunchPermission;
import com.amazonaws.services.ec2.model.LaunchPermissionModifications;
import com.amazonaws.services.ec2.model.LaunchSpecification;
import com.amazonaws.services.ec2.model.ModifyImageAttributeRequest;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.RequestSpotInstancesRequest;
import com.amazonaws.services.ec2.model.RequestSpotInstancesResult;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.SpotInstanceRequest;
import com.amazonaws.services.ec2.model.SpotPlacement;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zentera.aws.ftp.LogDirRetriever;
import com.zentera.cloud.AbstractCloud;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudLoad;
import com.zentera.cloud.CloudOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.SAXException;

/**
 * Besides the EC2 client, the only mutable state is instanceElasticIpMap, which is replaced at the
 * start of each startAMInstances call; every other setting is fixed once the constructor returns.
 */
public class AwsLoad extends AbstractCloud implements CloudInterface
{
	/**
	 * Upper bound for the Account tag value built in getAccountLocalId; a longer cloudName plus
	 * host name is cut to this many characters.
	 */
	private static final int MAX_TAG_LENGTH = 250;

	/**
	 * Tag key written on an instance after an elastic address is associated with it;
	 * assignOrGetAddress reads it back to see whether the instance already holds the address it
	 * was given.
	 */
	private static final String ELASTIC_IP = "ElasticIP";
	/**
	 * Built once in the constructor; every EC2 call in the instance methods goes through this
	 * client.
	 */
	private AmazonEC2 ec2;

	
	/**
	 * Raw image setting, resolved again on every getImageId call rather than once, so a name
	 * lookup reflects the images that exist at launch time.
	 */
	private final String originalImageId; 
	

	/**
	 * A non-empty value switches the whole object to spot mode: launches become spot requests,
	 * lookups re-tag spot requests first, counts include open requests and termination cancels
	 * them.
	 */
	private final String spotPrice; 
	private final String availabilityZone;
	private final String keyName;
	private final String initScript;
	private final String subnetId;
	private final String securityGroupId;
	private final String customTagName;
	private final String customTagValue;
	/**
	 * Semicolon-separated key=value pairs, split into extra tags by tagResources.
	 */
	private final String customTagList;
	private final String iamArn;
	private final String iamName;
	/**
	 * Ignored when usePrivateIp is true, because assignOrGetAddress checks the private-address
	 * mode first.
	 */
	private final boolean useElasticIp;
	private final boolean usePrivateIp;
	
	// instance id - elastic ip assigned with AssociateAddress
	private Map<String, String> instanceElasticIpMap;

	/**
	 * Shared by the static helpers as well, which is why it is static.
	 */
	private static Logger log = Logger.getLogger(AwsLoad.class.getName());

	/**
	 * Security group name used when no securityGroupId is configured; ensureSecurityGroup creates
	 * it for on-demand launches and spot launch specifications refer to it by name.
	 */
	private static final String GROUP_NAME = "ZenteRa";
	private static final String DEFAULT_IMAGE_ID = "Default";
	/**
	 * Fallback FTP credentials passed to each log download task when the FTP_USER and FTP_PASSWORD
	 * system properties are not set.
	 */
	private static final String USER_NAME = "log";
	private static final String PASSWORD = "log";
	private static final String FTP_USER = "com.zentera.ftp_user";
	private static final String FTP_PASSWORD = "com.zentera.ftp_password";
	/**
	 * System property naming the local directory for downloaded logs; when it is unset, getLogs
	 * downloads nothing and returns an empty string.
	 */
	private static final String LOG_DIR = "com.zentera.log_dir";
	/**
	 * System property holding the log download wait in seconds; getLogs falls back to 120 when it
	 * is missing or not a number.
	 */
	private static final String FTP_TIMEOUT = "com.zentera.ftp_timeout";
	/**
	 * System property read with Boolean.getBoolean; only the text "true" (any case) makes log
	 * download failures throw and so block termination.
	 */
	private static final String STOP_TERMINATION_FLAG = "com.zentera.stop_termination_on_error";
	private static final String DEFAULT_AMI_PROPERTY = "com.zentera.default_ami";
	/**
	 * S3 bucket that uploadFile writes to.
	 */
	private static final String BUCKET_NAME = "zentera";
	/**
	 * Computed once when the class loads and appended to the Account tag, so machines started from
	 * a host with another name are not matched by this process's lookups.
	 */
	private static final String machineSignature = getMachineSignature();

	/**
	 * Returns the local host name, or the fixed text "unknown" when the lookup fails; every host
	 * that fails the lookup therefore builds the same Account tag for a given cloud name.
	 */
	public static String getMachineSignature() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.log(Level.SEVERE, "Error getting machine name", e);
		}
		return "unknown";
	}

	/**
	 * Order matters here: the superclass constructor runs first because the cl lookups, provider,
	 * accessKey and secretKey used below come from it, and the client is built before any field
	 * that needs EC2 calls later.
	 */
	public AwsLoad(String cloudsDataXmlPath, String cloudName)
	{
		super(cloudsDataXmlPath, cloudName);
		this.cloudName = cloudName;
		log.entering("AwsLoad", "AwsLoad(" + cloudsDataXmlPath + ", " + cloudName + ")");
		provider = cl.getImplementation(cloudName);
		// A null or empty implementation is accepted as AWS; only an explicit value other than
		// "aws" (any case) is rejected.
		if ((provider != null) && (! provider.isEmpty()) && (! provider.equalsIgnoreCase("aws")))
		{
			throw new CloudException("Using Aws class for other provider: " + provider);
		}
				
		log.finer("creating ClientConfiguration");
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		String proxyHost = cl.getProxyHost(cloudName);
		String proxyPort = cl.getProxyPort(cloudName);
		// The proxy is used only when both host and port are present; the host is set after the
		// port parses, so a non-numeric port leaves no proxy host at all.
		if ((proxyHost != null) && (proxyPort != null))
		{
			try
			{
				int port = Integer.parseInt(proxyPort);
				clientConfiguration.setProxyPort(port);
				clientConfiguration.setProxyHost(proxyHost);
			} catch (NumberFormatException nfe)
			{
				log.severe("proxy port is not a number, not using proxy - " + proxyPort);
			}
		}

		// Domain, user name, password and workstation are each applied independently, even when no
		// proxy host was set above.
		String proxyDomain = cl.getProxyDomain(cloudName);
		if (proxyDomain != null)
		{
			clientConfiguration.setProxyDomain(proxyDomain);
		}
		
		String proxyUsername = cl.getProxyUsername(cloudName);
		if (proxyUsername != null)
		{
			clientConfiguration.setProxyUsername(proxyUsername);
		}
		
		String proxyPassword = cl.getProxyPassword(cloudName);
		if (proxyPassword != null)
		{
			clientConfiguration.setProxyPassword(proxyPassword);
		}
		
		String proxyWorkstation = cl.getProxyWorkstation(cloudName);
		if (proxyWorkstation != null)
		{
			clientConfiguration.setProxyWorkstation(proxyWorkstation);
		}
		
		log.finer("creating AmazonEC2Client");
		// build client, the region is set on the builder
		final AmazonEC2ClientBuilder ec2ClientBuilder = AmazonEC2ClientBuilder.standard().withClientConfiguration(clientConfiguration).withRegion(cl.getRegion(cloudName));
		
		// Static keys are used only when accessKey is non-empty and not the literal "aws";
		// otherwise no credentials are set on the builder and it uses the SDK's default
		// credentials provider chain.
		log.finer("creating BasicAWSCredentials");
		if (( accessKey!=null) && (!accessKey.isEmpty()) && (!accessKey.equalsIgnoreCase("aws")))
		{
			AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
			ec2ClientBuilder.withCredentials(new AWSStaticCredentialsProvider(credentials));
		}

		// Created before any method can run, since assignOrGetAddress reads it without a null
		// check.
		instanceElasticIpMap = new HashMap<String, String>();
		// Built only after the credentials step, because changes to the builder after build()
		// would not reach the client.
		ec2 = ec2ClientBuilder.build();

		originalImageId = cl.getImageId(cloudName);
		spotPrice = cl.getSpotPrice(cloudName);
		availabilityZone = cl.getAvailabilityZone(cloudName);
		keyName = cl.getKeyName(cloudName);
		subnetId = cl.getSubnetId(cloudName);
		securityGroupId = cl.getSecurityGroupId(cloudName);
		customTagName = cl.getCustomTagName(cloudName);
		customTagValue = cl.getCustomTagValue(cloudName);
		customTagList = cl.getCustomTagList(cloudName);
		iamArn = cl.getIamArn(cloudName);
		iamName = cl.getIamName(cloudName);
		useElasticIp = cl.getUseElasticIp(cloudName);
		usePrivateIp = cl.getUsePrivateIp(cloudName);

		// With no script path the user data stays null, and both launch paths then skip
		// setUserData.
		String initScriptPath = cl.getInitScript(cloudName);
		if ((initScriptPath != null) && (!initScriptPath.isEmpty()))
		{
			try
			{
				String initScriptBuffer = getFileContents(initScriptPath);
				
				// The home directory property is set to an empty string for the
				// google-compute-engine provider and to /opt for any other provider name.
				String jcloudsProvider = cl.getProvider(cloudName);
				boolean providerIsGCE = jcloudsProvider.equalsIgnoreCase("google-compute-engine");
				// These are process-wide system properties, set before the substitution loop below
				// so the script can refer to them by name; they stay set for any later AwsLoad
				// object in the same process.
				System.setProperty("com.zentera.cloudinit.home_dir", providerIsGCE ? "" : "/opt");
				String downloadUrl = cl.getAttribute(cloudName, "instance", "download_url", "download_url");
				if (downloadUrl == null || downloadUrl.isEmpty()) 
				{
					// Built-in fallback used when the download_url attribute is missing or empty.
					downloadUrl = "https://downloads.example/";
				}
				System.setProperty("com.zentera.cloudinit.download_url", downloadUrl);
				// e.g. WebLoad-linux-v${VERSION}.${BUILD}.tar.gz
				String downloadFile = cl.getAttribute(cloudName, "instance", "download_file", "download_file");
				if (downloadFile == null || downloadFile.isEmpty()) 
				{
					// The ${VERSION} and ${BUILD} markers are left as they are; the loop below
					// only replaces bracketed property names, so these markers reach the instance
					// unchanged.
					downloadFile = "WebLoad-linux-v${VERSION}.${BUILD}.tar.gz";
				}
				System.setProperty("com.zentera.cloudinit.download_file", downloadFile);

				String sudo = cl.getAttribute(cloudName, "instance", "sudo", "sudo");
				// A missing sudo or shbang attribute becomes an empty string, so the matching
				// placeholder in the script is removed rather than left in place.
				if (sudo == null || sudo.isEmpty()) 
				{
					sudo = "";
				}
				System.setProperty("com.zentera.cloudinit.sudo", sudo);

				String shbang = cl.getAttribute(cloudName, "instance", "shbang", "shbang");
				if (shbang == null || shbang.isEmpty()) 
				{
					shbang = "";
				}
				System.setProperty("com.zentera.cloudinit.shbang", shbang);
				
				// replace every [property.name] placeholder in the script with the system property value
				for (final Map.Entry<Object, Object> property : System.getProperties().entrySet()) 
				{
					// Example: with com.zentera.cloudinit.home_dir set to /opt, each
					// "[com.zentera.cloudinit.home_dir]" in the script becomes "/opt"; bracketed
					// names with no matching property stay as written. Property order is not
					// defined, so a value that itself contains a placeholder may or may not get
					// expanded.
					String key = "[" + property.getKey().toString() + "]";
					initScriptBuffer = initScriptBuffer.replace(key, property.getValue().toString());
				}
				log.fine("init script before Base64:" + initScriptBuffer);
				// EC2 expects user data as Base64 text; the script bytes come from the platform
				// default charset.
				initScript = new String(Base64.encodeBase64(initScriptBuffer.getBytes()));
			} catch (FileNotFoundException e)
			{
				throw new CloudException("Could not find init script file " + initScriptPath, e);
			}catch (IOException e)
			{
				throw new CloudException("Error reading init script file "  + initScriptPath, e);
			}
		} else initScript = null;
	}


	/**
	 * Resolves the configured image each time it is called, so name lookups cost one
	 * describeImages call per use.
	 */
	private String getImageId()
	{
		// Example: "default" (any case) goes to getDefaultImageId, "ami-123" is returned
		// unchanged, and "my-image" is looked up as an image name.
		if (originalImageId.equalsIgnoreCase(DEFAULT_IMAGE_ID))
		{
			return getDefaultImageId();
		}
		if (originalImageId.startsWith("ami-"))
		{
			// imageId
			return originalImageId;
		}
		// assumed to be imageName
		return getImageIdByName(originalImageId);
	}


		
	/**
	 * Matches the image name exactly through the EC2 "name" filter; no match throws
	 * CloudException, and several matches return the first one in the order EC2 lists them.
	 */
	private String getImageIdByName(String imageName)
	{
		log.entering("AwsLoad", "getImageIdByDescription - " + imageName);
		if (imageName == null) throw new IllegalArgumentException("imageName cannot be null");
		Collection<Filter> filters = new HashSet<Filter>();
		filters.add(new Filter("name").withValues(imageName));
		
		DescribeImagesRequest imagesRequest = new DescribeImagesRequest();	
		imagesRequest.setFilters(filters);
		DescribeImagesResult imagesResult = ec2.describeImages(imagesRequest);
		List<Image> images = imagesResult.getImages();
		if (images.size() == 0)
		{
			// there are no images
			throw new CloudException("Image ID was not found using name " + imageName);
		}
		if (images.size() > 1)
		{
			log.warning("Found " + images.size() + " matching images. Returning firt match");
		}
		
		Image image = images.get(0);
		log.info("Image:" + image);
		return image.getImageId();
	}


	/**
	 * The system property holds an image name, not an ID, because its value goes through
	 * getImageIdByName; when the property is unset a CloudException is thrown.
	 */
	private String getDefaultImageId()
	{
		log.entering("AwsLoad", "getDefaultImageId");
		String defaultImageId = System.getProperty(DEFAULT_AMI_PROPERTY);
		if (defaultImageId == null)
		{
			throw new CloudException("Default imageId not set. Set " + DEFAULT_AMI_PROPERTY + " in webload.ini");
		}
		return getImageIdByName(defaultImageId);
	}


	/**
	 * Used by getStatus so that a bad image setting fails the status check before any machine is
	 * launched.
	 */
	private void validateImageId()
	{
		String imageId = getImageId();
		DescribeImagesRequest imagesRequest = new DescribeImagesRequest();
		imagesRequest.withImageIds(imageId);
		DescribeImagesResult imagesResult = ec2.describeImages(imagesRequest);
		if (imagesResult.getImages().size() == 0)
		{
			// there are no images
			throw new CloudException("Could not find cloud image " + imageId);
		}
	}

	/**
	 * Collects the name of every security group that describeSecurityGroups returns for the
	 * account and region; ensureSecurityGroup compares against these names only.
	 */
	private List<String> getSecurityGroups()
	{
		log.entering("AwsLoad", "getSecurityGroups");
		List<String> securityNames = new ArrayList<String>();
		DescribeSecurityGroupsResult describeSecurityGroupsResult = ec2.describeSecurityGroups();
		List<SecurityGroup> securityGroups = describeSecurityGroupsResult.getSecurityGroups();
		for (SecurityGroup securityGroup : securityGroups) {
			securityNames.add(securityGroup.getGroupName());
		}
		return securityNames;
	}


	private IpPermission CreatePermision(int port)
	{
		IpPermission permission = new IpPermission();
		permission.setIpProtocol("tcp");
		permission.setFromPort(port);
		permission.setToPort(port);
		permission.setIpv4Ranges(Collections.singletonList(new IpRange().withCidrIp("0.0.0.0/0")));
		return permission;
	}

	/**
	 * Creates GROUP_NAME and opens fourteen TCP ports on it only when no group with that name
	 * exists; an existing group's rules are neither checked nor changed.
	 */
	private void ensureSecurityGroup()
	{
		log.entering("AwsLoad", "CreateSecurityGroup");

		String groupNameDescription = "used by WebLOAD engine";
		
		List<String> securityGroupsNames = getSecurityGroups();
		
		if (! securityGroupsNames.contains(GROUP_NAME))
		{
			CreateSecurityGroupRequest createGroupRequest = new CreateSecurityGroupRequest(GROUP_NAME, groupNameDescription);
			ec2.createSecurityGroup(createGroupRequest);

			AuthorizeSecurityGroupIngressRequest ingressRequest = new AuthorizeSecurityGroupIngressRequest();
			ingressRequest.setGroupName(GROUP_NAME);
			List<IpPermission> permissions = new ArrayList<IpPermission>();
			permissions.add(CreatePermision(9000));
			permissions.add(CreatePermision(9010));
			permissions.add(CreatePermision(21));
			permissions.add(CreatePermision(10090));
			permissions.add(CreatePermision(10091));
			permissions.add(CreatePermision(10092));
			permissions.add(CreatePermision(10093));
			permissions.add(CreatePermision(10094));
			permissions.add(CreatePermision(10095));
			permissions.add(CreatePermision(10096));
			permissions.add(CreatePermision(10097));
			permissions.add(CreatePermision(10098));
			permissions.add(CreatePermision(10099));
			permissions.add(CreatePermision(10100));
			ingressRequest.setIpPermissions(permissions);
			ec2.authorizeSecurityGroupIngress(ingressRequest);
		}
	}

	
	/**
	 * Accessor used by terminateAMIs; it returns the same client as the ec2 field.
	 */
	private AmazonEC2 getEc2()
	{
		return ec2;
	}

	
	/**
	 * Example: cloudName "cloudA" on host "hostB" gives "cloudA_hostB"; values longer than
	 * MAX_TAG_LENGTH are cut to that length, and both launches and lookups use this same value.
	 */
	private String getAccountLocalId() {
		StringBuilder localId = new StringBuilder(cloudName);
		localId.append('_');
		localId.append(machineSignature);
		if (localId.length() > MAX_TAG_LENGTH)
		{
			log.log(Level.WARNING, "Account ID too long. Truncating " + localId.toString());
			localId.setLength(MAX_TAG_LENGTH);
			log.info("New Account ID:" + localId.toString());
		}
		String accountId = localId.toString();
		log.log(Level.FINE, "account id {0}", accountId);
		return accountId;
	}

	
	/**
	 * Returns the address to report for a running instance, or null when none is available yet,
	 * which makes getRunningInstances leave the instance out. Modes are checked in this order:
	 * private address, plain public address, then elastic address assignment.
	 */
	private String assignOrGetAddress(Instance instance)
	{
		if (usePrivateIp)
		{
			if (instance.getPrivateIpAddress() == null)
			{
				log.warning("Set to use private ip address, but not private id exists; will retry");
				return null;
			}
			return instance.getPrivateIpAddress();
		}
		
		if (!useElasticIp)
		{
			if (instance.getPublicIpAddress() == null)
			{
				log.warning("No public-ip address found yet. To use private-ip Set com.zentera.aws.use_private_ip=true . Instance: " + instance);
				return null;
			}
			return instance.getPublicIpAddress(); 
		}
		
		// An ELASTIC_IP tag that equals the current public address means an earlier call already
		// finished the association; a tag that does not match only logs, and the code goes on to
		// pick a new address.
		List<Tag> existingTags = instance.getTags();
		for (Tag tag: existingTags)
		{
			if (tag.getKey().equalsIgnoreCase(ELASTIC_IP))
			{
				if (instance.getPublicIpAddress().equals(tag.getValue()))
				{
					log.info(instance.getInstanceId() + " already has elastic ip assigned. ip:" + instance.getPublicIpAddress() + " tag: " + tag.getValue());
					return instance.getPublicIpAddress(); // already associated
				} else
				{
					log.log(Level.SEVERE, instance.getInstanceId() + " already has WRONG elastic ip assigned. Will try to get a different one. ip:" + instance.getPublicIpAddress() + " tag: " + tag.getValue());
				}
			}
		}
		
		// The map holds assignments made by this object since the last startAMInstances call, so
		// an instance gets at most one new address per cycle; until its tag appears, its current
		// public address is returned.
		if (instanceElasticIpMap.containsKey(instance.getInstanceId()))
		{
			String assignedIp = instanceElasticIpMap.get(instance.getInstanceId());
			log.log(Level.SEVERE, instance.getInstanceId() + " already has elastic ip assigned but not tagged. actual-ip:" + instance.getPublicIpAddress() + ", assigned ip:" + assignedIp);
			return instance.getPublicIpAddress();
		}
		
		// Lists every elastic address in the account and region; an empty list leaves the instance
		// with its current public address.
		DescribeAddressesResult addressesResult = ec2.describeAddresses();
		List<Address> addresses = addressesResult.getAddresses();
		if (addresses.isEmpty())
		{
			log.warning("Out of elastic ip addresses. Instance " + instance.getInstanceId() + " not assiciated");
			return instance.getPublicIpAddress();
		}
		
		Address address = null;
		// Takes addresses in list order and skips any attached to an instance, any carrying an
		// association ID, and any this object already handed to another instance, until one
		// association succeeds or the list runs out.
		while (true)
		{
			if (addresses.isEmpty())
			{
				log.warning("Out of free elastic ip addresses. Instance " + instance.getInstanceId() + " not assiciated");
				return instance.getPublicIpAddress();
			}

			address = addresses.remove(0);
			String addressInstanceId = address.getInstanceId();
			if ((addressInstanceId != null) && (! addressInstanceId.isEmpty()))
			{
				log.fine("Address already used " + address);
				continue;
			}
			
			if ((address.getAssociationId() != null) && (! address.getAssociationId().isEmpty()))
			{
				// inconsistency
				log.warning("Address has not instance but has association id! " + address);
				continue;
			}
			
			if (instanceElasticIpMap.containsValue(address.getPublicIp()))
			{
				log.warning("Address already assigned to other instance. Our instance " + instance.getInstanceId() + ", map:" + instanceElasticIpMap.toString());
				continue;
			}
			
			// The map entry is written before the association call; if that call fails, the next
			// candidate in this same loop overwrites the entry for the instance.
			log.fine("Using address " + address); 
			// this ip is free and not yet assigned by us to another instance
			instanceElasticIpMap.put(instance.getInstanceId(), address.getPublicIp());
			
			try {
				AssociateAddressRequest addressRequest = new AssociateAddressRequest().withInstanceId(instance.getInstanceId());
				String allocationId = address.getAllocationId();
				if ((allocationId != null) && (! allocationId.isEmpty()))
				{
					// An address with an allocation ID is associated by that ID; any other address
					// is associated by its public IP.
					addressRequest.setAllocationId(address.getAllocationId());
				} else
				{
					// no vpc, try without allocationId
					addressRequest.setPublicIp(address.getPublicIp());
				}
				AssociateAddressResult associateAddressResult = ec2.associateAddress(addressRequest);
				log.info("AssociateAddress: instance " + instance.getInstanceId() + ":" + associateAddressResult.toString());
				
				
				List<Tag> newTags = new ArrayList<Tag>();
				newTags.add(new Tag(ELASTIC_IP, address.getPublicIp()));
				
				// Tagging is retried up to 12 times, 5 seconds apart (about a minute); if every
				// try fails the failure is only logged and the address is still returned as
				// assigned.
				int tries = 12;
				while (tries > 0)
				{
					tries--;
					try {
						CreateTagsRequest tagRequest = new CreateTagsRequest(Collections.singletonList(instance.getInstanceId()), newTags);
				        ec2.createTags(tagRequest);
				        log.fine("Address Tags created");
				        break;
					} catch (Exception e)
					{
						log.log(Level.WARNING, "Error creating tags", e);
						try
						{
							Thread.sleep(5000);
						} catch (InterruptedException e1)
						{
						}
					}
				}
				// success!
				return address.getPublicIp();
			} catch (Exception e)
			{
				// Any exception from the association step is logged and the loop moves on to the
				// next address; the address that failed has already been removed from the list.
				log.log(Level.SEVERE, "Error associating address " + address + ". Will try a different address", e);
				// the next iteration tries the next address
			}			
		}
	}

	/**
	 * Empty input returns at once with no EC2 call. Otherwise it tags every resource with the
	 * Account tag, plus ExecutionId when non-empty, the custom tag when its name is set, and each
	 * well-formed pair from customTagList.
	 */
	private void tagResources(List<String> resources, String executionId)
	{
		if (resources.isEmpty()) return;
		List<Tag> tags = new ArrayList<Tag>();
		tags.add(new Tag("Account", getAccountLocalId()));
		if ((executionId != null) && (! executionId.isEmpty()))
		{
			tags.add(new Tag("ExecutionId", executionId));
		}
		if (customTagName != null)
		{
			tags.add(new Tag(customTagName, customTagValue));
		}
		if (customTagList != null)
		{
			// Example: "team=qa;owner=lab" adds two tags; "a=b=c" and "x" are skipped with a
			// warning because they split into three parts and one part; a trailing ";" yields no
			// extra entry because split drops trailing empty strings.
			String[] tagPairs = customTagList.split(";");
			for (String tagPair: tagPairs)
			{
				String[] pairArr = tagPair.split("=");
				if (pairArr.length != 2)
				{
					log.warning("ignoring tag pair not split by = sign:" + tagPair);
				} else
				{
					tags.add(new Tag(pairArr[0], pairArr[1]));
				}
			}
		}
		
		// Retries 12 times, 5 seconds apart, then throws with the last error message. Untagged
		// machines would not match the Account filter in any later lookup, so they could be
		// neither counted nor terminated.
		int tries = 12;
		String lastError = "";
		while (tries > 0)
		{
			tries--;
			try {
		        CreateTagsRequest tagRequest = new CreateTagsRequest(resources, tags);
		        ec2.createTags(tagRequest);
		        log.fine("Tags created");
		        return;
			} catch (Exception e)
			{
				log.log(Level.WARNING, "Error creating tags", e);
				lastError = e.getMessage();
				try
				{
					Thread.sleep(5000);
				} catch (InterruptedException e1)
				{
				}
			}
		}
		// if we're here, we have not succeeded to register the cloud machines.
		throw new CloudException("Could not register Cloud Machines! WebLOAD might not be able to use nor terminate created machines!\nPlease use the Amazon console to terminate.\n" + lastError);
	    
	}

	/**
	 * Only requests in the active or open state are tagged, together with their instance ID once
	 * one exists. Tagging the instance itself is what lets getAllInstances find a spot-launched
	 * machine, because that lookup filters instances by their own tags.
	 */
	private void tagSpotRequestsInstances(List<SpotInstanceRequest> requests, String executionId)
	{
		List<String> resources = new ArrayList<String>();
		for (SpotInstanceRequest s : requests)
		{
			if ("active".equals(s.getState()) || "open".equals(s.getState()))
			{
				log.finer("InstanceId:" + s.getInstanceId());
				log.finer("SpotInstanceRequestId:" + s.getSpotInstanceRequestId());
				if (s.getInstanceId() != null) resources.add(s.getInstanceId());
				resources.add(s.getSpotInstanceRequestId());
			} else
			{
				log.info("Ignoring stop instance " + s);
			}
		}
		tagResources(resources, executionId);
	}

	/**
	 * In spot mode it first re-tags matching spot requests and their instances, so freshly
	 * fulfilled spot machines carry the tags before describeInstances runs. It returns instances
	 * in every state, terminated ones included; callers filter by state themselves.
	 */
	private Set<Instance> getAllInstances(String executionId) throws IOException, AmazonServiceException, AmazonClientException
	{
		if ((spotPrice != null) && (spotPrice.length() > 0))
		{
			DescribeSpotInstanceRequestsRequest describeSpotInstanceRequestsRequest = new DescribeSpotInstanceRequestsRequest();
			describeSpotInstanceRequestsRequest.withFilters(new Filter("tag:Account").withValues(getAccountLocalId()));
			if ((executionId != null) && (! executionId.isEmpty()))
			{
				// Adds a second filter; EC2 returns only items that match both the Account and
				// ExecutionId tags.
				describeSpotInstanceRequestsRequest.withFilters(new Filter("tag:ExecutionId").withValues(executionId));
			}
			DescribeSpotInstanceRequestsResult spotInstancesResult = ec2.describeSpotInstanceRequests(describeSpotInstanceRequestsRequest);
			tagSpotRequestsInstances(spotInstancesResult.getSpotInstanceRequests(), executionId);
		}

		DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest();
		describeInstancesRequest.withFilters(new Filter("tag:Account").withValues(getAccountLocalId()));
		if ((executionId != null) && (! executionId.isEmpty()))
		{
			describeInstancesRequest.withFilters(new Filter("tag:ExecutionId").withValues(executionId));
		}
		DescribeInstancesResult describeInstancesResult = ec2.describeInstances(describeInstancesRequest);

		List<Reservation> reservations = describeInstancesResult.getReservations();
		Set<Instance> instances = new HashSet<Instance>();

		for (Reservation reservation : reservations)
		{
			instances.addAll(reservation.getInstances());
		}
		return instances;
	}

	
	/**
	 * Counts running and pending instances plus, in spot mode, open spot requests that have not
	 * launched yet. Example: 2 running, 1 pending and 1 open request give 4, so a request for 5
	 * starts 1 more.
	 */
	private int getNonTermiatedInstancesSize(String executionId) throws IOException
	{
		Set<Instance> instances = getAllInstances(executionId);
		int num = 0;
		for (Instance instance : instances)
		{
			// Maps the state text returned by EC2 to the SDK enum so it can be compared with
			// Running and Pending.
			InstanceStateName instanceStateName = InstanceStateName.fromValue(instance.getState().getName());
			if (InstanceStateName.Running.equals(instanceStateName) || InstanceStateName.Pending.equals(instanceStateName))
			{
				num++;
			}
		}
		if ((spotPrice != null) && (spotPrice.length() > 0))
		{
			List<SpotInstanceRequest> openSpotRequests = getOpenSpotRequests(executionId);
			num += openSpotRequests.size();
		}

		return num;
	}

	
	/**
	 * Collects addresses of running instances only, through assignOrGetAddress; instances with no
	 * address yet are left out, so the set can be smaller than the number running, and duplicate
	 * addresses collapse into one.
	 */
	private Set<String> getRunningInstances(int num, String executionId) throws InterruptedException, IOException
	{
		Set<String> publicDNSes = new HashSet<String>();

		Set<Instance> instances = getAllInstances(executionId);
		for (Instance instance : instances)
		{
			if (instance.getState().getName().equals(InstanceStateName.Running.toString()))
			{
				log.fine("Running instance:" + instance);
				String address = assignOrGetAddress(instance);
				if (address == null)
				{
					log.warning("Instance is running but has no ip address (yet?)" + instance);
				} else
				{
					publicDNSes.add(address);
				}
			} else
			{
				log.fine("NOT Running instance:" + instance);

			}
		}
		return publicDNSes;
	}

	
	/**
	 * Process-wide properties are set first so that getLogs downloads logs and throws on failure;
	 * a throw counts as not ready here, and the loop waits 30 seconds and tries again.
	 */
	private void createAMI(String newAmiName)
	{
		System.setProperty(LOG_DIR, "v:\\log");
		System.setProperty(STOP_TERMINATION_FLAG, "true");

		// we assume one VM only, so get something in it running
		String instanceId = null;
		// get running instance
		
		while (instanceId == null)
		{
			// An instance qualifies when it is running and has a public address, or has a private
			// address in private mode; the last qualifying instance in the set becomes the image
			// source.
			try {
				Set<Instance> instances = getAllInstances(null);
				for (Instance instance : instances)
				{
					// works for public and private ips
					if (instance.getState().getName().equals(InstanceStateName.Running.toString()) && ((usePrivateIp && (instance.getPrivateIpAddress() != null)) || (instance.getPublicIpAddress()!=null)))
					{
						log.info(cloudName + " checking running instance:" + instance);
						instanceId = instance.getInstanceId();
						String getLogsResult = getLogs(instances, true, usePrivateIp);
						log.info(cloudName + " getLogs completed with no errors for " + instance + ":" + getLogsResult);
					}
				}
			} catch (Exception e)
			{
				log.info(cloudName + " Still not ready (" + e.getLocalizedMessage() + ")");
				instanceId = null;
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e1) {
				}
			}
		}
		
		log.info(cloudName + " Creating image " + newAmiName + " from " + instanceId);
		// create image
		CreateImageRequest createImageRequest = new CreateImageRequest(instanceId, newAmiName);
		// through createImage, the API returns the new image's ID: 
		CreateImageResult createImage = ec2.createImage(createImageRequest);
		
		String imageState = "";

		// Polls the new image every 30 seconds and throws on the Failed state; the wait comes
		// before the loop test, so there is always one more 30-second pause after the image
		// becomes Available.
		do
		{
			// then check its status
			DescribeImagesResult describeImages = ec2
					.describeImages(new DescribeImagesRequest().withImageIds(createImage.getImageId()));
			Image image = describeImages.getImages().get(0);

			imageState = image.getState();
			log.info(cloudName + " state:" + imageState);
			if (imageState.equalsIgnoreCase(ImageState.Failed.name()))
			{
				throw new CloudException(cloudName + " image creation failed: " + image.getStateReason());
			}

			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e)
			{
			}
		} while (!imageState.equalsIgnoreCase(ImageState.Available.name()));
		// Adding the launch group "all" makes the finished image launchable by every AWS account.
		ModifyImageAttributeRequest modifyImageAttributeRequest = new ModifyImageAttributeRequest();
		modifyImageAttributeRequest.setImageId(createImage.getImageId());
		
		LaunchPermission launchPermission=new LaunchPermission();
		launchPermission.setGroup("all");
		modifyImageAttributeRequest.setLaunchPermission(new LaunchPermissionModifications().withAdd(launchPermission));
		
		ec2.modifyImageAttribute(modifyImageAttributeRequest);
		
		log.info(cloudName + " image created " + createImage);
	}

	
	/**
	 * Launches num machines on demand or as spot requests, depending on spotPrice, and tags what
	 * it launched; it always returns true, and failures show up as exceptions.
	 */
	private boolean createAMInstances(int num, String executionId)
	{
		String imageId = getImageId();
		log.entering("AwsLoad", "createAMInstances " + imageId + "," + num + "," + executionId);
		List<String> securityGroupsList = new ArrayList<String>();
		securityGroupsList.add(GROUP_NAME);
		
		if ((spotPrice == null) || (spotPrice.length() == 0))
		{
			// Minimum and maximum are both num, so EC2 either starts all requested instances or
			// rejects the whole request.
			RunInstancesRequest runInstancesRequest = new RunInstancesRequest(imageId, num, num);
			runInstancesRequest.setInstanceType(instanceType);
			if ((keyName != null) && (keyName.length() > 0))
			{
				runInstancesRequest.setKeyName(keyName);
			}
			if ((availabilityZone != null) && (availabilityZone.length() > 0))
			{
				runInstancesRequest.setPlacement(new Placement(availabilityZone));
			}
			
			if ((subnetId != null) && (subnetId.length() > 0))
			{
				runInstancesRequest.withSubnetId(subnetId);
			}

			// A configured group ID is passed as is; otherwise GROUP_NAME is created if needed and
			// passed by name.
			if ((securityGroupId != null) && (securityGroupId.length() > 0))
			{
				runInstancesRequest.withSecurityGroupIds(securityGroupId);
			} else
			{
				ensureSecurityGroup();
				
				runInstancesRequest.setSecurityGroups(securityGroupsList);
			}
			
			if ((initScript != null) && (initScript.length() > 0))
			{
				runInstancesRequest.setUserData(initScript);
			}
			// The instance profile is set by ARN, by name, or by both when both are configured.
			if (((iamArn!=null) && (iamArn.length()>0)) || ((iamName!=null) && (iamName.length()>0)))
			{
				IamInstanceProfileSpecification iamInstanceProfile = new IamInstanceProfileSpecification();
				if ((iamArn!=null) && (iamArn.length()>0))
				{
					iamInstanceProfile.setArn(iamArn);
				}
				if ((iamName!=null) && (iamName.length()>0))
				{
					iamInstanceProfile.setName(iamName);
				}
				runInstancesRequest.setIamInstanceProfile(iamInstanceProfile);
			}
			
			RunInstancesResult runInstances = ec2.runInstances(runInstancesRequest);
			
	        List<String> resources = new ArrayList<String>();		
			for (Instance instance : runInstances.getReservation().getInstances())
			{
				resources.add(instance.getInstanceId());
			}
			// On-demand instances are tagged right after launch; tagResources throws if it cannot
			// tag them, even though the instances are already running.
			tagResources(resources, executionId);
			log.info("runInstances result:" + runInstances);
		} else
		{
			// Spot path: the price string becomes the request's maximum price and num the instance
			// count.
			RequestSpotInstancesRequest requestSpot = new RequestSpotInstancesRequest(spotPrice);
			requestSpot.setInstanceCount(num);
			LaunchSpecification launchSpecification = new LaunchSpecification();
			if ((securityGroupId != null) && (securityGroupId.length() > 0))
			{
				log.warning("Cannot specify secutiyGroupId for spot request, ignoring " + securityGroupId);
			}
			// A configured group ID goes in by ID, otherwise GROUP_NAME by name; this path does
			// not call ensureSecurityGroup, so the named group is not created here.
			if ((securityGroupId != null) && (securityGroupId.length() > 0))
			{
				launchSpecification.setAllSecurityGroups(Collections.singletonList(new GroupIdentifier().withGroupId(securityGroupId)));
			} else
			{
				launchSpecification.setSecurityGroups(securityGroupsList);
			}
			if ((keyName != null) && (keyName.length() > 0))
			{
				launchSpecification.setKeyName(keyName);
			}
			if ((subnetId != null) && (subnetId.length() > 0))
			{
				launchSpecification.withSubnetId(subnetId);
			}
			launchSpecification.setImageId(imageId);
			launchSpecification.setInstanceType(instanceType);
			
			if ((availabilityZone != null) && (availabilityZone.length() > 0))
			{
				launchSpecification.setPlacement(new SpotPlacement(availabilityZone));
			}
			
			if ((initScript != null) && (initScript.length() > 0))
			{
				launchSpecification.setUserData(initScript);
			}
			if (((iamArn!=null) && (iamArn.length()>0)) || ((iamName!=null) && (iamName.length()>0)))
			{
				IamInstanceProfileSpecification iamInstanceProfile = new IamInstanceProfileSpecification();
				if ((iamArn!=null) && (iamArn.length()>0))
				{
					iamInstanceProfile.setArn(iamArn);
				}
				if ((iamName!=null) && (iamName.length()>0))
				{
					iamInstanceProfile.setName(iamName);
				}
				launchSpecification.setIamInstanceProfile(iamInstanceProfile);
			}
			requestSpot.setLaunchSpecification(launchSpecification);
			
			RequestSpotInstancesResult spotInstancesResult = ec2.requestSpotInstances(requestSpot);
			log.info("requestSpotInstances result:" + spotInstancesResult);
			// Requests that are not yet fulfilled have no instance ID, so their instances get
			// tagged later, when getAllInstances re-tags requests.
			tagSpotRequestsInstances(spotInstancesResult.getSpotInstanceRequests(), executionId);
		}
		return true;
	}

	
	private void setInstanceName(final String lgName, String lgIp)
	{
		if ((lgIp == null) || (lgIp.length() == 0) || lgIp.equals("0.0.0.0"))
		{
			return;
		}
		try {
			DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest().withFilters(new Filter("tag:Account").withValues(getAccountLocalId()),new Filter("ip-address").withValues(lgIp));
			DescribeInstancesResult result = ec2.describeInstances(describeInstancesRequest);
			List<Reservation> reservations = result.getReservations();
			if (reservations.isEmpty()) {
				log.warning("Could not find reservation for IP:" + lgIp);
				return;
			}
			
			// Only the first instance of the first reservation is named, even if several match.
			Reservation reservation = reservations.get(0);
			List<Instance> instances = reservation.getInstances();
			if (instances.isEmpty()) {
				log.warning("Could not find instance with IP:" + lgIp);
				return;
			}

			Instance instance = instances.get(0);
			String instanceId = instance.getInstanceId();
			log.fine(String.format("Naming instance %s (%s) as %s",instanceId, lgIp, lgName));
			ec2.createTags(new CreateTagsRequest()
					.withResources(instanceId)
					.withTags(new Tag("Name", lgName)));
		}
		catch(Exception e) {
			log.log(Level.SEVERE, "Error naming instance " + lgName + " as " + lgIp, e);
		}
	}

	/**
	 * Static entry point; CloudLoad picks and builds the implementation for the given cloud.
	 */
	public static int startAMInstances(String cloudsDataXmlPath, String cloudName, String executionId, int num)
    {
    	return CloudLoad.startAMInstances(cloudsDataXmlPath, cloudName, executionId, num);
    }

	/**
	 * Same as the two-argument form with no ExecutionId filter, so instances from any execution
	 * under this Account tag are counted.
	 */
	@Override
	public int startAMInstances(int num)
	{
		return startAMInstances(num, null);
	}
	/**
	 * Returns num minus the live count, which can be zero or negative when enough machines already
	 * exist; nothing is stopped in that case. Example: num 3 with 5 live gives -2 and no launch.
	 */
	@Override
	public int startAMInstances(int num, String executionId)
	{
		log.entering("AwsLoad", "startAMInstances " + cloudName + "," + num);
		// Starting a new cycle clears earlier elastic address assignments, so assignOrGetAddress
		// may assign again after this call.
		instanceElasticIpMap = new HashMap<String, String>();
		try {
			int nonTerminatedInstasesSize = getNonTermiatedInstancesSize(executionId);
			int instancesToStart = num - nonTerminatedInstasesSize;
			log.info("Active instances:" + nonTerminatedInstasesSize + ", More needed:" + instancesToStart);
			if (instancesToStart > 0)
			{
				createAMInstances(instancesToStart, executionId);
			}
			return instancesToStart;
		} catch (RuntimeException re)
		{
			log.log(Level.SEVERE, "Error starting cloud instances", re);
			throw new CloudException("Error starting cloud instances. " + re.getLocalizedMessage(), re);
		} catch (IOException e)
		{
			log.log(Level.SEVERE, "Error starting cloud instances", e);
			throw new CloudException("Error starting cloud instances. " + e.getLocalizedMessage(), e);
		}
	}

	

    /**
     * Static entry point with no ExecutionId; it forwards to the five-argument form.
     */
    public static String[] getAMInstances(String cloudsDataXmlPath, String cloudName, int num) throws InterruptedException, IOException
    {
    	return getAMInstances(cloudsDataXmlPath, cloudName, num, null);
    }
    public static String[] getAMInstances(String cloudsDataXmlPath, String cloudName, int num, String executionId) throws InterruptedException, IOException
    {
    	return CloudLoad.getAMInstances(cloudsDataXmlPath, cloudName, num, executionId);
    }

	/**
	 * Same as the two-argument form with no ExecutionId filter.
	 */
	@Override
	public String[] getAMInstances(int num)
	{
		return getAMInstances(num, null);	
	}
	/**
	 * Returns the addresses from getRunningInstances as an array; elastic address assignment may
	 * happen as a side effect of this call.
	 */
	@Override
	public String[] getAMInstances(int num, String executionId)
	{
		log.entering("AwsLoad", "getAMInstances " + cloudName + "," + num);
		
		try {
			Set<String> publicDNSes = getRunningInstances(num, executionId);
			log.finer("Public DNSes:" + publicDNSes);
			return Convert.setToArray(publicDNSes);
		} catch (RuntimeException re)
		{
			log.log(Level.SEVERE, "Error getting cloud instances", re);
			throw new CloudException("Error getting cloud instances. " + re.getLocalizedMessage(), re);
		} catch (InterruptedException e)
		{
			log.log(Level.SEVERE, "Error getting cloud instances", e);
			throw new CloudException("Error getting cloud instances. " + e.getLocalizedMessage(), e);
		} catch (IOException e)
		{
			log.log(Level.SEVERE, "Error getting cloud instances", e);
			throw new CloudException("Error getting cloud instances. " + e.getLocalizedMessage(), e);
		}
	}

    /**
     * Static entry points; CloudLoad handles every cloud or a single named cloud.
     */
    public static String terminateAllAMIs(String cloudsDataXmlPath)
    {
    	return CloudLoad.terminateAllAMIs(cloudsDataXmlPath);
    }
    public static String terminateAMIs(String cloudsDataXmlPath, String cloudName)
    {
    	return CloudLoad.terminateAMIs(cloudsDataXmlPath, cloudName);
    }

	/**
	 * Same as the one-argument form with no ExecutionId filter, so it ends every machine under
	 * this Account tag.
	 */
	@Override
	public String terminateAMIs()
	{
		return terminateAMIs(null);
	}
	/**
	 * Order matters: open spot requests are cancelled first so they cannot launch new machines,
	 * and logs are fetched before termination. When STOP_TERMINATION_FLAG is true, a failed
	 * download throws before terminateInstances, leaving the machines running.
	 */
	@Override
	public String terminateAMIs(String executionId)
	{
		log.entering("AwsLoad", "terminateAMIs " + cloudName);
		StringBuilder res = new StringBuilder();
		if ((spotPrice != null) && (spotPrice.length() > 0))
		{
			List<SpotInstanceRequest> openSpotRequests = getOpenSpotRequests(executionId);
			if (!openSpotRequests.isEmpty())
			{
				log.log(Level.FINE, "there are {0} open spot requests", openSpotRequests.size());
				List<String> spotInstanceRequestIds = new ArrayList<String>();
				for (SpotInstanceRequest request : openSpotRequests)
					spotInstanceRequestIds.add(request.getSpotInstanceRequestId());
				// All open request IDs go in one cancel call, and each cancelled request's ID and
				// state are added to the result text.
				CancelSpotInstanceRequestsRequest cancelSpotInstanceRequestsRequest = new CancelSpotInstanceRequestsRequest();
				cancelSpotInstanceRequestsRequest.withSpotInstanceRequestIds(spotInstanceRequestIds);
				CancelSpotInstanceRequestsResult cancelSpotInstanceRequests = getEc2().cancelSpotInstanceRequests(cancelSpotInstanceRequestsRequest);
				for (CancelledSpotInstanceRequest cr : cancelSpotInstanceRequests.getCancelledSpotInstanceRequests())
				{
					res.append("Spot request " + cr.getSpotInstanceRequestId() + ": " + cr.getState() + "\n");
				}
			}
		}

		TerminateInstancesRequest terminateRequest = new TerminateInstancesRequest();
		Set<Instance> instances;
		try {
			instances = getAllInstances(executionId);
		} catch (Exception e)
		{
			throw new CloudException("Cannot terminate. Error getting instances " + e.getLocalizedMessage(), e);
		}
		for (Instance instance : instances)
		{
			InstanceStateName instanceStateName = InstanceStateName.fromValue(instance.getState().getName());
			if (!InstanceStateName.Terminated.equals(instanceStateName) && !InstanceStateName.ShuttingDown.equals(instanceStateName))
			{
				terminateRequest.getInstanceIds().add(instance.getInstanceId());
			} else log.log(Level.FINE, "ignoring non running instance {0}", instance);
		}
		// When no instance is left to end, the method returns early, so no log download happens
		// either.
		if (terminateRequest.getInstanceIds().size() == 0)
		{
			return "No matching WebLOAD running instances found";
		}
		// Passes the full instance set, so terminated or shutting-down machines that still report
		// an address also get a download task.
		String downloadLogResult = getLogs(instances, true, usePrivateIp);
		TerminateInstancesResult terminateResult = getEc2().terminateInstances(terminateRequest);

		List<InstanceStateChange> instanceStateChangeList  = terminateResult.getTerminatingInstances();
		for (InstanceStateChange instanceStateChange : instanceStateChangeList )
		{
			res.append("Instance Id: " + instanceStateChange.getInstanceId() + "; ");
			res.append("Current Status: " + instanceStateChange.getCurrentState().getName() + "; ");
			res.append("\n");
		}
		res.append(downloadLogResult);
		return res.toString();
		
	}
	
	/**
	 * Returns spot requests in the open state that carry this object's Account tag, and the
	 * ExecutionId tag when one is given.
	 */
	private List<SpotInstanceRequest> getOpenSpotRequests(String executionId) {
		DescribeSpotInstanceRequestsRequest describeSpotInstanceRequestsRequest = new DescribeSpotInstanceRequestsRequest();
		describeSpotInstanceRequestsRequest.withFilters(new Filter("tag:Account").withValues(getAccountLocalId()), new Filter("state").withValues("open"));
		if ((executionId != null) && (! executionId.isEmpty()))
		{
			describeSpotInstanceRequestsRequest.withFilters(new Filter("tag:ExecutionId").withValues(executionId));
		}
		DescribeSpotInstanceRequestsResult spotInstancesResult = ec2.describeSpotInstanceRequests(describeSpotInstanceRequestsRequest);
		return spotInstancesResult.getSpotInstanceRequests();
	}


	/**
	 * Reads the stop flag from system properties and forwards to the four-argument form.
	 */
	private static String getLogs(Set<Instance> instances, boolean waitForCompletion, boolean usePrivateIp)
	{
		boolean stopTermintationOnError = Boolean.getBoolean(STOP_TERMINATION_FLAG);
		return getLogs(instances, waitForCompletion, stopTermintationOnError, usePrivateIp);
    }
	
	
	/**
	 * Starts one download task per instance that has an address in the chosen mode, on a pool of
	 * 10 threads, naming each by its Name tag or "Unknown". It returns a count message only when
	 * it waited, checked results and more than zero files came back.
	 */
	private static String getLogs(Set<Instance> instances, boolean waitForCompletion, boolean stopTermintationOnError, boolean usePrivateIp)
	{
		String logDir = System.getProperty(LOG_DIR);
		log.fine(LOG_DIR + ":" + logDir);
		if (logDir == null)
		{
			log.warning("No LOG_DIR specified, not downloading logs");
			return "";
		}
		
		long timeout;
		try {
			// Long.parseLong throws NumberFormatException for a missing property as well as for
			// bad text, so both cases end at the 120-second default.
			timeout = Long.parseLong(System.getProperty(FTP_TIMEOUT));
		} catch (NumberFormatException e)
		{
			log.fine("Can't parse FTP_TIMEOUT property, using 120 as default");
			timeout = 120L;
		}
		List<Future<Integer>> futureResults = new ArrayList<Future<Integer>>();
		ExecutorService executor = Executors.newFixedThreadPool(10);

		for (Instance instance : instances)
		{
			String ipAddress = usePrivateIp ? instance.getPrivateIpAddress() : instance.getPublicIpAddress() ; 
			
			if (ipAddress == null) 
			{
				log.warning("Instance does not have ip address, skipping. private? " + usePrivateIp + " instance " + instance);
				continue;
			}
			String lgName = "Unknown";
			List<Tag> tags = instance.getTags();
			// If several tags match "Name" in any case, the last one in the list wins.
			for (Tag tag : tags)
			{
				if (tag.getKey().equalsIgnoreCase("Name"))
				{
					lgName = tag.getValue();
				}
			}
			futureResults.add(executor.submit(new LogDirRetriever(ipAddress, lgName, System.getProperty(FTP_USER, USER_NAME), System.getProperty(FTP_PASSWORD, PASSWORD), logDir)));
		}

		// Without waiting, shutdown() still lets submitted tasks run to the end in the background,
		// and the method returns an empty string at once.
		if (!waitForCompletion)
		{
			log.info("No waiting, logs will be download in the background...");
			executor.shutdown();
		} else
		{
			boolean terminated = false;
			try {
				executor.shutdown();
				// Waits at most timeout seconds for every task; an interrupt leaves terminated
				// false, which is then logged as not finished.
				terminated = executor.awaitTermination(timeout, TimeUnit.SECONDS);
				log.info("ftp results found after " + timeout + " seconds? " + terminated);
			} catch (InterruptedException e)
			{
				log.info("interrupted while waiting logs to be downloaded...");
			}
			if (!terminated) log.warning("Logs retrieve not finished");
			// Results are checked only when the stop flag is true. get with a zero timeout throws
			// TimeoutException for any task still running, and any task failure becomes a
			// CloudException.
			if (!stopTermintationOnError)
			{
				log.info("Not waiting to check the ftp download status. download job terminated? " + terminated);
			} else
			{
				log.info("Getting ftp download results:");
				long totalDownloaded = 0;
				for (Future<Integer> future : futureResults)
				{
					try {
						totalDownloaded += future.get(0, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						log.log(Level.SEVERE, "Machines not terminated! Interrupted while getting logs: " + e.getCause(), e);
						throw new CloudException("Machines not terminated! Interrupted while getting logs", e);
					} catch (ExecutionException e) {
						log.log(Level.SEVERE, "Error occurred while downloading logs: " + e.getCause(), e);
						throw new CloudException("Machines not terminated! Error occurred while downloading logs. Please terminate the machines manually.", e);
					} catch (TimeoutException e) {
						log.log(Level.SEVERE, "Timeout while downloading logs: " + e.getCause(), e);
						throw new CloudException("Machines not terminated! Log files are still being downloaded.\nPlease wait and try again, or terminate the instances manually.", e);
					}
				}
				log.info(totalDownloaded + " log files downloaded.");
				if (totalDownloaded > 0)
				{
					return "Downloaded " + totalDownloaded + " log files.\n";
				}
			}
		}
		return "";
	}

	

	/**
	 * Validates the image setting first, so a bad image fails the status call; then it lists every
	 * tagged instance in any state and starts a background log download without waiting for it.
	 */
	@Override
	public String getStatus()
	{
		validateImageId();
		Set<Instance> instances;
		try {
			instances = getAllInstances(null);
		} catch (Exception e)
		{
			throw new CloudException("Error getting instances " + e.toString(), e);
		}
		int instancesSize = instances.size();
		String statusString = "Connected to " + cloudName + " account.\n";
		if (instancesSize == 0)
		{
			statusString += "No instances running.";
		} else
		{

			for (Instance instance : instances)
			{
				statusString += "Instance Id: " + instance.getInstanceId() + "; ";
				statusString += "Current Status: " + instance.getState().getName() + "; ";
				statusString += "\n";
			}
		}

		log.info("Status: " + statusString);
		getLogs(instances, false, usePrivateIp);
		return statusString;
	}

    /**
     * Static entry points that log and forward to CloudLoad.
     */
    public static String getStatus(String cloudsDataXmlPath, String cloudName) throws IOException
    {
    	log.entering("AwsLoad", "getStatus");
    	return CloudLoad.getStatus(cloudsDataXmlPath, cloudName);
    }
    
    public static String[] getOption(String cloudsDataXmlPath, String cloudName, String option) throws IOException
    {
    	log.entering("AwsLoad", "getOption");
    	return CloudLoad.getOption(cloudsDataXmlPath, cloudName, option);
    }

	/**
	 * Forwards to setInstanceName, which ignores empty or all-zero addresses and logs EC2 errors
	 * without throwing them.
	 */
	@Override
	public void setName(String lgName, String lgIp) {
		setInstanceName(lgName, lgIp);
	}

    /**
     * Static entry point; CloudLoad resolves the cloud and calls the instance setName.
     */
    public static void setName(String cloudsDataXmlPath, String cloudName, String lgName, String lgIp)
    {
    	CloudLoad.setName(cloudsDataXmlPath, cloudName, lgName, lgIp);
    }

	
    /**
     * Sets the thread's context class loader to the system loader, then builds a fresh AwsLoad for
     * the cloud, so createAMI runs against a new client and a new elastic address map.
     */
    public static void createAmi(String cloudsDataXmlPath, String cloudName, String newAmiName)
    {
    	Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
		log.entering("AwsLoad", "createAmi " + cloudName);
		AwsLoad cloud = new AwsLoad(cloudsDataXmlPath, cloudName);
		cloud.createAMI(newAmiName);
    }
    
	/**
	 * Reads the access key, secret key and region of a fixed cloud entry, then uploads the file to
	 * BUCKET_NAME under its bare file name with a public-read ACL.
	 */
	private static void uploadFile(String cloudsDataXmlPath, String filePath, String fileName) {
		String s3cloudName = "amazonLinux_us-east-1";
		CloudData cl = new CloudData(cloudsDataXmlPath);
		String accessKey = cl.getAttribute(s3cloudName, "credentials", "accessKey", "accessKey");
		String secretKey = cl.getSecretKey(s3cloudName);
		AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
		AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(credentials);
		AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withCredentials(credentialsProvider).withRegion(cl.getRegion(s3cloudName)).build();		
		File file = new File(filePath, fileName);
		PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, fileName, file);
		putObjectRequest.setCannedAcl(CannedAccessControlList.PublicRead);
		s3Client.putObject(putObjectRequest);
	}
	        
	/**
	 * Runs four passes over every cloud in the file, in order: a status check, where any failure
	 * aborts; starting one machine; polling every 5 seconds until an address appears; and creating
	 * the image. It then terminates every cloud's machines.
	 */
	private static void createCloudAmi(String cloudsDataXmlPath, String newAmiName) throws IOException, InterruptedException
    {
    	int num = 1;
    	System.out.println("Creating AMI: " + newAmiName);
    	CloudData cl = new CloudData(cloudsDataXmlPath);
    	String[] clouds;
		try {
			clouds = cl.getCloudNames().toArray(new String[0]);
		} catch (ParserConfigurationException e) {
			log.log(Level.WARNING, "Failed to get cloud list", e);
			System.err.println("Failed to get cloud list" + e.toString());
			throw new CloudException(e);
		} catch (SAXException e) {
			log.log(Level.WARNING, "Failed to get cloud list", e);
			System.err.println("Failed to get cloud list" + e.toString());
			throw new CloudException(e);

		}
    	for (String cloudName : clouds)
    	{
        	System.out.println("getStatus " + cloudName);
        	try {
        		System.out.println(getStatus(cloudsDataXmlPath, cloudName));
        	} catch (Throwable t)
        	{
    			log.log(Level.WARNING, "Failed to connect to " + cloudName, t);
    			System.err.println("Failed to connect to " + cloudName + " " + t.toString());
    			throw new CloudException(t);
        	}
    	}

    	for (String cloudName : clouds)
    	{
	    	System.out.println("start machine " + cloudName);
	    	System.out.println(startAMInstances(cloudsDataXmlPath, cloudName, null, num));
    	}
	
    	for (String cloudName : clouds)
    	{
	    	System.out.println(cloudName + " get machine loop");
	    	while (true)
	    	{
	    		String[] instances;
	    		try {
					Thread.sleep(5000);
				} catch (InterruptedException e)
				{
				}
	    		// Each cloud's loop has no upper limit and ends only once getAMInstances reports
	    		// at least num addresses.
	    		instances = getAMInstances(cloudsDataXmlPath, cloudName, num);
	    		System.out.println(cloudName + " Running machines " +  Arrays.toString(instances));
	    		if (instances.length >= num) break;
	    	}
    	}
	
    	for (String cloudName : clouds)
    	{
	    	System.out.println(cloudName + " createAmi " + newAmiName);
	    	createAmi(cloudsDataXmlPath, cloudName, newAmiName);
    	}
    	System.out.println("terminate all machines");
    	System.out.println(terminateAllAMIs(cloudsDataXmlPath));
    	System.out.println("Finish creating AMI: " + newAmiName);
    }

    /**
     * Picks the mode from the first argument: create expects two more arguments, upload three, and
     * test runs the interactive check. The process exits with status 0 once the chosen mode
     * returns, while exceptions propagate before that point.
     */
    public static void main(String[] args) throws Exception
    {
    	String usage = "Usage:\n  java " + AwsLoad.class.getName() + " create <cloud_xml> <ami-name>\n" +
    			"or\n" + 
    			"  java " + AwsLoad.class.getName() + " upload <cloud_xml> <filepath> <filename>\n" +
    			"Example:\n" +
    			"  java " + AwsLoad.class.getName() + " create v:/cloud/UserCloudsData.xml rvlg10.1.0.124\n" +
    			"  java " + AwsLoad.class.getName() + " upload v:/cloud/UserCloudsData.xml N:/WebLOAD10.1.0/MasterCD10.1.0.133/en WebLOAD-Professional-10.1.0.133.en.exe\n" +
    			"Where:\n" + 
    			" could_xml: expected to include the following cloud accounts:\n" +
    			"   amazonLinux_us-east-1, amazonLinux_eu-west-1, amazonLinux_us-west-1, amazonLinux_ap-southeast-1\n" +
    			"  with <instance type=\"t1.micro\" spotPrice=\"0.08\" keyName=\"us_east1\" initScript=\"v:/cloud/launch_ami_webload10.1.sh\" />\n" +
    			" The Installation file (WebLoad-linux-v10.1.0.tar.gz) is expected to be in ftpsrv (this is done automaticlly for latest build\n\n";
    	if (args.length < 1)
    	{
    		System.out.println(usage);
    		return;
    	}
    	if (args[0].equalsIgnoreCase("create"))
    	{
    		createCloudAmi(args[1], args[2]);
    	} else	if (args[0].equalsIgnoreCase("upload"))
    	{
    		uploadFile(args[1], args[2], args[3]);
    	} else if (args[0].equalsIgnoreCase("test"))
    	{
    		main_test(args);
    	} else
    	{
    		System.out.println("First argument should be 'create' or 'upload', but was '" + args[0] + "'");
    		System.out.println(usage);
    	}

        System.exit(0);
    }

    /**
     * Interactive check: prints the option lists and status, waits for a key press, starts one
     * machine, polls every 5 seconds until it has an address, waits again, then terminates the
     * machines of every cloud in the file.
     */
    public static void main_test(String[] args) throws Exception
    { 
    	String cloudsDataXmlPath = "C:\\ProgramData\\ZenteRa\\WebLOAD\\cloud\\UserCloudsData.xml";
    	String mainCloudName = "jcloud-azure";
    	// The second argument overrides the cloud name and the third the XML path; missing
    	// arguments keep the built-in defaults.
    	if (args.length >= 2)
    	{
    		mainCloudName = args[1];
    	}
    	if (args.length >= 3)
    	{
    		cloudsDataXmlPath = args[2];
    	}
    	int num = 1;
    	System.out.println("LOCATION");
    	System.out.println(Arrays.toString(getOption(cloudsDataXmlPath, mainCloudName, CloudOption.LOCATION.name())));
    	System.out.println("HARDWARE");
    	System.out.println(Arrays.toString(getOption(cloudsDataXmlPath, mainCloudName, CloudOption.HARDWARE.name())));
    	System.out.println("IMAGE");
    	System.out.println(Arrays.toString(getOption(cloudsDataXmlPath, mainCloudName, CloudOption.IMAGE.name())));
    	System.out.println("getStatus");
    	System.out.println(getStatus(cloudsDataXmlPath, mainCloudName));
    	System.out.println("click to start AMI");
    	System.in.read();
    	System.out.println("start AMI");
    	System.out.println(startAMInstances(cloudsDataXmlPath, mainCloudName, null, num));
    	System.out.println("get AMI loop");
    	while (true)
    	{
    		String[] instances;
    		try {
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{
			}
    		instances = getAMInstances(cloudsDataXmlPath, mainCloudName, num);
    		System.out.println(Arrays.toString(instances));
    		if (instances.length >= num) break;
    	}
    	System.in.read();
    	System.out.println("terminate AMI");
		System.out.println(terminateAllAMIs(cloudsDataXmlPath));
    }

	/**
	 * Always throws, so option lookups for this implementation have to go through the static
	 * getOption and CloudLoad.
	 */
	@Override
	public Set<String> getOption(CloudOption option) {
		throw new com.amazonaws.services.sqs.model.UnsupportedOperationException("getOption not implemented yet");
	}


}
