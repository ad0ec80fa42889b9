package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that uses the TalroraUser class in non-UI threads.
 * This class enables the TalroraUser's method to run in
 * the background thread independently of the UI thread.
 */ 

public class TalroraUserTask extends AsyncTask<Object, Object, TalroraEntity>{
	/**
	 * This is set by each public method just before execute. doInBackground invokes it with the
	 * execute arguments.
	 */
	private Method mMethodOnDoInBackground;

	/**
	 * Initialize settings for sending request with Talrora server. 
	 * 
	 * @param datastoreID  Datastore ID (required). 
	 * @param applicationID  Applicatipn ID (required).  
	 * @param strAppliToken  Application Token, which is a unique 
	 * private string (similar to a password) (required). 
	 * @param context The Context object required to use ConnectivityManager.  
	 */
	public void initialize(String datastoreID, String applicationID, String strAppliToken, Context context){
		TalroraUser.initialize(datastoreID, applicationID, strAppliToken, context);
	}

	/**
	 * Register a new application user in the background.
	 * 
	 * @param strLoginId  User ID to log in the system.
	 * @param strPassword  User's password.
	 * @param strEmail  User's email address (optional).
	 * @param data  User parameters (other than the login_id, password, and
	 * email parameter)(optional).
	 */
	public void registUser(String strLoginId, String strPassword, String strEmail, Map<String, Object> data){
		setMethodOnDoInBackground("registUserOnDoInBackground");
		// The argument order must match the indexes read in registUserOnDoInBackground: login ID,
		// password, email, data.
		this.execute(strLoginId,strPassword,strEmail,data);
	}
	/**
	 * Modify and update the information of the currently logged in user in the background.
	 * <br>
	 * If you do not want to change the password and email address, set the value to null.
	 * 
	 * @param strPassword  User's password (optional).
	 * @param strEmail  User's email address (optional).
	 * @param data  New information parameters (other than the password and email
	 * parameters) (optional).
	 * 
	 */
	public void updateUser(String strPassword, String strEmail, Map<String, Object> data){
		setMethodOnDoInBackground("updateUserOnDoInBackground");
		this.execute(strPassword,strEmail,data);
	}
	/**
	 * Delete the given parameters of the currently logged in user in the background.
	 * 
	 * @param aKey  User parameter names, sent as $unset.
	 */
	public void deleteUserParameter(String[] aKey){
		// This reuses the update path with null password and email, which updateUser leaves out of
		// the request body.
		setMethodOnDoInBackground("updateUserOnDoInBackground");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("$unset", aKey);
		this.execute(null,null,data);
	}
	/**
	 * Get all the registered information of the user who is logged in, in the background.
	 *
	 */
	public void getOwnInformation(){
		setMethodOnDoInBackground("getOwnInformationOnDoInBackground");
		// No arguments are passed. The static target ignores params and uses the stored user ID.
		this.execute();
	}
	/**
	 * Get the information of the user specified by the user id, in the background.
	 * 
	 * @param strUserId User ID. You can't use a login ID here.
	 * 
	 */
	protected void getUserInformation(String strUserId){
		setMethodOnDoInBackground("getUserInformationOnDoInBackground");
		this.execute(strUserId);
	}
	/**
	 * Delete the currently logged in user in the background.
	 *
	 */
	public void deleteUser(){
		setMethodOnDoInBackground("deleteUserOnDoInBackground");
		this.execute();
	}
	/**
	 * Log in as an application user in the background.
	 * 
	 * @param strLoginId  User ID to log in the system.
	 * @param strPassword  User's password.
	 * @param bAutoLogin  Auto login setting.
	 * 
	 */
	public void login(String strLoginId, String strPassword, boolean bAutoLogin){
		setMethodOnDoInBackground("loginOnDoInBackground");
		// bAutoLogin is boxed to Boolean here and unboxed again in loginOnDoInBackground.
		this.execute(strLoginId,strPassword,bAutoLogin);
	}
	/**
	 * Log out from application in the background.
	 * 
	 */
	public void logout(){
		setMethodOnDoInBackground("logoutOnDoInBackground");
		this.execute();
	}

	@Override
	protected TalroraEntity doInBackground(Object... params) {
		TalroraEntity ret = new TalroraEntity();
		try {
			// Any failure, including an IOException wrapped in InvocationTargetException, yields
			// an empty TalroraEntity rather than an exception.
			ret = (TalroraEntity) mMethodOnDoInBackground.invoke(null,new Object[]{params});
		} catch (IllegalAccessException e) {
			TalroraUtil.error(e); 
		} catch (InvocationTargetException e) {
			TalroraUtil.error(e); 
		}

		return ret;
	}
	void setMethodOnDoInBackground(String methodName){
		try {
			// Targets must be declared in this class with a single Object[] parameter.
			mMethodOnDoInBackground = TalroraUserTask.class.getDeclaredMethod(methodName,Object[].class);
		} catch (NoSuchMethodException e) {
			TalroraUtil.error(e); 
		}
	}

	static TalroraEntity registUserOnDoInBackground(Object[] params) throws IOException {
		//set parameters
		String strLoginId = (String) params[0];
		String strPassword = (String) params[1];
		String strEmail = (String) params[2];
		// The caller's map is copied into a new HashMap, and null data gives an empty map. Keys
		// must be Strings, or the cast fails inside the invoked method.
		Map<String, Object> data = new HashMap<String, Object>();
		if (params[3] != null) {
			for (Map.Entry<?,?> e : ((Map<?,?>) params[3]).entrySet()) {
				data.put((String) e.getKey(),e.getValue());
			}
		}
		return TalroraUser.registUser(strLoginId, strPassword, strEmail, data);
	}

	static TalroraEntity updateUserOnDoInBackground(Object[] params) throws IOException {
		//set parameters
		String strPassword = (String) params[0];
		String strEmail = (String) params[1];
		Map<String, Object> data = new HashMap<String, Object>();
		if (params[2] != null) {
			for (Map.Entry<?,?> e : ((Map<?,?>) params[2]).entrySet()) {
				data.put((String) e.getKey(),e.getValue());
			}
		}
		return TalroraUser.updateUser(strPassword, strEmail, data);
	}

	static TalroraEntity getUserInformationOnDoInBackground(Object[] params) throws IOException {
		//set parameter(s)
		String strUserId = (String) params[0];
        return TalroraUser.getUserInformation(strUserId);		
	}

	static TalroraEntity getOwnInformationOnDoInBackground(Object[] params) throws IOException {
		return TalroraUser.getOwnInformation();
	}

	static TalroraEntity deleteUserOnDoInBackground(Object[] params) throws IOException {
		return TalroraUser.deleteUser();		
	}

	static TalroraEntity loginOnDoInBackground(Object[] params) throws IOException {
		//set parameters
		String strLoginId = (String) params[0];
		String strPassword = (String) params[1];
		Boolean bAutoLogin = (Boolean) params[2];
		return TalroraUser.login(strLoginId, strPassword, bAutoLogin);
	}

	static TalroraEntity logoutOnDoInBackground(Object[] params) throws IOException {
		return TalroraUser.logout();
	}

}
