/*
 * Reads the cloud-definitions XML file the first time a lookup needs it and keeps the parsed
 * document for the life of the object, so later changes to the file are not seen. getCloud finds
 * an account's element by its name attribute. getAttribute reads one attribute from that element
 * or from a named child, falling back to an alternative attribute name. The public getters are
 * thin wrappers over getAttribute. Boolean getters turn a missing attribute into false, and
 * getProvider turns a missing one into a default provider id. Parse failures reach getAttribute
 * callers as the unchecked CloudException; the name-listing methods pass them on as checked
 * exceptions.
 */
package com.zentera.aws.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the cloud-definitions XML file: a "clouds" root holding one "cloud" element per account
 * (attributes name, implementation, provider, region, async) with the child elements
 * "credentials", "instance" and "proxy".
 */
public class CloudData {

	/**
	 * A system property that, when set to "true", makes getUsePrivateIp return true for every
	 * account, whatever the XML says.
	 */
	private static final String USE_PRIVATE_IP_PROPERTY = "com.zentera.aws.use_private_ip";

	private final String cloudsDataXmlPath;
	/**
	 * Null until the first lookup parses the file; from then on it holds the parsed tree that
	 * every lookup reads.
	 */
	private Document document;

	public CloudData(String cloudsDataXmlPath) {
		this.cloudsDataXmlPath = cloudsDataXmlPath;
	}

