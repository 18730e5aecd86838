/*
 * Holds one bonus's data through plain getters and setters with no logic: an id, text, current and
 * total counts, an expiry both as a string and as an int, a coupon timer, and ten numbered
 * venue-id slots.
 */
package com.zalnovel.poteo;

public class PoteoBonus {

	/**
	 * Read and written through getId and setId rather than under the field's own name.
	 */
	private int bonusid;
	private String text;
	private int current;
	private int total;
	private String expires;
	private int couponTimer;
	/**
	 * Set separately from the string expires; nothing in this class keeps the two in step.
	 */
	private int expiresUnix;
	private int[] venues;
	/**
	 * The venue slots start at 0, so any slot that is never set reads 0.
	 */
	private int venueid1 = 0;
	private int venueid2 = 0;
	private int venueid3 = 0;
	private int venueid4 = 0;
	private int venueid5 = 0;
	private int venueid6 = 0;
	private int venueid7 = 0;
	private int venueid8 = 0;
	private int venueid9 = 0;
	private int venueid10 = 0;	
	
	public int getExpiresUnix() {
		return expiresUnix;
	}
	public void setExpiresUnix(int expiresUnix) {
		this.expiresUnix = expiresUnix;
	}
	
	public int getVenueId1() {
		return venueid1;
	}
	public void setVenueId1(int venueid) {
		this.venueid1 = venueid;
	}
	public int getVenueId2() {
		return venueid2;
	}
	public void setVenueId2(int venueid) {
		this.venueid2 = venueid;
	}
	public int getVenueId3() {
		return venueid3;
	}
	public void setVenueId3(int venueid) {
		this.venueid3 = venueid;
	}
	public int getVenueId4() {
		return venueid4;
	}
	public void setVenueId4(int venueid) {
		this.venueid4 = venueid;
	}
	public int getVenueId5() {
		return venueid5;
	}
	public void setVenueId5(int venueid) {
		this.venueid5 = venueid;
	}
	public int getVenueId6() {
		return venueid6;
	}
	public void setVenueId6(int venueid) {
		this.venueid6 = venueid;
	}
	public int getVenueId7() {
		return venueid7;
	}
	public void setVenueId7(int venueid) {
		this.venueid7 = venueid;
	}
	public int getVenueId8() {
		return venueid8;
	}
	public void setVenueId8(int venueid) {
		this.venueid8 = venueid;
	}
	public int getVenueId9() {
		return venueid9;
	}
	public void setVenueId9(int venueid) {
		this.venueid9 = venueid;
	}
	public int getVenueId10() {
		return venueid10;
	}
	public void setVenueId10(int venueid) {
		this.venueid10 = venueid;
	}
	
	public int getId() {
		return bonusid;
	}
	public void setId(int id) {
		this.bonusid = id;
	}
	
	public String getText() {
		return text;
	}
	public void setText(String t) {
		this.text = t;
	}
	
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		this.current = current;
	}
	
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}

	public String getExpires() {
		return expires;
	}
	public void setExpires(String expires) {
		this.expires = expires;
	}
	
	public int getCouponTimer() {
		return couponTimer;
	}
	public void setCouponTimer(int couponTimer) {
		this.couponTimer = couponTimer;
	}
}
