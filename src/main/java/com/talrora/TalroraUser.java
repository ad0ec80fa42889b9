package com.talrora;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * This class is used to manage user information on the Talrora DataStore.
 * 
 */
public class TalroraUser extends TalroraAuthorityBase {
	
	/**Users settings, specified by initialize method.*/
	static private String mUserAPIBaseURL = "";
	/**
	 * Login and logout use the tkn path, and the other user requests use the usr path. Both stay
	 * empty until initialize runs.
	 */
	static private String mUserApiLoginBaseURL = "";

	/**
	 * Initialize settings for sending request with Talrora server.
	 * Using the TalroraUser class, the DataStore ID, Application ID, 
	 * Application Token and Context should be set before invoking methods.
	 * 
	 * @param datastoreID  Datastore ID (required).
	 * @param applicationID  Application ID (required).
	 * @param strAppliToken  Application Token, a unique string 
	 * similar to password (required).
	 * @param context The application context (required).
	 * You need to pass ConnectivityManager object (by using this Context). 		 
	 * 	
	 */
	static public void initialize(String datastoreID, String applicationID, 
		String strAppliToken, Context context) 
	{
		TalroraAuthorityBase.initialize(strAppliToken, context);
		String strBaseUrl = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/usr/";
		mUserAPIBaseURL = strBaseUrl + datastoreID + "/" + applicationID;

		String strBaseLoginUrl = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/tkn/";
		mUserApiLoginBaseURL = strBaseLoginUrl + datastoreID + "/" + applicationID;
	}

	/**
	 * Register a new application user. The request is sent without the store token.
	 * On success (201) the stored token and user ID are cleared.
	 * 
	 * @param strLoginId  User ID to log in the system. Not sent if null.
	 * @param strPassword  User's password. Not sent if null.
	 * @param strEmail  User's email address. Not sent if null or empty. (optional)
	 * @param data  User parameters (other than the login_id, password, and
	 * email parameter)(optional).
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 */
	static public TalroraEntity registUser(String strLoginId, String strPassword, 
		String strEmail, Map<String, Object> data) throws IOException 
	{
		TalroraEntity res;

		String strUrl = mUserAPIBaseURL + "?proc=create&get=true";
		HttpPost httppost = new HttpPost(strUrl);
		// Registration sends only the application headers, without the store token.
		addHttpHeaders4Talrora(httppost);

		JsonMap jsonMap = new JsonMap(data);
		if (strLoginId != null) 
			jsonMap.put("login_id", strLoginId);
		if (strPassword != null) 
			jsonMap.put("pw", strPassword);
		if (strEmail != null && strEmail.length() > 0) 
			jsonMap.put("email", strEmail);

		String strJson = jsonMap.toJson();

		TalroraUtil.debug(strJson);

		StringEntity entity = new StringEntity(strJson, "UTF-8");
		httppost.setEntity(entity);

		res = TalroraUser.executeRequest(httppost);

		// Response codes are compared as strings. A successful registration clears any stored
		// token and user ID, so user-scoped calls return 1001 until a login succeeds.
		if (TalroraEntity.RESPONSE_CODE_SUCCESS_REGIST_DATA.equals(res.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}

		TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
			+ res.getResponseMessage() + ",loc:" + res.getLocation());

		return res;
	}

	/**
	 * Modify and update the information of the currently logged in user.
	 * If no user is logged in, response code 1001 is returned without a request.
	 * <br><br>
	 * If you do not want to change the password and email address, set the value to
	 * null.
	 * 
	 * @param strPassword  User's password. Not sent if null or empty. (optional).
	 * @param strEmail  User's email address. Not sent if null or empty. (optional).
	 * @param data  New information parameters (other than the password and email
	 * parameters) (optional).
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 * 
	 */
	static public TalroraEntity updateUser(String strPassword, String strEmail, Map<String, Object> data) throws IOException 
	{
		TalroraEntity res;

		String strUserId = getUserId();
		// An empty stored user ID means no one is logged in. 1001 is a local code, and no request
		// is sent.
		if (strUserId.equals("")) {
			res = new TalroraEntity();
			res.setResponseCode(TalroraEntity.ERROR_NOT_LOGIN);
		}
		else {

			String strUrl = mUserAPIBaseURL + "/" + strUserId + "?proc=patch&get=true";

			HttpPost httppost = new HttpPost(strUrl);
			addHttpHeaders4TalroraStoreToken(httppost);

			JsonMap jsonMap = new JsonMap(data);
			if (strPassword != null && strPassword.length() > 0) 
				jsonMap.put("pw", strPassword);
			if (strEmail != null && strEmail.length() > 0) 
				jsonMap.put("email", strEmail);

			String strJson = jsonMap.toJson();

			TalroraUtil.debug(strJson);

			StringEntity entity = new StringEntity(strJson,"UTF-8"); 
			httppost.setEntity(entity);

			res = TalroraUser.executeRequest(httppost);

			TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
				+ res.getResponseMessage() + ",loc:" + res.getLocation()); 
		}

