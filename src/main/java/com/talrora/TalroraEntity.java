/*
 * Carries the result of one request: the status code as a string, the Location header, and either
 * the parsed JSON map with its raw text or an unread body stream. The setters are package-private,
 * so only com.talrora code fills it in, and the public constants give the codes to compare with
 * getResponseCode().
 */
package com.talrora;

import java.io.InputStream;
import java.util.Map;

public final class TalroraEntity {
	/**
	 * Several constants share a value, such as 201 for both regist and put, so a code alone does
	 * not tell which call produced it.
	 */
	public static final String RESPONSE_CODE_SUCCESS_REGIST_DATA = "201";
	public static final String RESPONSE_CODE_SUCCESS_PUT_DATA = "201";
	public static final String RESPONSE_CODE_SUCCESS_UPDATE_DATA = "204";
	public static final String RESPONSE_CODE_SUCCESS_DELETE_DATA = "204";
	public static final String RESPONSE_CODE_SUCCESS_SELECT_DATA = "200";
	public static final String RESPONSE_CODE_SUCCESS_DELETE_BATCH_DATA = "200";
	public static final String RESPONSE_CODE_SUCCESS_PUSH = "204";

	public static final String RESPONSE_CODE_INVALID_FORMAT = "400";					// フォーマットが正しくないエラー
	public static final String RESPONSE_CODE_AUTH_ERROR = "401";						// 認証エラー
	public static final String RESPONSE_CODE_PERMISSION_ERROR = "403";					// アクセス権がないエラー
	public static final String RESPONSE_CODE_NO_OBJECT = "404";							// 存在しないエラー
	public static final String RESPONSE_CODE_DUPLICATE_OBJECT = "409";					// 存在するエラー
	public static final String RESPONSE_CODE_INVALID_VALUE = "422";						// 値が正しくないエラー
	public static final String RESPONSE_CODE_UNEXPECTED_ERROR = "500";					// サーバ内部でのエラー
	public static final String RESPONSE_CODE_OVERSIZE_OBJECT = "413";					// ファイルサイズ・データサイズ超過
	public static final String RESPONSE_CODE_STORAGE_OVER = "507";
	public static final String ERROR_NOT_LOGIN = "1001";								// ログイン済みではない。

	public static final String PUSH_URL = "PUSH_URL";

	private String mResponseMessage = "";
	/**
	 * Stays "0" when no request was sent or the call failed before a status was stored, as with
	 * empty upload data or an exception in the background task.
	 */
	private String mResponseCode = "0";
	private String mLocation = "";
	/**
	 * Null unless a JSON body was parsed. For any other body mResponseContent is set instead, and
	 * both stay null when there is no body.
	 */
	private Map<?, ?> mResponseData = null;
	private InputStream mResponseContent = null;

	public String getResponseMessage() {
		return mResponseMessage;
	}
	void setResponseMessage(String responseMessage) {
		mResponseMessage = responseMessage;
	}
	public String getResponseCode() {
		return mResponseCode;
	}
	void setResponseCode(String responseCode) {
		mResponseCode = responseCode;
	}

	public String getLocation() {
		return mLocation;
	}
	void setLocation(String location) {
		mLocation = location;
	}
	public Map<?, ?> getResponseData() {
		return mResponseData;
	}
	void setResponseData(Map<?, ?> responseData) {
		this.mResponseData = responseData;
	}
	public InputStream getResponseContent() {
		return mResponseContent;
	}
	void setResponseContent(InputStream responseContent) {
		this.mResponseContent = responseContent;
	}
}
