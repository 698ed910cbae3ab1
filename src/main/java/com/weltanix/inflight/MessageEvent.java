/*
 * Holds a fixed message text plus settable event id and detail strings.
 */
package com.weltanix.inflight;

public class MessageEvent {
	
  	public final String message;
  	public String EventGUID;
  	public String detail;
  	
  	public MessageEvent(final String message) {
  		this.message=message;
  	}
  	
}
