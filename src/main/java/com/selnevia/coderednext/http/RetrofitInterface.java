/*
 * Declares the CodeNext API calls that Retrofit turns into HTTP requests against the endpoint set
 * in RetroFitAdapter. Each method takes a Callback, so the request runs asynchronously and the
 * parsed body or the error goes to that callback. Form-encoded POSTs send each @Field argument
 * under the key given in its annotation.
 */
package com.selnevia.coderednext.http;

import com.selnevia.coderednext.objects.LoginRetro;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;
import com.selnevia.coderednext.objects.UserInfo;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public interface RetrofitInterface {
	
	@GET("/user")
	public void userInfo(retrofit.Callback<UserInfo>callback);
	
	
	/**
	 * Sends Username and Password as form fields and parses the reply into LoginRetro;
	 * RetroFitAdapter.login treats only status 200 as success.
	 */
	@FormUrlEncoded
	@POST("/login")
	public void login(@Field("Username")String username, @Field("Password")String password, retrofit.Callback<LoginRetro>callback);
	
	
	@GET("/MultipleTwitterCredentials")
	public void getTwitterAccounts(retrofit.Callback<ArrayList<MultipleTwitterCredentials>>callback);
	
	@FormUrlEncoded
	@POST("/FacebookCredentials")
	public void FacebookCredentials(@Field("AccessTokenName")String FBToken, @Field("AccessTokenSecret")String FBSecret, @Field("FacebookUserID")String FBUserID, @Field("UserName")String FBUserName, retrofit.Callback<Response>callback);
	
	
	/**
	 * Sends no body; the Response callback receives the raw HTTP response.
	 */
	@DELETE("/FacebookCredentials")
	public void deleteFacebook(retrofit.Callback<Response>callback);
	
	
	/**
	 * Retrofit writes the isSelected boolean into the form as its text value, true or false.
	 */
	@FormUrlEncoded
	@POST("/FacebookPageCredentials")
	public void FacebookPageCredentials(@Field("AccessToken")String AccessToken, @Field("FacebookUserID")String FBUserID, @Field("PageName")String PageName, @Field("PageID")String pageID, @Field("isSelected")boolean isSelected ,retrofit.Callback<Response>callback);


	@FormUrlEncoded
	@POST("/ResetPassword")
	public void forgotPassword(@Field("Username") String username, Callback<Response> callback);
}
