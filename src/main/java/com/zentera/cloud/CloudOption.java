/*
 * Kinds of choice a cloud can list: locations, hardware profiles and images.
 */
package com.zentera.cloud;

public enum CloudOption {
	LOCATION, HARDWARE, IMAGE
}
