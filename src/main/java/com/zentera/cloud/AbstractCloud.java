/*
 * Base for clouds that reads the account's provider, credentials and instance type from the
 * definitions file once, when the object is built. Subclasses use these fields and cl for the rest
 * of the definition.
 */
package com.zentera.cloud;

import com.zentera.aws.core.CloudData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the account's definition; subclasses talk to the cloud.
 */
public abstract class AbstractCloud implements CloudInterface {

	protected CloudData cl;
	protected String cloudName;
	protected String provider;
	protected String accessKey;
	protected String secretKey;
	protected String instanceType;

	/**
	 * Each read goes through CloudData.getAttribute, so an undefined cloudName or an unreadable
	 * file throws CloudException here and no object is created.
	 */
	public AbstractCloud(String cloudsDataXmlPath, String cloudName) {
		this.cl = new CloudData(cloudsDataXmlPath);
		this.cloudName = cloudName;
		this.provider = cl.getProvider(cloudName);
		this.accessKey = cl.getAccessKey(cloudName);
		this.secretKey = cl.getSecretKey(cloudName);
		this.instanceType = cl.getInstanceType(cloudName);
	}

	protected String getFileContents(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			// Reads the whole file and decodes it with the platform's default charset.
			return new String(in.readAllBytes());
		}
	}
}
