/*
 * Builds the CloudInterface for a named cloud from an XML definitions file. It first checks that
 * the cloud is defined and turns parser and IO failures into CloudException. If the cloud is
 * marked async and the caller did not force synchronous mode, it returns the AsyncCloud wrapper.
 * Otherwise the cloud's implementation attribute picks the concrete class.
 */
package com.zentera.cloud;

import com.zentera.aws.core.AwsLoad;
import com.zentera.aws.core.CloudData;
import com.zentera.aws.core.CloudException;
import com.zentera.cloud.async.AsyncCloud;
import com.zentera.jcloud.JcloudLoad;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CloudFactory {

	/**
	 * When forceSynchronous is true the async check is skipped; AsyncCloud calls with true to get
	 * its inner cloud, so it never wraps itself again.
	 */
	public static CloudInterface getCloud(String cloudsDataXmlPath, String cloudName, boolean forceSynchronous) {
		CloudData cl = new CloudData(cloudsDataXmlPath);
		
		try {
			// Each checked parse exception is rethrown as CloudException with its cause, so this
			// method declares no checked exceptions.
			if (!cl.isCloudDefined(cloudName)) {
				throw new CloudException("Could not find cloud definitions for '" + cloudName +"'. Check your cloud account definitions");
			}
		} catch (ParserConfigurationException e) {
			throw new CloudException("Could not parse cloud definitions for '" + cloudName +"'. Check your cloud account definitions. ParserConfigurationException:" + e.toString(), e);			
		} catch (SAXException e) {
			throw new CloudException("Could not parse cloud definitions for '" + cloudName +"'. Check your cloud account definitions. SAXException:" + e.toString(), e);
		} catch (IOException e) {
			throw new CloudException("Could not parse cloud definitions for '" + cloudName +"'. Check your cloud account definitions. IOException:" + e.toString(), e);
		}
		
		if (!forceSynchronous && cl.isAsync(cloudName)) {
			return AsyncCloud.asyncCloudFor(cloudsDataXmlPath, cloudName);			
		}		
		
		String implementation = cl.getImplementation(cloudName);
		
		// A missing or empty implementation defaults to aws, and matches ignore case, so "JClouds"
		// selects JcloudLoad.
		if (implementation == null || implementation.isEmpty() || implementation.equalsIgnoreCase("aws")){
			return new AwsLoad(cloudsDataXmlPath, cloudName);
		}
		if (implementation.equalsIgnoreCase("jclouds")){
			return new JcloudLoad(cloudsDataXmlPath, cloudName);
		}
		if (implementation.equalsIgnoreCase("dummy")){
			return new DummyCloud(cloudsDataXmlPath, cloudName);
		}
		
		
		// Any other value, such as "xyz", ends here.
		throw new CloudException("Unsupported cloud implementation '" + implementation +"'");
		
		
	}
	public static CloudInterface getCloud(String cloudsDataXmlPath, String cloudName) {
		return getCloud(cloudsDataXmlPath, cloudName, false);		
	}


	
	
	
}
