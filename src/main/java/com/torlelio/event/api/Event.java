/*
 * Serializable record of a registered event: its name, the owning system name, a description and a
 * subscriber count.
 */
package com.torlelio.event.api;

import java.io.Serializable;

public class Event implements Serializable {
	/**
	 * Kept at 1L so bytes already stored in ZooKeeper still deserialize after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String eventName;
	private String sysName;
	/**
	 * EventManager.getEvent overwrites this with the live child-node count, so any value
	 * serialized with the event is replaced on read.
	 */
	public int subscriberCount;
	private String eventDesc;
	public Event() {

	}

	public Event(String eventName, String sysName) {
		this.setEventName(eventName);
		this.setSysName(sysName);
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	@Override
	public String toString() {
		// An event with no description prints as "event1|null|Account1|0".
		StringBuffer sb = new StringBuffer();
		sb.append(this.getEventName()).append("|").append(this.getEventDesc())
				.append("|");
		sb.append(this.getSysName()).append("|")
				.append(this.getSubscriberCount());
		return sb.toString();
	}

	public int getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(int subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}
}
