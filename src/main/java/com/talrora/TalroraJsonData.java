package com.talrora;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * DataStoreのレコード操作機能を提供するクラスです。
 *
 */
public class TalroraJsonData extends TalroraAuthorityBase {
    //region メンバ変数
    /**
     * JSON API BaseURL
     */
    private static String mJsonAPIBaseURL = "";
    //endregion

    //region 認証情報のセット
    /**
     * 認証情報を事前に初期化します。<br>
     * データストアAPIの利用前に必ず本メソッドを実行する必要があります。
     *
     * @param dataStoreID データストアID
     * @param applicationID APPLICATION ID
     * @param applicationToken APPLICATION TOKEN
     * @param context Context
     */
    public static void initialize(String dataStoreID, String applicationID, String applicationToken, Context context) {
        // The token and context go to the shared base class first, so the store-token headers that
        // each operation adds have their data before any request is built.
        TalroraAuthorityBase.initialize(applicationToken, context);
        // Every operation concatenates onto this base, which is why it ends with a slash. For
        // example, collection "items" and object "a1" give base + "items/a1".
        mJsonAPIBaseURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/dat/" + dataStoreID + "/" + applicationID + "/";
    }
    //endregion

    //region JSONデータ操作メソッド
    /**
     * JSONデータの新規登録を行います。<br>
     * オブジェクト名が指定された場合は、その値を "_id" として登録します。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @param data 登録するJSONデータ
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity registJsonData(String collectionName, String objectName, Map<String, Object> data) throws IOException {
        HttpPost request = new HttpPost(mJsonAPIBaseURL + collectionName);
        addHttpHeaders4TalroraStoreToken(request);
        JsonMap map = new JsonMap(data);
        // "_id" is set only when objectName is non-null. Map.put then replaces any "_id" already
        // in data. When objectName is null, data is sent as given.
        if (objectName != null) {
            map.put("_id", objectName);
        }
        String jsonString = map.toJson();
        TalroraUtil.debug(jsonString);
        // The charset is given explicitly so that non-ASCII values are encoded as UTF-8 and not in
        // StringEntity's default charset.
        request.setEntity(new StringEntity(jsonString, HTTP.UTF_8));
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage() + ",loc:" + entity.getLocation());
        return entity;
    }

    /**
     * 指定したオブジェクト名でJSONデータをPUTで登録します。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @param data 登録するJSONデータ
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity putJsonData(String collectionName, String objectName, Map<String, Object> data) throws IOException {
        // PUT puts the object name in the URL path. registJsonData instead sends it as "_id" in
        // the body.
        HttpPut request = new HttpPut(mJsonAPIBaseURL + collectionName + "/" + objectName);
        addHttpHeaders4TalroraStoreToken(request);
        JsonMap map = new JsonMap(data);
        String jsonString = map.toJson();
        TalroraUtil.debug(jsonString);
        request.setEntity(new StringEntity(jsonString, HTTP.UTF_8));
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage() + ",loc:" + entity.getLocation());
        return entity;
    }

    /**
     * JSONデータの更新を行います。<br>
     * proc=patch を指定して送信します。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @param data 更新するJSONデータ
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity updateJsonData(String collectionName, String objectName, Map<String, Object> data) throws IOException {
        // This is a POST with proc=patch in the query, so the same URL as putJsonData carries a
        // different operation. Only the keys in data go into the body.
        HttpPost request = new HttpPost(mJsonAPIBaseURL + collectionName + "/" + objectName + "?proc=patch");
        addHttpHeaders4TalroraStoreToken(request);
        JsonMap map = new JsonMap(data);
        String jsonString = map.toJson();
        TalroraUtil.debug(jsonString);
        request.setEntity(new StringEntity(jsonString, HTTP.UTF_8));
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage() + ",loc:" + entity.getLocation());
        return entity;
    }

    /**
     * JSONデータの削除を行います。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity deleteJsonData(String collectionName, String objectName) throws IOException {
        // Names are joined without URL encoding, so each must already be a valid path segment. A
        // "/" inside a name adds another segment.
        HttpDelete request = new HttpDelete(mJsonAPIBaseURL + collectionName  + "/" + objectName);
        addHttpHeaders4TalroraStoreToken(request);
        TalroraUtil.debug(request.getURI().toString());
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode());
        return entity;
    }

    /**
     * JSONデータの部分削除（指定された属性値を削除）を行います。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @param fieldName 対象キー
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity deleteJsonData(String collectionName, String objectName, String fieldName) throws IOException {
        // This is the whole-object path plus one more segment. For example, collection "users",
        // object "u1" and field "age" give base + "users/u1/age".
        HttpDelete request = new HttpDelete(mJsonAPIBaseURL + collectionName  + "/" + objectName + "/" + fieldName);
        addHttpHeaders4TalroraStoreToken(request);
        TalroraUtil.debug(request.getURI().toString());
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode());
        return entity;
    }

    /**
     * 条件に一致するJSONデータの削除を行います。<br>
     * 条件を指定しますので、複数のドキュメントがマッチする場合があります。
     *
     * @param collectionName コレクション名
     * @param condition 削除条件
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity deleteJsonData(String collectionName, TalroraQueryCondition condition) throws IOException {
        // The path segment comes from the condition's toString, and one call may delete several
        // documents.
        HttpDelete request = new HttpDelete(mJsonAPIBaseURL + collectionName + "/" + condition.toString());
        addHttpHeaders4TalroraStoreToken(request);
        TalroraUtil.debug(request.getURI().toString());
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        return entity;
    }

    /**
     * 指定したコレクションに格納された、指定したオブジェクトを取得します。
     *
     * @param collectionName コレクション名
     * @param objectName オブジェクト名
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity getJsonData(String collectionName, String objectName) throws IOException {
        HttpGet request = new HttpGet(mJsonAPIBaseURL + collectionName + "/" + objectName);
        addHttpHeaders4TalroraStoreToken(request);
        TalroraUtil.debug(request.getURI().toString());
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        return entity;
    }

    /**
     * 指定したコレクションから、条件に合致したレコードを取得します。
     *
     * @param collectionName コレクション名
     * @param condition 取得条件
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity selectJsonData(String collectionName, TalroraQueryCondition condition) throws IOException {
        // The condition's toString forms the path segment after the collection name, just as in
        // the condition delete.
        HttpGet request = new HttpGet(mJsonAPIBaseURL + collectionName + "/" + condition.toString());
        addHttpHeaders4TalroraStoreToken(request);
        TalroraUtil.debug(request.getURI().toString());
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        return entity;
    }
    //endregion
}
