/*
 * Holds one venue's data: name, contact and address text, coordinates and distance, opening hours
 * per weekday plus one for today, bonus counters, newest-offer details, and five text-and-URL
 * button pairs. Each getter and setter reads or writes one field directly, with no checks and no
 * effect on other fields. Many fields are also public, so code can write them without the setters;
 * both routes leave the same state.
 */
package com.zalnovel.poteo;

public class PoteoVenue {
	/**
	 * No initializer, so an unset id reads 0; venueChain and the int fields below also read 0
	 * until set.
	 */
	private int venueId;
	private int venueChain=0;
	private String venueName="";
	private String venueAddress="";
	private String venuePostcode="";
	private String venueCity="";
	private String venueEmail="";
	public String venuePhone="";
	/**
	 * These four strings have no initializer and read null until set, unlike the other strings
	 * here, which start empty.
	 */
	private String venueStatus;
	private String venueStatus2;
	private String venueType;
	public String venueDistance;
	public int favorite=0;
	public String info="";
	public String website="";
	/**
	 * Stored and returned as an int, despite the name.
	 */
	public int imageUrl=0;
	/**
	 * Coordinates start at 55.0 and 12.0, not zero, so a venue whose position was never set still
	 * returns those values from getLon and getLat.
	 */
	private double lon=55.0;
	private double lat=12.0;
	/**
	 * Numeric distance, separate from the string venueDistance; setting one leaves the other
	 * unchanged.
	 */
	public double distance=0;
	/**
	 * The int status read by getStatus; the string statuses use getVenueStatus and getVenueStatus2
	 * and are independent of it.
	 */
	public int status=0;
	public int venuePrices;
	/**
	 * Today's hours, read by getOpening and written by setOpening, are kept apart from the seven
	 * weekday fields; setting a weekday never updates this one.
	 */
	public String venueOpeningToday = "";
	public String venueOpeningMon = "";
	public String venueOpeningTue = "";
	public String venueOpeningWed = "";
	public String venueOpeningThu = "";
	public String venueOpeningFri = "";
	public String venueOpeningSat = "";
	public String venueOpeningSun = "";
	public String bonusText="";
	/**
	 * bonusCurrent and bonusTotal are stored as given; nothing here keeps current at or below
	 * total.
	 */
	public int bonusTotal=0;
	public int bonusCurrent=0;
	public int newestBonusId=0;
	public int newestOfferId=0;
	public String newestOfferInfo="";
	public String newestOfferExpires="";
	public int offersExcist=0;
	/**
	 * Button N's text is in btnN and its URL in btnNurl; the pairs are set separately, so a button
	 * can have text with an empty URL or the reverse.
	 */
	public String btn1="";
	public String btn2="";
	public String btn3="";
	public String btn4="";
	public String btn5="";
	public String btn1url="";
	public String btn2url="";
	public String btn3url="";
	public String btn4url="";
	public String btn5url="";
	
	public void setBtn1Txt(String btn_txt) {
		btn1=btn_txt;
	}
	public void setBtn2Txt(String btn_txt) {
		btn2=btn_txt;
	}
	public void setBtn3Txt(String btn_txt) {
		btn3=btn_txt;
	}
	public void setBtn4Txt(String btn_txt) {
		btn4=btn_txt;
	}
	public void setBtn5Txt(String btn_txt) {
		btn5=btn_txt;
	}
	
	public String getBtn1Txt() {
		return btn1;
	}
	public String getBtn2Txt() {
		return btn2;
	}
	public String getBtn3Txt() {
		return btn3;
	}
	public String getBtn4Txt() {
		return btn4;
	}
	public String getBtn5Txt() {
		return btn5;
	}
	
	public void setBtn1Url(String btnurl) {
		btn1url=btnurl;
	}
	public void setBtn2Url(String btnurl) {
		btn2url=btnurl;
	}
	public void setBtn3Url(String btnurl) {
		btn3url=btnurl;
	}
	public void setBtn4Url(String btnurl) {
		btn4url=btnurl;
	}
	public void setBtn5Url(String btnurl) {
		btn5url=btnurl;
	}
	
	public String getBtn1Url() {
		return btn1url;
	}
	public String getBtn2Url() {
		return btn2url;
	}
	public String getBtn3Url() {
		return btn3url;
	}
	public String getBtn4Url() {
		return btn4url;
	}
	public String getBtn5Url() {
		return btn5url;
	}
	
	public String getNewestOfferInfo() {
		return newestOfferInfo;
	}
	public void setNewestOfferInfo(String newestoff) {
		newestOfferInfo=newestoff;
	}
	public String getNewestOfferExpires() {
		return newestOfferExpires;
	}
	public void setNewestOfferExpires(String newestoffe) {
		newestOfferExpires=newestoffe;
	}
	
	/**
	 * Returns the int flag as stored, 0 until set; nothing here derives it from newestOfferId or
	 * newestOfferInfo.
	 */
	public int getOffersExcist() {
		return offersExcist;
	}
	public void setOffersExcist(int oExcist) {
		offersExcist=oExcist;
	}
	
	public int getFavorite() {
		return favorite;
	}	
	public void setFavorite(int fav) {
		favorite=fav;
	}
	
	public String getBonusText() {
		return bonusText;
	}	
	
	public void setBonusText(String bText) {
		bonusText=bText;
	}
	
