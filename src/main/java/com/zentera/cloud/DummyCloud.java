/*
 * Cloud implementation that launches no machines: each call logs and returns fixed or configured
 * values, so callers of CloudInterface can run without a provider. The optional start delay and
 * instance addresses are read through the inherited cl from the cloud's XML definition.
 */
package com.zentera.cloud;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DummyCloud extends AbstractCloud {
	
	private static Logger log = Logger.getLogger(DummyCloud.class.getName());

	public DummyCloud(String cloudsDataXmlPath, String cloudName) {
		super(cloudsDataXmlPath, cloudName);
		log.info("Creating DummyCloud " + cloudName);
	}

	@Override
	public String getStatus() {
		log.info("getStatus DummyCloud " + cloudName);
		return "Dummay cloud provider";
	}

	@Override
	public int startAMInstances(int num) {
		return startAMInstances(num, null);
	}

	@Override
	public int startAMInstances(int num, String executionId) {
		log.info("startAMInstances DummyCloud " + cloudName + " " + num + " '" + executionId + "'");
		// The delay is in milliseconds, read from the instance element; a non-numeric value or an
		// interrupt is only logged, and the count is still returned.
		String delay = this.cl.getAttribute(this.cloudName, "instance", "delay", "delay");
		if (delay != null && !delay.isEmpty()) {
			try {
				Thread.sleep(Long.parseLong(delay));
			} catch (NumberFormatException e) {
				log.log(Level.INFO,"delay is not a number: " + delay, e);
			} catch (InterruptedException e) {
				log.log(Level.INFO,"delay interrupted ", e);
			} 

		}
		// Reports every requested instance as started, e.g. num 3 returns 3.
		return num;
	}

	@Override
	public String[] getAMInstances(int num) {
		return getAMInstances(num, null);
	}

	@Override
	public String[] getAMInstances(int num, String executionId) {
		log.info("getAMInstances DummyCloud " + cloudName + " " + num + " '" + executionId + "'");
		
		String ipList = this.cl.getAttribute(this.cloudName, "instance", "ip", "ip");
		if (ipList != null && !ipList.isEmpty()) {
			return ipList.split(";");
		}
		return new String[]{"localhost"};
	}

	@Override
	public String terminateAMIs(String exeuctionId) {
		log.info("terminateAMIs with executionId '" + exeuctionId + "'");
		return "Dummay Cloud terminating...";
	}

	@Override
	public String terminateAMIs() {
		log.info("terminateAMIs no executionId");
		return "Dummay Cloud terminating...";
	}

	@Override
	public void setName(String lgName, String lgIp) {
		log.info("setName");
		
	}

	@Override
	public Set<String> getOption(CloudOption option) {
		log.info("getOption");
		// Returns null rather than an empty set, so callers must check for null.
		return null;
	}

}
