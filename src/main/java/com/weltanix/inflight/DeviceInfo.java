/*
 * Builds the request body for server calls: an "info" JSON object holding the device's code, date
 * and ID, with null strings sent as empty text.
 */
package com.weltanix.inflight;

public class DeviceInfo {
	public String DeviceID 		= Common.DeviceID;
	public String Code			= null;
	public long Date			= 0;
	
	public DeviceInfo () { }
	
	public String getJSON () {
		String reg = (Code != null ? Code : "");
		String dev = (DeviceID != null ? DeviceID : "");
		String json = "{\"info\":{\"Code\":\""+reg+"\",\"Date\":"+Date+",\"DeviceID\":\""+dev+"\"}}";
		Common.logDebug("DeviceInfo: " + json);
		return json;
	}

}
