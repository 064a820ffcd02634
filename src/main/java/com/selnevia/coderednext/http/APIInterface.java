package com.selnevia.coderednext.http;

import com.selnevia.coderednext.objects.AllCall;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.Circle;
import com.selnevia.coderednext.objects.ContactGroup;
import com.selnevia.coderednext.objects.Email;
import com.selnevia.coderednext.objects.Facebook;
import com.selnevia.coderednext.objects.FacebookCredentials;
import com.selnevia.coderednext.objects.FacebookPageCredentials;
import com.selnevia.coderednext.objects.Launch;
import com.selnevia.coderednext.objects.LaunchVoice;
import com.selnevia.coderednext.objects.LoginRetro;
import com.selnevia.coderednext.objects.Message;
import com.selnevia.coderednext.objects.MessageCreated;
import com.selnevia.coderednext.objects.Messages;
import com.selnevia.coderednext.objects.MobileApp;
import com.selnevia.coderednext.objects.MultipleTwitterCredentials;
import com.selnevia.coderednext.objects.Polygon;
import com.selnevia.coderednext.objects.Scenario;
import com.selnevia.coderednext.objects.Sms;
import com.selnevia.coderednext.objects.StatContact;
import com.selnevia.coderednext.objects.StatMessage;
import com.selnevia.coderednext.objects.Statistics;
import com.selnevia.coderednext.objects.Tdd;
import com.selnevia.coderednext.objects.Tts;
import com.selnevia.coderednext.objects.Twitter;
import com.selnevia.coderednext.objects.TwitterAccountUpdateRequest;
import com.selnevia.coderednext.objects.TwitterCredentials;
import com.selnevia.coderednext.objects.TwitterOAuth;
import com.selnevia.coderednext.objects.UserInfo;
import com.selnevia.coderednext.objects.Wav;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Only the annotations and parameter types decide each request, so several methods here hit one
 * endpoint with different parameter sets.
 */
public interface APIInterface {

    /**
     * Username and Password travel as form fields in the POST body rather than the URL; a null
     * argument drops its field from the body entirely.
     */
    @FormUrlEncoded
    @POST("/api/login")
    Call<LoginRetro> login(@Field("Username") String username,
                           @Field("Password") String password);

    /**
     * The JSON array response is decoded into the list by the converter; an empty array yields an
     * empty list.
     */
    @GET("/api/message")
    Call<ArrayList<Messages>> messages();

    /**
     * An int path value is written in decimal, so messageID 42 requests /api/message/42; the
     * channel endpoints below add a segment such as /sms to the same path.
     */
    @GET("/api/message/{messageID}")
    Call<Message> message(@Path("messageID") int messageID);

    /**
     * Creates a message from its name alone; the channel parts are then addressed by the message
     * ID under /api/message/{messageID}/.
     */
    @FormUrlEncoded
    @POST("/api/message")
    Call<MessageCreated> createMessage(@Field("Name") String name);

    /**
     * Returns the raw ResponseBody with no conversion; as with every ResponseBody result here, the
     * caller must close it to release its resources.
     */
    @FormUrlEncoded
    @PUT("/api/message/{messageID}")
    Call<ResponseBody> updateMessage(@Path("messageID") int messageID,
                                     @Field("Name") String name);

    @GET("/api/message/{messageID}/sms")
    Call<Sms> sms(@Path("messageID") int messageID);

    /**
     * This POST and the PUT below send identical Sender, Subject and Body fields; only the HTTP
     * method differs, so the server alone tells create from replace.
     */
    @FormUrlEncoded
    @POST("/api/message/{messageID}/sms")
    Call<ResponseBody> createSms(@Path("messageID") int messageID,
                                 @Field("Sender") String sender,
                                 @Field("Subject") String subject,
                                 @Field("Body") String body);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/sms")
    Call<ResponseBody> updateSms(@Path("messageID") int messageID,
                                 @Field("Sender") String sender,
                                 @Field("Subject") String subject,
                                 @Field("Body") String body);

    @DELETE("/api/message/{messageID}/sms")
    Call<ResponseBody> deleteSmsComponent(@Path("messageID") int messageID);

    @GET("/api/message/{messageID}/email")
    Call<Email> email(@Path("messageID") int messageID);

