/*
 * Runs load-generator machines on any jclouds provider. Each public call opens its own
 * ComputeServiceContext from the provider and credentials read by AbstractCloud, and closes it
 * before returning. Machines are tagged with Account metadata, and ExecutionId metadata when
 * given. ofAccount filters by these tags, so start, list, status and terminate only touch this
 * account's nodes and, optionally, one execution's. Starting tops the account up to the requested
 * count. Listing returns one address per running node. Renaming only logs.
 */
package com.zentera.jcloud;

import com.google.common.base.Predicate;
import com.zentera.aws.core.AwsLoad;
import com.zentera.aws.core.CloudException;
import com.zentera.aws.core.Convert;
import com.zentera.cloud.AbstractCloud;
import com.zentera.cloud.CloudOption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.ContextBuilder;
import org.jclouds.compute.ComputeService;
import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.RunNodesException;
import org.jclouds.compute.domain.ComputeMetadata;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Image;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.TemplateBuilder;
import org.jclouds.compute.options.TemplateOptions;
import org.jclouds.domain.Location;

/**
 * Machines of a jclouds provider. Like AwsLoad's tags, the nodes' Account and ExecutionId
 * metadata keep this account's machines apart from others'.
 */
public class JcloudLoad extends AbstractCloud {

	/**
	 * Every node is created in this jclouds group. The group plays no part in matching; ofAccount
	 * matches on metadata.
	 */
	private static final String GROUP_NAME = "zentera";
	private static Logger log = Logger.getLogger(JcloudLoad.class.getName());

	/**
	 * Written as Account metadata on each new node and compared by ofAccount. It pairs the cloud
	 * name with AwsLoad's machine signature, so nodes are matched per name and signature, not per
	 * provider.
	 */
	private final String accountId;
	/**
	 * Fixed at construction, so a later change to the XML or to the system property does not
	 * affect this object.
	 */
	private final boolean usePrivateIp;

	public JcloudLoad(String cloudsDataXmlPath, String cloudName) {
		super(cloudsDataXmlPath, cloudName);
		log.info("Creating JcloudLoad " + cloudName + " on provider " + provider);
		accountId = cloudName + "_" + AwsLoad.getMachineSignature();
		usePrivateIp = cl.getUsePrivateIp(cloudName);
	}

	private ComputeServiceContext createContext() {
		return ContextBuilder.newBuilder(provider).credentials(accessKey, secretKey).buildView(ComputeServiceContext.class);
	}

	/**
	 * A null or empty executionId matches every node of the account. Otherwise ExecutionId must
	 * equal it, which leaves out nodes started without an execution id.
	 */
	private Predicate<ComputeMetadata> ofAccount(final String executionId) {
		return new Predicate<ComputeMetadata>() {
			public boolean apply(ComputeMetadata node) {
				Map<String, String> metadata = node.getUserMetadata();
				return accountId.equals(metadata.get("Account"))
						&& (executionId == null || executionId.isEmpty() || executionId.equals(metadata.get("ExecutionId")));
			}
		};
	}

	@SuppressWarnings("unchecked")
	private Set<NodeMetadata> getNodes(ComputeService computeService, String executionId) {
		// The unchecked cast narrows the wildcard-typed set that jclouds returns.
		return (Set<NodeMetadata>) computeService.listNodesDetailsMatching(ofAccount(executionId));
	}

	@Override
	public int startAMInstances(int num) {
		return startAMInstances(num, null);
	}

