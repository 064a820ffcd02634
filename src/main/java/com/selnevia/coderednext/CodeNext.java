/*
 * Holds app-wide static settings and the session state that every screen shares through
 * getInstance. onCreate builds the two server addresses from one string resource. LoginActivity
 * stores the Retrofit 1 client and the feature flags here after a 200 login. ErrorManager clears
 * the client when a login has expired, and ControlCenter checks for it before each request.
 */
package com.selnevia.coderednext;

import android.app.Application;

import com.selnevia.coderednext.objects.Flag;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;

import java.util.ArrayList;

import retrofit.client.OkClient;

/**
 * The application: app-wide settings and the state of the logged-in session.
 */
public class CodeNext extends Application {

    /**
     * Crypto.decrypt prints the stack trace of a failed decryption only while this is true.
     */
    public static boolean DEVELOPER_MODE = false;

    /**
     * Retrofit 2 base URL (ends with "/") and Retrofit 1 endpoint (no trailing "/"), both built
     * from the string resource server_url in onCreate.
     */
    public static String Base_URL;
    public static String API_Retro;

    /**
     * Read and connect timeout of the Retrofit 1 client, in milliseconds.
     */
    public static int timeout_launching = 300000;

    /**
     * ArcGIS Runtime licence key. None is held here, so the map runs unlicensed.
     */
    public static String CLIENT_ID = "";

    public static boolean ENABLE_APP_CENTER_ANALYTICS = false;

    /**
     * The account list last loaded by ControlCenter: the server's list on 200, an empty list on
     * 404, and null until the settings view has loaded once.
     */
    public static ArrayList<MultipleTwitterCredentials> twitterAccounts;

    private static CodeNext instance;

    /**
     * The Retrofit 1 client of a login that answered 200; null until then.
     */
    public OkClient okClient;

    private Flag flag = new Flag();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the URLs, so from here on getInstance returns this application object rather
        // than making a plain one.
        instance = this;
        String url = getString(R.string.server_url);
        // Example: for a server_url of X, Base_URL becomes X/ and API_Retro becomes X/api.
        Base_URL = url + "/";
        API_Retro = url + "/api";
    }

    /**
     * Never null: before onCreate has run, a plain instance is made so its session state can be
     * read.
     */
    public static CodeNext getInstance() {
        if (instance == null) {
            instance = new CodeNext();
        }
        return instance;
    }

    /**
     * Passing null drops the session, so ControlCenter's okClientExist asks RetroFitAdapter to log
     * in again before its next request.
     */
    public void setOkClient(OkClient okClient) {
        this.okClient = okClient;
    }

    /**
     * Feature switches of the logged-in account; all false until the login fills them.
     */
    public Flag getFlag() {
        return flag;
    }

    /**
     * Called by the login screen with the features of the account; null resets them all to false.
     */
    public void setFlag(Flag flag) {
        this.flag = flag != null ? flag : new Flag();
    }
}