    /**
     * Same field set and POST/PUT pairing as the SMS part, sent to the email sub-path.
     */
    @FormUrlEncoded
    @POST("/api/message/{messageID}/email")
    Call<ResponseBody> createEmail(@Path("messageID") int messageID,
                                   @Field("Sender") String sender,
                                   @Field("Subject") String subject,
                                   @Field("Body") String body);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/email")
    Call<ResponseBody> updateEmail(@Path("messageID") int messageID,
                                   @Field("Sender") String sender,
                                   @Field("Subject") String subject,
                                   @Field("Body") String body);

    @DELETE("/api/message/{messageID}/email")
    Call<ResponseBody> deleteEmailComponent(@Path("messageID") int messageID);


    @GET("/api/message/{messageID}/wav")
    Call<Message> wav(@Path("messageID") int messageID);

    /**
     * Sends the same GET to the same path as wav and decodes into the same Message type, so the
     * two calls are interchangeable.
     */
    @GET("/api/message/{messageID}/wav")
    Call<Message> audioFile(@Path("messageID") int messageID);

    /**
     * The caller builds the part, including its form-data name and media type, and Retrofit sends
     * it unchanged; Call<Void> discards any body, so only the status code shows success.
     */
    @Multipart
    @POST("/api/message/{messageID}/wav")
    Call<Void> uploadRecordedAudioMessage(@Path("messageID") int messageID, @Part MultipartBody.Part wavFile);

    @Multipart
    @PUT("/api/message/{messageID}/wav")
    Call<Void> updateRecordedAudioMessage(@Path("messageID") int messageID, @Part MultipartBody.Part wavFile);

    @DELETE("/api/message/{messageID}/wav")
    Call<ResponseBody> deleteWavComponent(@Path("messageID") int messageID);

    @GET("/api/message/{messageID}/tts")
    Call<Tts> tts(@Path("messageID") int messageID);

    /**
     * PrimaryMessageText, Language and Voice go as form fields; which languages and voices are
     * accepted is decided by the server, not checked here.
     */
    @FormUrlEncoded
    @POST("/api/message/{messageID}/tts")
    Call<ResponseBody> createTts(@Path("messageID") int messageID,
                                 @Field("PrimaryMessageText") String primaryMessageText,
                                 @Field("Language") String language,
                                 @Field("Voice") String voice);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/tts")
    Call<ResponseBody> updateTts(@Path("messageID") int messageID,
                                 @Field("PrimaryMessageText") String primaryMessageText,
                                 @Field("Language") String language,
                                 @Field("Voice") String voice);

    @DELETE("/api/message/{messageID}/tts")
    Call<ResponseBody> deleteTtsComponent(@Path("messageID") int messageID);

    @GET("/api/message/{messageID}/tdd")
    Call<Tdd> tdd(@Path("messageID") int messageID);

    /**
     * The form field name is the lower-case tddtext, sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/api/message/{messageID}/tdd")
    Call<ResponseBody> createTdd(@Path("messageID") int messageID,
                                 @Field("tddtext") String tddText);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/tdd")
    Call<ResponseBody> updateTdd(@Path("messageID") int messageID,
                                 @Field("tddtext") String tddText);

    @DELETE("/api/message/{messageID}/tdd")
    Call<ResponseBody> deleteTddComponent(@Path("messageID") int messageID);

    /**
     * Path text keeps its case, so this GET requests /Twitter while the create, update and delete
     * calls below request /twitter.
     */
    @GET("/api/message/{messageID}/Twitter")
    Call<Twitter> twitter(@Path("messageID") int messageID);

    @FormUrlEncoded
    @POST("/api/message/{messageID}/twitter")
    Call<ResponseBody> createTwitter(@Path("messageID") int messageID, @Field("text") String twitterText);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/twitter")
    Call<ResponseBody> updateTwitter(@Path("messageID") int messageID, @Field("text") String text);

    @DELETE("/api/message/{messageID}/twitter")
    Call<ResponseBody> deleteTwitterComponent(@Path("messageID") int messageID);

    /**
     * All five values go in the URL query, e.g.
     * ?AccessToken=a&FacebookUserID=b&PageID=c&PageName=d&isSelected=true; null strings are left
     * out, while the primitive boolean is always sent.
     */
    @GET("/api/FacebookPageCredentials")
    Call<ArrayList<FacebookPageCredentials>> getFBPage(@Query("AccessToken") String AccessToken, @Query("FacebookUserID") String FacebookUserID, @Query("PageID") String PageID, @Query("PageName") String PageName, @Query("isSelected") boolean isSelected);

    /**
     * Same case rule as twitter: this GET uses /Facebook while the calls below use /facebook.
     */
    @GET("/api/message/{messageID}/Facebook")
    Call<Facebook> facebook(@Path("messageID") int messageID);

