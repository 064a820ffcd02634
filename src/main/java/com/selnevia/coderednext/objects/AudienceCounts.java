/*
 * Holds audience counts as strings, read by Gson from the Contacts, Phone, Email and SMS keys, and
 * Serializable so it can be passed whole.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AudienceCounts implements Serializable
{
	
	private static final long serialVersionUID = 7847337844487347732L;
	@SerializedName("Contacts")
	public String contacts;
	@SerializedName("Phone")
	public String phone;
	@SerializedName("Email")
	public String email;
	@SerializedName("SMS")
	public String sms;
    /**
     * These fields have no SerializedName, so Gson matches them by field name; neither constructor
     * sets facebook or twitter.
     */
    public String facebook;
    public String twitter;
    public String tdd;
	
	public AudienceCounts(String contacts, String phone, String email, String sms)
	{
		this.contacts = contacts;
		this.phone = phone;
		this.email = email;
		this.sms = sms;
	}

	/**
	 * Same as the four-argument constructor but also sets tdd, which the other leaves null.
	 */
	public AudienceCounts(String contacts, String phone, String email, String sms, String tdd)
	{
		this.contacts = contacts;
		this.phone = phone;
		this.email = email;
		this.sms = sms;
		this.tdd = tdd;
	}
	
	
	public String getContacts()
	{
		return contacts;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getSms()
	{
		return sms;
	}
	

}
