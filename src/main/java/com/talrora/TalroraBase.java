/*
 * Keeps the application token and server constants, adds the standard headers to a request, and
 * runs it with a fresh DefaultHttpClient, turning the reply into a TalroraEntity. Subclasses call
 * initialize first so that mToken is set before any header is added.
 */
package com.talrora;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class TalroraBase {
	// 基底クラス
	final static String USER_AGENT = "talrora SDK 1.0";
	protected final static String TALRORA_VERSION = "v1";
	protected final static String SERVER_URL = "https://api-datastore.talrora.com";
	protected final static String DATA_SERVER_URL = SERVER_URL;

	// アプリケーショントークン
	protected static String mToken;
	final static boolean DEBUG = false;

	protected static void initialize(String token) {
		mToken = token;
	}

	protected static void addHttpHeaders4Talrora(HttpUriRequest request) {
		addHttpHeaders4Talrora(request, "application/json");
	}

	protected static void addHttpHeaders4Talrora(HttpUriRequest request, String mimetype){
		// Unlike the store-token variant, this always sends the application token, and it adds
		// Content-Type even when mimetype is empty.
		request.addHeader("X-TALRORA-TOKEN", mToken);
		request.addHeader("Content-Type", mimetype);
		request.addHeader("User-Agent", USER_AGENT);
	}


	/**
	 * The status code is stored as a string so callers can compare it with the TalroraEntity
	 * constants.
	 */
	protected static TalroraEntity executeRequest(HttpUriRequest req) throws ParseException, IOException {
		HttpResponse response = new DefaultHttpClient().execute(req);
		TalroraEntity res = new TalroraEntity();
		// For example, a 201 reply stores "201", which matches RESPONSE_CODE_SUCCESS_REGIST_DATA.
		res.setResponseCode(String.valueOf(response.getStatusLine().getStatusCode()));
		Header location = response.getFirstHeader("Location");
		if(location != null){
			res.setLocation(location.getValue());
		}
		if (response.getEntity() != null) {
			HttpEntity entity = response.getEntity();

			// Only an exact "application/json" value is parsed. "application/json; charset=UTF-8",
			// or a body without Content-Type, is handed back as a raw stream.
			Header type = response.getFirstHeader("Content-Type");
			String contentType = type == null ? null : type.getValue();
			if("application/json".equals(contentType)){
				String responseMessage = EntityUtils.toString(response.getEntity(), "UTF-8");
				Map<?,?> dataResponse = new JsonMap(responseMessage);
				res.setResponseMessage(responseMessage);
				res.setResponseData(dataResponse);
			} else {
				// The stream is left open and unread, so reading and closing it falls to whoever
				// takes it from the entity. Response data and response content are never both set.
				res.setResponseContent(entity.getContent());
			}
		}

		return res;
	}
}