    @FormUrlEncoded
    @POST("/api/message/{messageID}/facebook")
    Call<ResponseBody> createFacebook(@Path("messageID") int messageID, @Field("text") String facebookText);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/facebook")
    Call<ResponseBody> updateFacebook(@Path("messageID") int messageID, @Field("text") String text);

    @DELETE("/api/message/{messageID}/facebook")
    Call<ResponseBody> deleteFacebookComponent(@Path("messageID") int messageID);

    @GET("/api/message/{messageID}/mobile")
    Call<MobileApp> mobile(@Path("messageID") int messageID);

    /**
     * ExpiresMinutes is typed as String, so the caller formats the number itself, e.g. passing
     * "30"; the update call below takes the same pair.
     */
    @FormUrlEncoded
    @POST("/api/message/{messageID}/mobile")
    Call<ResponseBody> createMobile(@Path("messageID") int messageID,
                                    @Field("Body") String body,
                                    @Field("ExpiresMinutes") String ExpiresMinutes);

    @FormUrlEncoded
    @PUT("/api/message/{messageID}/mobile")
    Call<ResponseBody> updateMobile(@Path("messageID") int messageID,
                                    @Field("Body") String body,
                                    @Field("ExpiresMinutes") String ExpiresMinutes);

    @DELETE("/api/message/{messageID}/mobile")
    Call<ResponseBody> deleteMobileComponent(@Path("messageID") int messageID);

    @GET("/api/audience")
    Call<ArrayList<Audience>> audience();

    /**
     * Counts are keyed by audience ID; scenarioCounts returns the same AudienceCounts type keyed
     * by a scenario ID instead.
     */
    @GET("/api/audience/{audienceID}/count")
    Call<AudienceCounts> audienceCounts(@Path("audienceID") int audienceID);

    @FormUrlEncoded
    @POST("/api/audience")
    Call<Audience> createAudience(@Field("Name") String name);

    @DELETE("/api/audience/{audienceID}")
    Call<ResponseBody> deleteAudience(@Path("audienceID") int audienceID);

    @GET("/api/audience/{audienceID}/allcall")
    Call<AllCall> allCall(@Path("audienceID") int audienceID);

    /**
     * Each boolean is written as the text true or false in the form body.
     */
    @FormUrlEncoded
    @POST("/api/audience/{audienceID}/allcall")
    Call<AllCall> addAllCall(@Path("audienceID") int audienceID,
                             @Field("PublicData") boolean publicData,
                             @Field("ContactGroups") boolean contactGroups);

    @GET("/api/audience/{audienceID}/circle")
    Call<Circle> circle(@Path("audienceID") int audienceID);

    /**
     * Doubles become text through Double.toString, so 40.5 is sent as 40.5 but a radius of
     * 10000000.0 is sent as 1.0E7.
     */
    @FormUrlEncoded
    @POST("/api/audience/{audienceID}/circle")
    Call<Circle> addCircle(@Path("audienceID") int audienceID,
                           @Field("Latitude") double latitude,
                           @Field("Longitude") double longitude,
                           @Field("Radius") double radius);

    @FormUrlEncoded
    @PUT("/api/audience/{audienceID}/circle")
    Call<Circle> updateCircle(@Path("audienceID") int audienceID,
                              @Field("Latitude") double latitude,
                              @Field("Longitude") double longitude,
                              @Field("Radius") double radius);

    @DELETE("/api/audience/{audienceID}/circle")
    Call<ResponseBody> deleteCircle(@Path("audienceID") int audienceID);

    /**
     * Listing reads /api/scenariofiltered, while creation and updates use /api/scenario.
     */
    @GET("/api/scenariofiltered")
    Call<ArrayList<Scenario>> scenarios();


    /**
     * Links an existing audience and message by their IDs, sent as decimal text, with Emergency as
     * true or false.
     */
    @FormUrlEncoded
    @POST("/api/scenario")
    Call<Scenario> createScenario(@Field("Name") String name,
                                  @Field("AudienceID") int audienceID,
                                  @Field("MessageID") int messageID,
                                  @Field("Emergency") boolean emergency);

    @FormUrlEncoded
    @PUT("/api/scenario/{scenarioID}")
    Call<Scenario> updateScenario(@Path("scenarioID") int scenarioID,
                                  @Field("Name") String name,
                                  @Field("AudienceID") int audienceID,
                                  @Field("MessageID") int messageID,
                                  @Field("Emergency") boolean emergency);

