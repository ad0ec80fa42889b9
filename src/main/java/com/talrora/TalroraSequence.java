package com.talrora;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * This class managing the Sequence function of DataStore.
 *  
 */
public class TalroraSequence extends TalroraAuthorityBase {

	/**The Sequence settings information, specified by initialize method.*/
	static private String mSequenceAPIBaseURL = "";

	/**
	 * Initialize settings for sending request with Talrora server. 
	 * 
	 * @param datastoreID  Datastore ID (required). 
	 * @param applicationID  Applicatipn ID (required). 
	 * @param strAppliToken  Application Token, which is a unique private string
	 * similar to password (required). 
	 * @param context The Context object required to use ConnectivityManager.  
	 */
	static public void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
		// The token and context are kept by the shared base class. The base URL stays empty until
		// this runs, so initialize must come before any request.
		TalroraAuthorityBase.initialize(strAppliToken ,context);
		String strBaseUrl = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/seq/";
		mSequenceAPIBaseURL = strBaseUrl + datastoreID + "/" + applicationID;	
	}

	/**
	 * Add sequence value. 
	 * 
	 * @param lvalue Value to add to the sequence.
	 * @param strCollectionId Collection name including sequence function.
	 * @return TalroraEntity object that contains HTTP response code and message of the request. 
	 * @throws IOException
	 *
	 */
	static public TalroraEntity addSequence(Long lvalue, String strCollectionId) throws IOException {
		TalroraEntity res;

		// The URL has the form base/collection/_issue?proc=patch. The body is {"inc": lvalue},
		// carrying the amount to add.
		String strUrl = mSequenceAPIBaseURL + "/" + strCollectionId + "/_issue?proc=patch";
		HttpPost httppost = new HttpPost(strUrl);
		// Set the _token to sending HTTP header.
		addHttpHeaders4TalroraStoreToken(httppost);

		JsonMap jsonMap = new JsonMap();
		jsonMap.put("inc", lvalue);
		String strJson = jsonMap.toJson();

		TalroraUtil.debug(strJson); // LOG

		StringEntity entity = new StringEntity(strJson,"UTF-8");
		httppost.setEntity(entity);

		res = TalroraSequence.executeRequest(httppost);

		TalroraUtil.debug("code:" + res.getResponseCode() + ",res:" + res.getResponseMessage() + ",loc:" + res.getLocation()); // LOG

		return res;
	}

	/**
	 * Get the sequnce value of the collection. 
	 * 
	 * @param strCollectionId Collection name including sequence function.
	 * @return TalroraEntity object that contains HTTP response code and message of the request.  
	 * @throws IOException
	 *
	 */
	static public TalroraEntity getSequenceValue(String strCollectionId) throws IOException {
		TalroraEntity res;

		// This is a read request with no body, only the store token header.
		String strUrl = mSequenceAPIBaseURL + "/" + strCollectionId + "?proc=get";
		HttpGet httpget = new HttpGet(strUrl);
		// Set the _token to sending HTTP header.
		addHttpHeaders4TalroraStoreToken(httpget);

		res = TalroraSequence.executeRequest(httpget);

		TalroraUtil.debug("code:" + res.getResponseCode() + ",res:" + res.getResponseMessage() + ",loc:" + res.getLocation()); // LOG

		return res;
	}
}