		return res;
	}

	/**
	 * Delete the given parameters of the currently logged in user.
	 * 
	 * @param aKey  User parameter names, sent as $unset.
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 */
	static public TalroraEntity deleteUserParameter(String[] aKey) throws IOException 
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// The keys go under "$unset" through updateUser, so the same logged-in check and store
		// token apply.
		data.put("$unset", aKey);
		return TalroraUser.updateUser(null, null, data);
	}

	/**
	 * Get all registered fields of the user who is logged in.
	 * 
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 *
	 */
	static public TalroraEntity getOwnInformation() throws IOException {
		// This uses the stored user ID, so with no one logged in it returns 1001 without a
		// request.
		return getUserInformation(getUserId());
	}

	/**
	 * Get the information of the user specified by the user ID. 
	 * If strUserId is null or empty, response code 1001 is returned without a request.
	 *   
	 * @param strUserId User ID. You can't use a login ID here.
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 * 
	 */
	static protected TalroraEntity getUserInformation(String strUserId) throws IOException {
		TalroraEntity res;

		if (strUserId == null || strUserId.equals("")) {
			res = new TalroraEntity();
			res.setResponseCode(TalroraEntity.ERROR_NOT_LOGIN);
		}
		else {

			String strUrl = mUserAPIBaseURL + "/" + strUserId + "?proc=get";
			HttpGet httpget = new HttpGet(strUrl);
			// Set _token to HTTP header.
			addHttpHeaders4TalroraStoreToken(httpget);

			res = TalroraUser.executeRequest(httpget);

			TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
				+ res.getResponseMessage() + ",loc:" + res.getLocation()); 
		}

		return res;
	}

	/**
	 * Delete the currently logged in user. On success (204) the stored token
	 * and user ID are cleared.
	 * 
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 *
	 */
	static public TalroraEntity deleteUser() throws IOException {
		TalroraEntity res;

		String strUserId = getUserId();
		if (strUserId.equals("")) {
			res = new TalroraEntity();
			res.setResponseCode(TalroraEntity.ERROR_NOT_LOGIN);
		}
		else {

			String strUrl = mUserAPIBaseURL + "/" + strUserId + "?proc=delete";

			HttpPost httppost = new HttpPost(strUrl);
			addHttpHeaders4TalroraStoreToken(httppost);

			res = TalroraUser.executeRequest(httppost);

			// The stored token and user ID are cleared only on 204. Any other code leaves the
			// session as it was.
			if (TalroraEntity.RESPONSE_CODE_SUCCESS_DELETE_DATA.equals(res.getResponseCode())) {
				setStoreToken("");
				setUserId("");
			}

			TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
				+ res.getResponseMessage() + ",loc:" + res.getLocation()); 

		}

		return res;
	}

	/**
	 * Log in as an application user. <br><br>
	 * On success (201) the returned _token and user_id are stored;
	 * on 401 they are cleared.
	 * 
	 * @param strLoginId  User ID to log in the system.
	 * @param strPassword  User's password.
	 * @param bAutoLogin  Auto login setting.
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 * 
	 */
	static public TalroraEntity login(String strLoginId, String strPassword, 
		boolean bAutoLogin) throws IOException 
	{
		TalroraEntity res;

		// The auto-login setting is stored before the request, whatever the outcome.
		TalroraUser.setAutoLogin(bAutoLogin);

		String strUrl = mUserApiLoginBaseURL + "?proc=create";
		HttpPost httppost = new HttpPost(strUrl);
		addHttpHeaders4Talrora(httppost);

		JsonMap jsonMap = new JsonMap();
		if (strLoginId != null) {
			jsonMap.put("login_id", strLoginId);
		}
		if (strPassword != null) {
			jsonMap.put("pw", strPassword);
		}
		String strJson = jsonMap.toJson();

		TalroraUtil.debug(strJson); 

		StringEntity entity = new StringEntity(strJson,"UTF-8");
		httppost.setEntity(entity);

		res = TalroraUser.executeRequest(httppost);

		// On 201 the session is taken from the response fields _token and user_id, and on 401 it
		// is cleared. Any other code leaves the stored values unchanged.
		if (TalroraEntity.RESPONSE_CODE_SUCCESS_REGIST_DATA.equals(res.getResponseCode())) {
			setStoreToken((String) res.getResponseData().get("_token"));
			setUserId((String) res.getResponseData().get("user_id"));
		}
		else if (TalroraEntity.RESPONSE_CODE_AUTH_ERROR.equals(res.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}

		TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
			+ res.getResponseMessage() + ",loc:" + res.getLocation()); 

		return res;
	}

	/**
	 * Log out from application. On success (204) the stored token and
	 * user ID are cleared.
	 * 
	 * @return TalroraEntity with the response code and message.
	 * @throws IOException
	 * 
	 */
	static public TalroraEntity logout() throws IOException {
		TalroraEntity res;

		// No user ID goes into the URL. The request relies on the store token header added below.
		String strUrl = mUserApiLoginBaseURL + "/_self?proc=delete";

		HttpPost httppost = new HttpPost(strUrl);
		addHttpHeaders4TalroraStoreToken(httppost);

		res = TalroraUser.executeRequest(httppost);

		if (TalroraEntity.RESPONSE_CODE_SUCCESS_DELETE_DATA.equals(res.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}

		TalroraUtil.debug("code:" + res.getResponseCode() + ",res:"
			+ res.getResponseMessage() + ",loc:" + res.getLocation()); 

		return res;
	}

}
