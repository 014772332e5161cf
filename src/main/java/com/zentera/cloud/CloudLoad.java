/*
 * Static entry points that take the definitions path and account name on every call, get the
 * account's cloud from CloudFactory and pass the call on. terminateAllAMIs goes through every
 * account in the file and collects one line of result per account.
 */
package com.zentera.cloud;

import com.zentera.aws.core.CloudData;
import com.zentera.aws.core.CloudException;
import com.zentera.aws.core.Convert;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The static API the console calls: each call picks the account's cloud through CloudFactory.
 */
public class CloudLoad {

	private static Logger log = Logger.getLogger(CloudLoad.class.getName());

	public static int startAMInstances(String cloudsDataXmlPath, String cloudName, String executionId, int num) {
		return CloudFactory.getCloud(cloudsDataXmlPath, cloudName).startAMInstances(num, executionId);
	}

	public static String[] getAMInstances(String cloudsDataXmlPath, String cloudName, int num, String executionId) {
		return CloudFactory.getCloud(cloudsDataXmlPath, cloudName).getAMInstances(num, executionId);
	}

	public static String getStatus(String cloudsDataXmlPath, String cloudName) {
		return CloudFactory.getCloud(cloudsDataXmlPath, cloudName).getStatus();
	}

	/**
	 * optionName is a CloudOption name; null when the cloud has no such options.
	 */
	public static String[] getOption(String cloudsDataXmlPath, String cloudName, String optionName) {
		// CloudOption.valueOf throws IllegalArgumentException for a name that is not a constant,
		// and it matches names exactly, with case.
		Set<String> options = CloudFactory.getCloud(cloudsDataXmlPath, cloudName).getOption(CloudOption.valueOf(optionName));
		// A null set from the cloud comes back as null, not as an empty array.
		return options == null ? null : Convert.setToArray(options);
	}

	public static void setName(String cloudsDataXmlPath, String cloudName, String lgName, String lgIp) {
		CloudFactory.getCloud(cloudsDataXmlPath, cloudName).setName(lgName, lgIp);
	}

	public static String terminateAMIs(String cloudsDataXmlPath, String cloudName) {
		return CloudFactory.getCloud(cloudsDataXmlPath, cloudName).terminateAMIs();
	}

	/**
	 * Terminates the machines of every account of the file; one account's failure is reported in
	 * the text and the others go on.
	 */
	public static String terminateAllAMIs(String cloudsDataXmlPath) {
		List<String> cloudNames;
		try {
			// If the file cannot be read, nothing is terminated and the call throws.
			cloudNames = new CloudData(cloudsDataXmlPath).getCloudNames();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CloudException("Could not read cloud definitions " + cloudsDataXmlPath + ": " + e, e);
		}
		StringBuilder res = new StringBuilder();
		for (String cloudName : cloudNames) {
			res.append(cloudName + ": ");
			try {
				res.append(terminateAMIs(cloudsDataXmlPath, cloudName));
			} catch (RuntimeException e) {
				log.log(Level.SEVERE, "Error terminating " + cloudName, e);
				res.append("Error terminating: " + e.getLocalizedMessage());
			}
			res.append("\n");
		}
		return res.toString();
	}
}