    /**
     * Call<Void> discards any body, so the status code alone carries the answer.
     */
    @FormUrlEncoded
    @POST("/api/scenarioname")
    Call<Void> checkScenarioName(@Field("Name") String name);

    /**
     * The launch code is sent as a form field alongside AutoRecall and ExpirationMinutes; the
     * resulting Launch is decoded from the response.
     */
    @FormUrlEncoded
    @POST("/api/scenario/{scenarioID}/launch")
    Call<Launch> launchScenario(@Path("scenarioID") int scenarioID,
                                @Field("LaunchCode") String launchCode,
                                @Field("AutoRecall") boolean autoRecall,
                                @Field("ExpirationMinutes") int expirationMinutes);

    @GET("/api/scenario/{scenarioID}/count")
    Call<AudienceCounts> scenarioCounts(@Path("scenarioID") int scenarioID);


    /**
     * Unlike the int IDs elsewhere, this path value is a String; Retrofit URL-encodes it, so a
     * slash inside is sent as %2F instead of starting a new segment.
     */
    @GET("/api/launch/{launchID}")
    Call<Launch> filterLaunchID(@Path("launchID") String launchID);

    /**
     * Three methods share GET /api/launch and differ only in their query parameters, e.g.
     * ?skip=20&take=10&filter=x; a null filter or sort is omitted, while skip and take are always
     * sent.
     */
    @GET("/api/launch")
    Call<ArrayList<Launch>> filteredLaunchList(@Query("skip") int skip,
                                               @Query("take") int take,
                                               @Query("filter") String filter);

    @GET("/api/launch")
    Call<ArrayList<Launch>> launchList(@Query("skip") int skip,
                                       @Query("take") int take,
                                       @Query("sort") String sort);

    /**
     * startRange and endRange are passed through as given, so the caller must supply text in
     * whatever form the server parses.
     */
    @GET("/api/launch")
    Call<ArrayList<Launch>> launchListByDate(@Query("skip") int skip,
                                             @Query("take") int take,
                                             @Query("sort") String sort,
                                             @Query("startRange") String startRange,
                                             @Query("endRange") String endRange);

    /**
     * Needs the launch code again, as a form field, alongside the int launch ID in the path.
     */
    @FormUrlEncoded
    @POST("/api/launch/{launchID}/stop")
    Call<ResponseBody> stopLaunch(@Path("launchID") int launchID,
                                  @Field("LaunchCode") String launchCode);

