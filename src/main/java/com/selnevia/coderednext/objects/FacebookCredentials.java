package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The keys match the form fields sent by RetrofitInterface.FacebookCredentials. Unlike the other
 * models, this class is not Serializable.
 */
public class FacebookCredentials {

	@SerializedName("AccessTokenName")
	private String FbToken;
	@SerializedName("AccessTokenSecret")
	private String FbTokenSecret;
	@SerializedName("FacebookUserID")
	private String FbUserID;
	@SerializedName("UserName")
	private String FbUserName;
	/**
	 * Has no SerializedName, so it is read from the key "API". There are no setters, so fields
	 * change only through deserialization.
	 */
	private  boolean  API;


	/**
	 * @return the fbUserName
	 */
	public String getFbUserName() {
		return FbUserName;
	}

	/**
	 * @return the API flag
	 */
	public boolean isAPI() {
		return API;
	}

	/**
	 * @return the fbToken
	 */
	public String getFbToken() {
		return FbToken;
	}

	/**
	 * @return the fbUserID
	 */
	public String getFbUserID() {
		return FbUserID;
	}

	/**
	 * @return the fbTokenSecret
	 */
	public String getFbTokenSecret() {
		return FbTokenSecret;
	}
}