	@Override
	public int startAMInstances(int num, String executionId) {
		log.info("startAMInstances " + cloudName + " " + num + " '" + executionId + "'");
		try (ComputeServiceContext context = createContext()) {
			ComputeService computeService = context.getComputeService();
			int active = 0;
			// Only PENDING and RUNNING nodes count, so nodes being created count toward num and
			// stopped or terminated ones do not.
			for (NodeMetadata node : getNodes(computeService, executionId)) {
				if (node.getStatus() == NodeMetadata.Status.PENDING || node.getStatus() == NodeMetadata.Status.RUNNING) {
					active++;
				}
			}
			// For example, num 3 with 2 active starts 1. num 2 with 3 active returns -1 and starts
			// nothing, since only a positive shortfall creates nodes.
			int instancesToStart = num - active;
			log.info("Active instances:" + active + ", More needed:" + instancesToStart);
			if (instancesToStart > 0) {
				Map<String, String> metadata = new HashMap<String, String>();
				metadata.put("Account", accountId);
				// Leaving the key out, rather than storing an empty value, means such nodes match
				// only a call with no execution id.
				if (executionId != null && !executionId.isEmpty()) {
					metadata.put("ExecutionId", executionId);
				}
				TemplateBuilder templateBuilder = computeService.templateBuilder();
				String imageId = cl.getImageId(cloudName);
				String region = cl.getRegion(cloudName);
				// A null or empty field leaves that choice to the template builder's defaults.
				if (instanceType != null && !instanceType.isEmpty()) {
					templateBuilder.hardwareId(instanceType);
				}
				if (imageId != null && !imageId.isEmpty()) {
					templateBuilder.imageId(imageId);
				}
				if (region != null && !region.isEmpty()) {
					templateBuilder.locationId(region);
				}
				templateBuilder.options(TemplateOptions.Builder.userMetadata(metadata));
				computeService.createNodesInGroup(GROUP_NAME, instancesToStart, templateBuilder.build());
			}
			return instancesToStart;
		} catch (RunNodesException | RuntimeException e) {
			log.log(Level.SEVERE, "Error starting cloud instances", e);
			throw new CloudException("Error starting cloud instances. " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public String[] getAMInstances(int num) {
		return getAMInstances(num, null);
	}

	@Override
	public String[] getAMInstances(int num, String executionId) {
		log.info("getAMInstances " + cloudName + " " + num + " '" + executionId + "'");
		// A set, so two nodes reporting the same address give it once; the array's order follows
		// the set's iteration order.
		Set<String> addresses = new HashSet<String>();
		try (ComputeServiceContext context = createContext()) {
			for (NodeMetadata node : getNodes(context.getComputeService(), executionId)) {
				// The first address of the chosen set is taken. A running node with no address of
				// that kind is skipped, so the result can be shorter than the number of running
				// nodes.
				Set<String> nodeAddresses = usePrivateIp ? node.getPrivateAddresses() : node.getPublicAddresses();
				if (node.getStatus() == NodeMetadata.Status.RUNNING && !nodeAddresses.isEmpty()) {
					addresses.add(nodeAddresses.iterator().next());
				}
			}
		} catch (RuntimeException e) {
			throw new CloudException("Error getting cloud instances. " + e.getLocalizedMessage(), e);
		}
		return Convert.setToArray(addresses);
	}

	@Override
	public String getStatus() {
		StringBuilder status = new StringBuilder("Connected to " + cloudName + " account.\n");
		try (ComputeServiceContext context = createContext()) {
			// A null execution id lists every node of the account, whatever its status.
			Set<NodeMetadata> nodes = getNodes(context.getComputeService(), null);
			if (nodes.isEmpty()) {
				status.append("No instances running.");
			}
			for (NodeMetadata node : nodes) {
				status.append("Instance Id: " + node.getId() + "; Current Status: " + node.getStatus() + "; \n");
			}
		} catch (RuntimeException e) {
			throw new CloudException("Error getting instances " + e, e);
		}
		return status.toString();
	}

	@Override
	public String terminateAMIs() {
		return terminateAMIs(null);
	}

	@Override
	public String terminateAMIs(String executionId) {
		log.info("terminateAMIs " + cloudName + " '" + executionId + "'");
		StringBuilder res = new StringBuilder();
		try (ComputeServiceContext context = createContext()) {
			// destroyNodesMatching returns the nodes it destroyed; each gets one line in the
			// result.
			for (NodeMetadata node : context.getComputeService().destroyNodesMatching(ofAccount(executionId))) {
				res.append("Instance Id: " + node.getId() + "; Current Status: " + node.getStatus() + "; \n");
			}
		} catch (RuntimeException e) {
			throw new CloudException("Error terminating instances " + e.getLocalizedMessage(), e);
		}
		// An empty result means no node matched the account and execution.
		return res.length() == 0 ? "No matching running instances found" : res.toString();
	}

	@Override
	public void setName(String lgName, String lgIp) {
		log.info("setName " + lgName + " " + lgIp + ": jclouds cannot rename a node");
	}

	@Override
	public Set<String> getOption(CloudOption option) {
		// Each case collects the provider's ids into a set, so duplicate ids appear once.
		Set<String> ids = new HashSet<String>();
		try (ComputeServiceContext context = createContext()) {
			ComputeService computeService = context.getComputeService();
			switch (option) {
			case LOCATION:
				for (Location location : computeService.listAssignableLocations()) {
					ids.add(location.getId());
				}
				break;
			case HARDWARE:
				for (Hardware hardware : computeService.listHardwareProfiles()) {
					ids.add(hardware.getId());
				}
				break;
			case IMAGE:
				for (Image image : computeService.listImages()) {
					ids.add(image.getId());
				}
				break;
			}
		}
		return ids;
	}
}