    @GET("/api/launch/{launchID}/stats")
    Call<Statistics> launchStats(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/user")
    Call<UserInfo> launchedBy(@Path("launchID") int launchID);

    /**
     * These mirror the message channel endpoints but are keyed by launch ID; tdd, Twitter and
     * facebook all decode into the shared StatMessage type.
     */
    @GET("/api/launch/{launchID}/message/wav")
    Call<Wav> getWavStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/sms")
    Call<Sms> getSmsStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/email")
    Call<Email> getEmailStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/tdd")
    Call<StatMessage> getTddStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/Twitter")
    Call<StatMessage> getTweetStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/facebook")
    Call<StatMessage> getFacebookStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/mobile")
    Call<MobileApp> getMobileStatMessage(@Path("launchID") int launchID);

    @GET("/api/launch/{launchID}/message/polygon")
    Call<Polygon> launchMap(@Path("launchID") int launchID);

    /**
     * Returns the voice entries of one launch as a list; the paged contact lists follow.
     */
    @GET("/api/launch/{launchID}/voice")
    Call<ArrayList<LaunchVoice>> phoneStats(@Path("launchID") int launchID);

    /**
     * Each contact list has a plain form and a search form that adds filter; calling the search
     * form with a null filter sends the same request as the plain one.
     */
    @GET("/api/launch/{launchID}/contacts/voice")
    Call<ArrayList<StatContact>> phoneStatsContacts(@Path("launchID") int launchID,
                                                    @Query("skip") int skip,
                                                    @Query("take") int take,
                                                    @Query("sort") String sort);

    @GET("/api/launch/{launchID}/contacts/voice")
    Call<ArrayList<StatContact>> phoneSearchStatsContacts(@Path("launchID") int launchID,
                                                    @Query("skip") int skip,
                                                    @Query("take") int take,
                                                    @Query("sort") String sort,
                                                    @Query("filter") String filter);

    @GET("/api/launch/{launchID}/contacts/sms")
    Call<ArrayList<StatContact>> smsStatsContacts(@Path("launchID") int launchID,
                                                  @Query("skip") int skip,
                                                  @Query("take") int take,
                                                  @Query("sort") String sort);

    @GET("/api/launch/{launchID}/contacts/sms")
    Call<ArrayList<StatContact>> smsSearchStatsContacts(@Path("launchID") int launchID,
                                                        @Query("skip") int skip,
                                                        @Query("take") int take,
                                                        @Query("sort") String sort,
                                                        @Query("filter") String filter);


    @GET("/api/launch/{launchID}/contacts/email")
    Call<ArrayList<StatContact>> emailStatsContacts(@Path("launchID") int launchID,
                                                    @Query("skip") int skip,
                                                    @Query("take") int take,
                                                    @Query("sort") String sort);

    @GET("/api/launch/{launchID}/contacts/email")
    Call<ArrayList<StatContact>> emailSearchStatsContacts(@Path("launchID") int launchID,
                                                    @Query("skip") int skip,
                                                    @Query("take") int take,
                                                    @Query("sort") String sort,
                                                    @Query("filter") String filter);

    @GET("/api/audience/{audienceID}/contactgroup")
    Call<ArrayList<ContactGroup>> contactGroupInAudience(@Path("audienceID") int audienceID);

    @GET("/api/contactgroup")
    Call<ArrayList<ContactGroup>> contactGroups();

    /**
     * Not form-encoded: the Object body goes through the converter, which APIClient sets to Gson,
     * so a map or bean becomes a JSON body.
     */
    @POST("/api/audience/{audienceID}/contactgroup/{groupID}")
    Call<ResponseBody> addContactGroupToAudience(@Body Object body, @Path("audienceID") int audienceID, @Path("groupID") int groupID);

    /**
     * Only the audience ID is in the path; no group ID is sent with this delete.
     */
    @DELETE("/api/audience/{audienceID}/contactgroup")
    Call<ResponseBody> deleteContactGroupFromAudience(@Path("audienceID") int audienceID);

    @GET("/api/audience/{audienceID}/polygon")
    Call<Polygon> polygon(@Path("audienceID") int audienceID);

    /**
     * Points is one preformatted String; no coordinate conversion happens here, and the PUT below
     * sends it the same way.
     */
    @FormUrlEncoded
    @POST("/api/audience/{audienceID}/polygon")
    Call<Polygon> addPolygon(@Path("audienceID") int audienceID,
                             @Field("Points") String points);

    @FormUrlEncoded
    @PUT("/api/audience/{audienceID}/polygon")
    Call<Polygon> updatePolygon(@Path("audienceID") int audienceID,
                                @Field("Points") String points);

    @DELETE("/api/audience/{audienceID}/polygon")
    Call<ResponseBody> deletePolygon(@Path("audienceID") int audienceID);

    @HTTP(method = "DELETE", path = "/api/MultipleTwitterCredentials", hasBody = true)
    Call<Void> deleteTwitterAccounts(@Body ArrayList<Integer> twitterCredentialIds);

    /**
     * Form-encoded, so the three values go in the POST body; the PUT below instead sends a JSON
     * array of update requests.
     */
    @FormUrlEncoded
    @POST("/api/MultipleTwitterCredentials")
    Call<Void> postTwitterAccountDetails(@Field("AccessTokenName") String AccessTokenName, @Field("AccessTokenSecret") String AccessTokenSecret, @Field("UserName") String UserName);

    @PUT("/api/MultipleTwitterCredentials")
    Call<Void> updateTwitterAccountDetails(@Body ArrayList<TwitterAccountUpdateRequest> updateRequest);

    @GET("/api/MultipleTwitterCredentials")
    Call<ArrayList<MultipleTwitterCredentials>> getTwitterAccounts();

    /**
     * RequestToken and HTML are sent as form fields; the token for this step comes from
     * getTwitterOAuthToken.
     */
    @FormUrlEncoded
    @POST("/api/TwitterLogin")
    Call<TwitterCredentials> postTwitterOAuth(@Field("RequestToken") String RequestToken, @Field("HTML") String HTML);

    @GET("/api/TwitterLogin")
    Call<TwitterOAuth> getTwitterOAuthToken();

    /**
     * All four values go in the URL query string; null strings are left out.
     */
    @GET("/api/FacebookCredentials")
    Call<FacebookCredentials> getFacebookCredentials(@Query("AccessTokenName") String AccessTokenName, @Query("AccessTokenSecret") String AccessTokenSecret, @Query("FacebookUserID") String FacebookUserID, @Query("UserName") String UserName);

}