	/**
	 * Parses only when no document is cached yet, so a file that is missing or malformed fails on
	 * every call until it can be parsed. The NodeList holds all "cloud" elements anywhere in the
	 * document, in document order.
	 */
	private NodeList getClouds() throws ParserConfigurationException, SAXException, IOException {
		if (document == null) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(cloudsDataXmlPath));
		}
		return document.getElementsByTagName("cloud");
	}

	/**
	 * Returns the first element whose name matches, so an account defined twice is always read
	 * from its first definition. An unknown name gives null; there is no error here.
	 */
	private Element getCloud(String cloudName) throws ParserConfigurationException, SAXException, IOException {
		NodeList clouds = getClouds();
		for (int i = 0; i < clouds.getLength(); i++) {
			Element cloud = (Element) clouds.item(i);
			if (cloud.getAttribute("name").equals(cloudName)) {
				return cloud;
			}
		}
		return null;
	}

	public boolean isCloudDefined(String cloudName) throws ParserConfigurationException, SAXException, IOException {
		return getCloud(cloudName) != null;
	}

	/**
	 * Names come back in document order; duplicates are kept, and an element without a name
	 * attribute adds an empty string.
	 */
	public List<String> getCloudNames() throws ParserConfigurationException, SAXException, IOException {
		List<String> names = new ArrayList<String>();
		NodeList clouds = getClouds();
		for (int i = 0; i < clouds.getLength(); i++) {
			names.add(((Element) clouds.item(i)).getAttribute("name"));
		}
		return names;
	}

	/**
	 * The attribute of the account's element ("cloud" is the account's own element), else its
	 * alternative attribute, else null.
	 */
	public String getAttribute(String cloudName, String elementName, String attributeName, String alternativeName) {
		Element cloud;
		// The checked parser exceptions are wrapped so the many getters need no throws clause.
		try {
			cloud = getCloud(cloudName);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CloudException("Could not read cloud definitions " + cloudsDataXmlPath + ": " + e, e);
		}
		// An undefined account is an error, unlike a missing child element or attribute, which
		// only gives null.
		if (cloud == null) {
			throw new CloudException("Could not find cloud definitions for '" + cloudName + "'");
		}
		Element element = cloud;
		// getElementsByTagName searches all descendants, not just direct children, and only the
		// first match is read. If the account has no such element, the result is null.
		if (!elementName.equals("cloud")) {
			NodeList elements = cloud.getElementsByTagName(elementName);
			if (elements.getLength() == 0) {
				return null;
			}
			element = (Element) elements.item(0);
		}
		// The primary name wins when both are present. For example, getInstanceType on an instance
		// element with only instanceType="x" skips "type" and returns "x".
		if (element.hasAttribute(attributeName)) {
			return element.getAttribute(attributeName);
		}
		if (element.hasAttribute(alternativeName)) {
			return element.getAttribute(alternativeName);
		}
		return null;
	}

	private String getCloudAttribute(String cloudName, String attributeName) {
		return getAttribute(cloudName, "cloud", attributeName, attributeName);
	}

	private String getInstanceAttribute(String cloudName, String attributeName) {
		return getAttribute(cloudName, "instance", attributeName, attributeName);
	}

	private String getProxyAttribute(String cloudName, String attributeName) {
		return getAttribute(cloudName, "proxy", attributeName, attributeName);
	}

	public String getImplementation(String cloudName) { return getCloudAttribute(cloudName, "implementation"); }
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
	 * misspelled value reads as false.
	 */
	public boolean isAsync(String cloudName) { return Boolean.parseBoolean(getCloudAttribute(cloudName, "async")); }
	/** The jclouds provider id; an account without one is an Amazon EC2 account. */
	public String getProvider(String cloudName) { String provider = getCloudAttribute(cloudName, "provider"); return provider == null ? "aws-ec2" : provider; }
	public String getRegion(String cloudName) { return getCloudAttribute(cloudName, "region"); }
	public String getAccessKey(String cloudName) { return getAttribute(cloudName, "credentials", "accessKey", "accessKey"); }
	public String getSecretKey(String cloudName) { return getAttribute(cloudName, "credentials", "secretKey", "secretKey"); }
	public String getInstanceType(String cloudName) { return getAttribute(cloudName, "instance", "type", "instanceType"); }
	public String getImageId(String cloudName) { return getInstanceAttribute(cloudName, "imageId"); }
	public String getSpotPrice(String cloudName) { return getInstanceAttribute(cloudName, "spotPrice"); }
	public String getAvailabilityZone(String cloudName) { return getInstanceAttribute(cloudName, "availabilityZone"); }
	public String getKeyName(String cloudName) { return getInstanceAttribute(cloudName, "keyName"); }
	public String getSubnetId(String cloudName) { return getInstanceAttribute(cloudName, "subnetId"); }
	public String getSecurityGroupId(String cloudName) { return getInstanceAttribute(cloudName, "securityGroupId"); }
	public String getCustomTagName(String cloudName) { return getInstanceAttribute(cloudName, "customTagName"); }
	public String getCustomTagValue(String cloudName) { return getInstanceAttribute(cloudName, "customTagValue"); }
	public String getCustomTagList(String cloudName) { return getInstanceAttribute(cloudName, "customTagList"); }
	public String getIamArn(String cloudName) { return getInstanceAttribute(cloudName, "iamArn"); }
	public String getIamName(String cloudName) { return getInstanceAttribute(cloudName, "iamName"); }
	public boolean getUseElasticIp(String cloudName) { return Boolean.parseBoolean(getInstanceAttribute(cloudName, "useElasticIp")); }
	/**
	 * True if either the account's usePrivateIp attribute or the system property reads as true;
	 * neither source can turn the other off.
	 */
	public boolean getUsePrivateIp(String cloudName) { return Boolean.parseBoolean(getInstanceAttribute(cloudName, "usePrivateIp")) || Boolean.getBoolean(USE_PRIVATE_IP_PROPERTY); }
	public String getInitScript(String cloudName) { return getInstanceAttribute(cloudName, "initScript"); }
	public String getProxyHost(String cloudName) { return getProxyAttribute(cloudName, "host"); }
	public String getProxyPort(String cloudName) { return getProxyAttribute(cloudName, "port"); }
	public String getProxyDomain(String cloudName) { return getProxyAttribute(cloudName, "domain"); }
	public String getProxyUsername(String cloudName) { return getProxyAttribute(cloudName, "username"); }
	public String getProxyPassword(String cloudName) { return getProxyAttribute(cloudName, "password"); }
	public String getProxyWorkstation(String cloudName) { return getProxyAttribute(cloudName, "workstation"); }
}