	/**
	 * Email is read and written through getEmail and setEmail on the private venueEmail field,
	 * which starts empty.
	 */
	public String getEmail() {
		return venueEmail;
	}
	
	public void setEmail(String vEmail) {
		venueEmail=vEmail;
	}
	
	
	public int getBonusCurrent() {
		return bonusCurrent;
	}	
	
	public void setBonusCurrent(int bCurrent) {
		bonusCurrent=bCurrent;
	}
	
	public int getBonusTotal() {
		return bonusTotal;
	}	
	
	public void setBonusTotal(int bTotal) {
		bonusTotal=bTotal;
	}
	
	public String getVenueCity() {
		return venueCity;
	}
	
	public void setVenueCity(String vCity) {
		venueCity=vCity;
	}
	
	public String getVenuePostcode() {
		return venuePostcode;
	}
	
	public void setVenuePostcode(String vPost) {
		venuePostcode=vPost;
	}
	
	public String getInfo() {
		return info;
	}	
	
	public void setInfo(String vInfo) {
		info=vInfo;
	}
	
	public int getImageUrl() {
		return imageUrl;
	}	
	
	public void setImageUrl(int vImageUrl) {
		imageUrl=vImageUrl;
	}
	
	public String getWebsite() {
		return website;
	}	
	
	public void setWebsite(String vWebsite) {
		website=vWebsite;
	}
	
	public int getNewestOfferId() {
		return newestOfferId;
	}	
	public void setNewestOfferId(int nOfferId) {
		newestOfferId=nOfferId;
	}
	
	public int getNewestBonusId() {
		return newestBonusId;
	}	
	public void setNewestBonusId(int nBonusId) {
		newestBonusId=nBonusId;
	}
	
	/**
	 * setAddress and getAddress use venueAddress; postcode and city have their own fields and
	 * setters.
	 */
	public void setAddress(String VAddress) {
		venueAddress=VAddress;
	}
	
	public String getAddress() {
		return venueAddress;
	}
	
	public void setOpeningMon(String VOpeningMon) {
		venueOpeningMon=VOpeningMon;
	}
	
	public void setOpeningTue(String VOpeningTue) {
		venueOpeningTue=VOpeningTue;
	}
	
	public void setOpeningWed(String VOpeningWed) {
		venueOpeningWed=VOpeningWed;
	}
	
	public void setOpeningThu(String VOpeningThu) {
		venueOpeningThu=VOpeningThu;
	}
	
	public void setOpeningFri(String VOpeningFri) {
		venueOpeningFri=VOpeningFri;
	}
	
	public void setOpeningSat(String VOpeningSat) {
		venueOpeningSat=VOpeningSat;
	}
	
	public void setOpeningSun(String VOpeningSun) {
		venueOpeningSun=VOpeningSun;
	}
	
	public String getOpeningMon() {
		return venueOpeningMon;
	}
	public String getOpeningTue() {
		return venueOpeningTue;
	}
	public String getOpeningWed() {
		return venueOpeningWed;
	}
	public String getOpeningThu() {
		return venueOpeningThu;
	}
	public String getOpeningFri() {
		return venueOpeningFri;
	}
	public String getOpeningSat() {
		return venueOpeningSat;
	}
	public String getOpeningSun() {
		return venueOpeningSun;
	}
	
	/**
	 * Sets only venueOpeningToday; the weekday setters above never copy into it.
	 */
	public void setOpening(String VOpen) {
		venueOpeningToday=VOpen;
	}
	
	public String getOpening() {
		return venueOpeningToday;
	}
	
	/**
	 * Prices is an int that reads 0 until set, since the field has no initializer.
	 */
	public int getPrices() {
		return venuePrices;
	}
	
	public void setPrices(int VPrices) {
		venuePrices=VPrices;
	}
	
	public String getPhone() {
		return venuePhone;
	}
	
	public void setPhone(String VPhone) {
		venuePhone=VPhone;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int vStatus) {
		status=vStatus;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double VDistance) {
		distance=VDistance;
	}
	
	public double getLon() {
		return lon;
	}
	
	/**
	 * No range check: any double, including NaN, is stored as given.
	 */
	public void setLon(double lo) {
		lon=lo;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double la) {
		lat=la;
	}
	
	public int getVenueId() {
		return venueId;
	}
	
	public void setVenueId(int vId) {
		venueId=vId;
	}
	
	public int getVenueChain() {
		return venueChain;
	}
	
	public void setVenueChain(int vC) {
		venueChain=vC;
	}
	
	public String getVenueName() {
		return venueName;
	}
	
	public void setVenueName(String vN) {
		venueName=vN;
	}
	
	public String getVenueStatus() {
		return venueStatus;
	}
	
	public void setVenueStatus(String vS) {
		venueStatus=vS;
	}
	public String getVenueStatus2() {
		return venueStatus2;
	}
	
	public void setVenueStatus2(String vS2) {
		venueStatus2=vS2;
	}
	
	public String getVenueType() {
		return venueType;
	}
	
	public void setVenueType(String vT) {
		venueType=vT;
	}
	
	/**
	 * Returns the string form, which may be null since the field has no initializer; getDistance
	 * gives the double.
	 */
	public String getVenueDistance() {
		return venueDistance;
	}
	
	public void setVenueDistance(String vD) {
		venueDistance=vD;
	}
	
}
