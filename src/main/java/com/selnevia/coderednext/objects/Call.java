/*
 * Holds one call's text, language, voice and on/off flag. Its getters replace null or the literal
 * text "null", in any case, with a default and write that default back into the field.
 */
package com.selnevia.coderednext.objects;

public class Call
{
	boolean call;
	String messageText;
	String language;
	String voice;

	public Call(String messageText, String language, String voice, boolean call)
	{
		this.messageText = messageText;
		this.language = language;
		this.voice = voice;
		this.call = call;
	}



	public boolean getCall()
	{
		return call;
	}

	/**
	 * Returns "" for a missing message.
	 */
	public String getMessageText()
	{
		if (messageText == null || messageText.equalsIgnoreCase("null"))
		{
			messageText =  "";
		}
		return messageText;
	}

	/**
	 * For example, a language of "NULL" becomes "Default", and so does a null voice below.
	 */
	public String getLanguage()
	{
		if (language == null || language.equalsIgnoreCase("null"))
		{
			language =  "Default";
		}
		return language;

	}

	public String getVoice()
	{
		if (voice == null || voice.equalsIgnoreCase("null"))
		{
			voice =  "Default";
		}
		return voice;

	}


}
