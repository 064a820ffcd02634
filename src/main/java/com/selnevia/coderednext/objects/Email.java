/*
 * Holds an email's sender, subject and body, read by Gson from the Sender, Subject and Body keys.
 * The getters fill defaults and write them back into the fields.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Email implements Serializable
{
	@SerializedName("Sender")
	public String emailSender;
	@SerializedName("Subject")
	public String  emailSubject;
	@SerializedName("Body")
	public String emailBody;
	
	
	public Email(String emailSender, String emailSubject, String emailBody)
	{
		this.emailSender = emailSender;
		this.emailSubject = emailSubject;
		this.emailBody = emailBody;
	}
	
	/**
	 * Leaves all three fields null, so each getter returns its default.
	 */
	public Email()
	{
		
	}

	public String getEmailSender() {

		// Only null or an empty string becomes "None"; the text "null" is kept here, unlike in
		// getEmailBody.
		if (emailSender == null || emailSender.equalsIgnoreCase("")) {
			emailSender = "None";
		}

		return emailSender;
	}

	public String getEmailSubject() {

		if (emailSubject == null || emailSubject.equalsIgnoreCase("")) {
			emailSubject = "None";
		}

		return emailSubject;
	}

	public String getEmailBody()
	{
		// Null or the literal text "null", in any case, becomes "".
		if (emailBody == null || emailBody.equalsIgnoreCase("null"))
		{
			emailBody = "";
		}

		return emailBody;
	}
	
	
	
	
}
