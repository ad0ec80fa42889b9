/*
 * Runs file operations against one datastore's collections over HTTP: upload as new, replace,
 * patch, delete, read, query, and fetch with a /_bin suffix. initialize must run first, both to
 * set the tokens and preferences and to build the base URL that every call prefixes. Uploads build
 * a multipart form from text fields and the file bytes. Each call runs synchronously through
 * executeRequest, so it blocks its thread until the reply arrives, and TalroraFileDataTask moves
 * it off the UI thread.
 */
package com.talrora;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class TalroraFileData extends TalroraAuthorityBase {
	private static String		mFileAPIBaseURL = "";

	public static void initialize(String datastoreID, String applicationID, String applicationToken, Context context) {
		initialize(applicationToken, context);
		// For datastoreID "ds" and applicationID "app" this gives DATA_SERVER_URL +
		// "/v1/bin/ds/app/". It ends in a slash so that a collection ID can be appended directly.
		mFileAPIBaseURL = DATA_SERVER_URL+"/"+ TALRORA_VERSION +"/bin/"+datastoreID+"/"+applicationID+"/";
	}


	public static TalroraEntity registData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag) throws IOException {
		TalroraEntity response;

		// Empty data sends nothing and returns a blank entity with code "0". Null data throws
		// NullPointerException.
		if( data.length < 1 ){
			response = new TalroraEntity();
		} else {
			HttpPost post = new HttpPost(mFileAPIBaseURL + collectionID);
			// An empty mimetype leaves out the Content-Type header, so HttpClient takes it from
			// the multipart entity, whose value carries the part boundary.
			addHttpHeaders4TalroraStoreToken(post, "");

			ContentType text = ContentType.create("text/plain", Consts.UTF_8);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Consts.UTF_8);
			// Each optional field is sent only when non-null. The object name goes in the _id
			// field because this POST targets the collection itself.
			if(objectName != null){
				builder.addTextBody("_id", objectName, text);
			}
			if(filename != null){
				builder.addTextBody("_filename", filename, text);
			}
			builder.addBinaryBody("_file",data);
			if(strContentType != null){
				builder.addTextBody("_type", strContentType, text);
			}
			if(strTag != null){
				builder.addTextBody("_tags", strTag, text);
			}

			HttpEntity httpEntity = builder.build();
			post.setEntity(httpEntity);

			response = executeRequest(post);

			TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage()+",loc:"+response.getLocation());
		}
		return response;
	}

	public static TalroraEntity putData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag) throws IOException {
		TalroraEntity response;
		if( data.length < 1 ){
			response = new TalroraEntity();
		} else {
			// Unlike registData, the object name goes in the path, escaped by Uri.encode, so "a b"
			// becomes "a%20b". No _id field is sent.
			HttpPut put = new HttpPut(mFileAPIBaseURL + collectionID + "/" + Uri.encode(objectName));
			addHttpHeaders4TalroraStoreToken(put, "");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Consts.UTF_8);

			if(filename != null){
				builder.addTextBody("_filename", filename, text);
			}
			builder.addBinaryBody("_file",data);

			if(strContentType != null){
				builder.addTextBody("_type", strContentType, text);
			}
			if(strTag != null){
				builder.addTextBody("_tags", strTag, text);
			}

			HttpEntity httpEntity = builder.build();
			put.setEntity(httpEntity);

			response = executeRequest(put);

			TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage()+",loc:"+response.getLocation());
		}
		return response;
	}

	public static TalroraEntity updateData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag) throws IOException {
		TalroraEntity response;
		if( data.length < 1 ){
			response = new TalroraEntity();
		} else {
			// Builds the same form as putData, but sends it as a POST with proc=patch in the query
			// string instead of a PUT.
			HttpPost post = new HttpPost(mFileAPIBaseURL + collectionID + "/" + Uri.encode(objectName) + "?proc=patch");
			addHttpHeaders4TalroraStoreToken(post, "");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Consts.UTF_8);

			if(filename != null){
				builder.addTextBody("_filename", filename, text);
			}
			builder.addBinaryBody("_file",data);
			if(strContentType != null){
				builder.addTextBody("_type", strContentType, text);
			}
			if(strTag != null){
				builder.addTextBody("_tags", strTag, text);
			}

			HttpEntity httpEntity = builder.build();
			post.setEntity(httpEntity);

			response = executeRequest(post);

			TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage()+",loc:"+response.getLocation());
		}
		return response;
	}

	public static TalroraEntity deleteData(String collectionID, String objectName) throws IOException {
		HttpDelete delete = new HttpDelete(mFileAPIBaseURL + collectionID + "/" + Uri.encode(objectName));
		// Without a mimetype argument, the Content-Type header defaults to application/json.
		addHttpHeaders4TalroraStoreToken(delete);

		TalroraUtil.debug(delete.getURI().toString());
		TalroraEntity response = executeRequest(delete);
		TalroraUtil.debug("code:"+response.getResponseCode());

		return response;
	}

	public static TalroraEntity getData(String collectionID, String objectName) throws IOException {
		HttpGet get = new HttpGet(mFileAPIBaseURL + collectionID + "/" + Uri.encode(objectName));
		addHttpHeaders4TalroraStoreToken(get);

		TalroraUtil.debug(get.getURI().toString());
		TalroraEntity response = executeRequest(get);
		TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage());

		return response;
	}

	public static TalroraEntity selectData(String collectionID, TalroraQueryCondition queryCondition) throws IOException {
		// The condition's toString() is appended after the collection as it is, with no encoding,
		// so it must already form a valid path and query.
		HttpGet get = new HttpGet(mFileAPIBaseURL + collectionID + "/" + queryCondition.toString());
		addHttpHeaders4TalroraStoreToken(get);

		TalroraUtil.debug(get.getURI().toString());
		TalroraEntity response = executeRequest(get);
		TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage());

		return response;
	}

	public static TalroraEntity fetchData(String collectionID, String objectName) throws IOException{
		TalroraEntity response;
		// Differs from getData only by the /_bin suffix. A reply not typed exactly
		// application/json comes back through getResponseContent().
		HttpGet get = new HttpGet(mFileAPIBaseURL + collectionID + "/" + Uri.encode(objectName) + "/_bin");
		addHttpHeaders4TalroraStoreToken(get);

		TalroraUtil.debug(get.getURI().toString());
		response = executeRequest(get);
		TalroraUtil.debug("code:"+response.getResponseCode()+",res:"+response.getResponseMessage());

		return response;
	}

}
