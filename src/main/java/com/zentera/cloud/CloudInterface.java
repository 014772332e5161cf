package com.zentera.cloud;

import java.util.Set;

/**
 * One cloud account: starts, lists, names and terminates its load-generator machines.
 */
public interface CloudInterface {

	int startAMInstances(int num);

	int startAMInstances(int num, String executionId);

	String[] getAMInstances(int num);

	String[] getAMInstances(int num, String executionId);

	String getStatus();

	String terminateAMIs();

	String terminateAMIs(String executionId);

	void setName(String lgName, String lgIp);

	Set<String> getOption(CloudOption option);
}
