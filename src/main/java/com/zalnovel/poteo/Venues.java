package com.zalnovel.poteo;

/**
 * Plain data holder for one venue as the login answer lists it.
 */
public class Venues {
	/**
	 * Public fields with no checks. Numbers stay 0 and texts null until they are filled in.
	 */
	public int id;
	public String info;
	public String name;
	public String postcode;
	public String address;
	public String city;
	public int status;
	public String type;
	public int chain;
	public int pricelist;
	public int image;
	public String website;
	public int offer;
}
