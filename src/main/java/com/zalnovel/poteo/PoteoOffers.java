/*
 * Holds one offer's data as plain mutable fields, each with a getter and a setter: text and name,
 * two separate identifiers, a status, end and expiry times each kept as both a string and a
 * number, coupon values, and ten venue slots. Setters store what they are given with no checks or
 * conversion, and no field is derived from another, so keeping paired values consistent is up to
 * the caller.
 */
package com.zalnovel.poteo;

public class PoteoOffers {
	private String text;
	private String endtime;
	/**
	 * Kept as an int, unlike expiresUnix which is a long; setEndTime does not touch it, so the
	 * string and numeric end times agree only if both are set.
	 */
	private int endtimeUnix;
	private int id;
	private int status;
	private String offerId;
	private String name;
	
	/**
	 * The ten venue slots start at 0, so a slot that was never set reads back as 0, the same as a
	 * slot set to 0.
	 */
	private int venue1=0;
	private int venue2=0;
	private int venue3=0;
	private int venue4=0;
	private int venue5=0;
	private int venue6=0;
	private int venue7=0;
	private int venue8=0;
	private int venue9=0;
	private int venue10=0;
	private int coupon;
	private int couponTimer;
	private String expires;
	/**
	 * Starts at 0 while expires starts as null; each has its own setter.
	 */
	private long expiresUnix=0;
	
	public void setCoupon(int couponstatus) {
		this.coupon=couponstatus;
	}
	public int getCoupon() {
		return coupon;
	}

	public void setCouponTimer(int couponTimer) {
		this.couponTimer=couponTimer;
	}
	public int getCouponTimer() {
		return couponTimer;
	}

	public String getExpires() {
	      return expires;
	   }
	public void setExpires(String exp) {
	      expires=exp;
	}
	public long getExpiresUnix() {
	      return expiresUnix;
	   }
	public void setExpiresUnix(long expUnix) {
	      expiresUnix=expUnix;
	}
	
	public int getVenue1() {
		return venue1;
	}
	public int getVenue2() {
		return venue2;
	}
	public int getVenue3() {
		return venue3;
	}
	public int getVenue4() {
		return venue4;
	}
	public int getVenue5() {
		return venue5;
	}
	public int getVenue6() {
		return venue6;
	}
	public int getVenue7() {
		return venue7;
	}
	public int getVenue8() {
		return venue8;
	}
	
	public int getVenue9() {
		return venue9;
	}
	public int getVenue10() {
		return venue10;
	}
	
	//Setter for venue
	public void setVenue1(int ven1) {
		venue1=ven1;
	}
	public void setVenue2(int ven2) {
		venue2=ven2;
	}
	public void setVenue3(int ven3) {
		venue3=ven3;
	}
	public void setVenue4(int ven4) {
		venue4=ven4;
	}
	public void setVenue5(int ven5) {
		venue5=ven5;
	}
	public void setVenue6(int ven6) {
		venue6=ven6;
	}
	public void setVenue7(int ven7) {
		venue7=ven7;
	}
	public void setVenue8(int ven8) {
		venue8=ven8;
	}
	public void setVenue9(int ven9) {
		venue9=ven9;
	}
	public void setVenue10(int ven10) {
		venue10=ven10;
	}
	
	//Offer getter
	public String getText() {
		return text;
	}	
	
	//Offer setter
	public void setText(String offText) {
		text=offText;
	}
	
	public String getEndTime() {
		return endtime;
	}
	
	public void setEndTime(String endT) {
		endtime=endT;
	}
	
	public int getEndTimeUnix() {
		return endtimeUnix;
	}
	
	public void setEndTimeUnix(int endTU) {
		endtimeUnix=endTU;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int offId) {
		id=offId;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int offStatus) {
		status=offStatus;
	}
	
	public String getOfferId() {
		return offerId;
	}
	
	public void setOfferId(String offId) {
		offerId=offId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String offerName) {
		name=offerName;
	}
}
