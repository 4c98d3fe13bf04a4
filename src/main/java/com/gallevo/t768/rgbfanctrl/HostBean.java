/*
 * Plain holder of a host's address, name and an integer status, as public fields.
 */
package com.gallevo.t768.rgbfanctrl;

public class HostBean {
	public String ipAddress;
	public String hostname;
	public int isAlive;
}
