/*
 * Holds the per-user login state that every subclass shares through static fields, and builds
 * request headers from it. initialize(token, context) must run first: it stores the application
 * token, binds the default SharedPreferences once, and, when the stored auto-login flag is true,
 * reloads the user ID and store token that the setters saved. The setters write through to
 * preferences only while auto-login is on.
 */
package com.talrora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.client.methods.HttpUriRequest;

public class TalroraAuthorityBase extends TalroraBase {

	private static String	mUserId = "";
	private static String 	mStoreToken = "";

	private static SharedPreferences mSharedPreferences = null;

	protected static void addHttpHeaders4TalroraStoreToken(HttpUriRequest request) {
		addHttpHeaders4TalroraStoreToken(request, "application/json");
	}

	/**
	 * The user's store token, when non-empty, replaces the application token in X-TALRORA-TOKEN.
	 * An empty mimetype leaves out Content-Type, so a request entity can supply its own.
	 */
	protected static void addHttpHeaders4TalroraStoreToken(HttpUriRequest request, String mimetype){
		if(mStoreToken.length() > 0) {
			// 個人用保存トークン
			request.addHeader("X-TALRORA-TOKEN", mStoreToken);
		} else {
			// アプリケーショントークン
			request.addHeader("X-TALRORA-TOKEN", mToken);
		}
		if(mimetype.length() > 0) {
			request.addHeader("Content-Type", mimetype);
		}
		request.addHeader("User-Agent", USER_AGENT);
	}


	// Android固有の処理
	protected static void initialize(String strAppliToken, Context context){
		initialize(strAppliToken);

		if(mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		// Only fields that are still empty get filled, so values set earlier in this process win
		// over stored ones.
		if(isAutoLogin()) {
			if(mUserId.equals("")){
				mUserId = mSharedPreferences.getString("talrora_user_id", "");
			}
			if(mStoreToken.equals("")) {
				mStoreToken =  mSharedPreferences.getString("talrora_store_token", "");
			}
		}
		return;
	}

	// Android固有の処理
	// トークンをセット
	protected static void setStoreToken(String strStoreToken) {
		mStoreToken = strStoreToken;

		if(isAutoLogin()) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("talrora_store_token", strStoreToken);
			editor.commit();
		}
		return;
	}


	// Android固有の処理
	protected static String getStoreToken(){
		return mStoreToken;
	}

	// Android固有の処理
	// ユーザーIDをセット
	protected static void setUserId(String strUserId) {
		mUserId = strUserId;

		if(isAutoLogin()) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("talrora_user_id", strUserId);
			editor.commit();
		}

		return;
	}

	// Android固有の処理
	protected static String getUserId(){
		return mUserId;
	}


	// Android固有の処理
	// 自動ログイン設定
	protected static void setAutoLogin(boolean bAuto) {
		// Throws NullPointerException if initialize(token, context) has not yet bound the
		// preferences.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("talrora_auto_login", bAuto);
		editor.commit();

		return;
	}

	protected static boolean isAutoLogin() {
		boolean bAutoLogin = false;
		if(mSharedPreferences != null) {
			bAutoLogin = mSharedPreferences.getBoolean("talrora_auto_login", false);
		}

		return bAutoLogin;
	}


	public static boolean isLogined() {
		return !(mUserId.equals("") || mStoreToken.equals(""));
	}

}
