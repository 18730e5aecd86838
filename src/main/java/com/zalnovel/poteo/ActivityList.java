/*
 * Plain data holder for one activity entry: an int status plus string id, chain, name, type, date,
 * address, time and status text. Each value is read and written through its own getter and setter
 * pair, with no checks or conversions.
 */
package com.zalnovel.poteo;

public class ActivityList {
	
	/**
	 * status and activityStatus are public, so callers can also set them directly, bypassing
	 * setStatus and setActivityStatus.
	 */
	public int status;
	private String activityId;
	private String activityChain;
	private String activityName;
	private String activityType;	
	private String activityDate;
	private String activityAdr;
	private String activityTime;
	public String activityStatus;

	public int getStatus() {
		return status;
	}

	public void setStatus(int stat) {
		status = stat;
	}	
	
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String id) {
		activityId = id;
	}
	
	public String getActivityChain() {
		return activityChain;
	}

	public void setActivityChain(String chain) {
		activityChain = chain;
	}
	
		public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String name) {
		activityName = name;
	}

	public String getActivityStatus() {
		return activityStatus;
	}

	public void setActivityStatus(String statusText) {
		activityStatus = statusText;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String type) {
		activityType = type;
	}

	public String getActivityDate() {
		return activityDate;
	}

	/**
	 * Dates and times are stored as the strings passed in; nothing here parses or validates them.
	 */
	public void setActivityDate(String activityDate) {
		this.activityDate = activityDate;
	}

	public String getActivityTime() {
		return activityTime;
	}

	public void setActivityTime(String activityTime) {
		this.activityTime = activityTime;
	}

	public String getActivityAdr() {
		return activityAdr;
	}

	public void setActivityAdr(String activityAdr) {
		this.activityAdr = activityAdr;
	}
	
}
