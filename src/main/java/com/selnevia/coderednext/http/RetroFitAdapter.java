/*
 * Builds Retrofit REST adapters for the CodeNext API endpoint on top of an OkHttp client that
 * keeps cookies in memory, and logs that client in when asked. createOkClient returns the client
 * already held by the CodeNext singleton if there is one. Otherwise it builds a new client with
 * the launch timeouts and an accept-all cookie manager, and stores it in the static okClient
 * field. Unless loginChecked is true, it then posts the stored credentials through login. Only a
 * login response with status 200 hands the client to the singleton through setOkClient.
 * Credentials are read from private shared preferences and decrypted before they are sent.
 */
package com.selnevia.coderednext.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.Crypto;
import com.selnevia.coderednext.objects.LoginRetro;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class RetroFitAdapter {

	/**
	 * Holds the most recently created client.
	 */
	public static OkClient okClient ;
	/**
	 * Each call builds a new adapter and interface proxy, but the HTTP client under them comes
	 * from createOkClient and may be shared.
	 */
	public static RetrofitInterface getRetroInterface(boolean loginChecked, Context context)
	{
		return createRestAdapter(loginChecked,context).create(RetrofitInterface.class);
	}

	public static RestAdapter createRestAdapter(boolean loginChecked, Context context)
	{
		RestAdapter.Builder builder = new RestAdapter.Builder()
		.setClient(createOkClient(loginChecked,context))
		.setEndpoint(CodeNext.API_Retro);
		return builder.build();
	}


	public static OkClient createOkClient(boolean loginChecked, Context context)
	{
		CodeNext sharedCodeNext = CodeNext.getInstance();
		OkHttpClient okHttpClient;
		if (sharedCodeNext.okClient == null)
		{
			okHttpClient = new OkHttpClient();
			okHttpClient.setReadTimeout(CodeNext.timeout_launching, TimeUnit.MILLISECONDS);
			okHttpClient.setConnectTimeout(CodeNext.timeout_launching, TimeUnit.MILLISECONDS);
			CookieManager cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			okHttpClient.setCookieHandler(cookieManager);
			// Replaced on every new client, so getOkClient may return a client whose login has not
			// finished or has failed.
			okClient = new OkClient(okHttpClient);
			// The login call takes a callback, so Retrofit runs it asynchronously and this method
			// returns the client before the server answers.
			if (loginChecked == false)
			{
				login(sharedCodeNext, context, okClient);
			}
			return okClient;
		}
		else
		{
			return sharedCodeNext.okClient;
		}
	}
	public static OkClient getOkClient()
	{
		return okClient;
	}
	
	
	public static void login(final CodeNext sharedCodeNext, Context context, final OkClient okClient)
	{
		// Failures are ignored, so after a failed login the client is never handed to the
		// singleton.
		CallbackManager.CancelableCallback loginCallback = new CallbackManager().new CancelableCallback<LoginRetro>()
		{

			@Override
			protected void onFailure(RetrofitError error)
			{
			}

			@Override
			public void onSuccess(LoginRetro loginRetro, Response response)
			{
				if (response.getStatus() == 200)
				{
					// Stores the client that logged in and so holds the session cookie.
					sharedCodeNext.setOkClient(okClient);
				}
				
			}
			
		};
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setClient(okClient)
		.setEndpoint(CodeNext.API_Retro)
		.build();
		RetrofitInterface retroInterface = restAdapter.create(RetrofitInterface.class);
		retroInterface.login(getUsername(context), getPassword(context), loginCallback);
	}

	/**
	 * Returns null when no password is saved; if decryption throws, the stored encrypted text is
	 * returned unchanged.
	 */
	private static String getPassword(Context context)
	{
		SharedPreferences prefs;
	    String password;
		prefs = context.getSharedPreferences("Login Credentials", Context.MODE_PRIVATE);
		password = prefs.getString("Password", null);
		if (password != null)
		{
			try
			{
				password = Crypto.decrypt("CRYPTO_KEY_PLACEHOLDER", password);
			}
			catch (Exception e)
			{
				if (CodeNext.DEVELOPER_MODE)
				{
					e.printStackTrace();
				}
			}
		}
		return password;
	}
	
	/**
	 * Same rules as getPassword: null when nothing is saved, and the stored text when decryption
	 * fails.
	 */
	private static String getUsername(Context context)
	{
		SharedPreferences prefs;
	    String username;
		prefs = context.getSharedPreferences("Login Credentials", Context.MODE_PRIVATE);
		username = prefs.getString("Username", null);
		if (username != null)
		{
			try
			{
				username = Crypto.decrypt("CRYPTO_KEY_PLACEHOLDER", username);
			}
			catch (Exception e)
			{
				if (CodeNext.DEVELOPER_MODE)
				{
					e.printStackTrace();
				}
			}
		}
		return username;
	}
	
	
}
