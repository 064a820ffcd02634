/*
 * Holds a post's text, read by Gson from the Text key, plus a private flag that getFacebook
 * returns.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Facebook implements Serializable
{
	private boolean fbBool;
	
	@SerializedName("Text")
	public String facebookText;
	
	public Facebook(String facebookText, boolean fbBool)
	{
		this.facebookText = facebookText;
		this.fbBool = fbBool;
	}
	
	/**
	 * Leaves the text null and the flag false.
	 */
	public Facebook()
	{
		
	}

	public String getFacebookText() {
		return facebookText;
	}
	public boolean getFacebook() {
		return fbBool;
	}
}
