package com.talrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrora.push.TalroraDialogActivty;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Push通知機能を提供するクラスです。
 */
public class TalroraPush extends TalroraBase {
    //region メンバ変数
    /**
     * GCM DeviceToken送信URL
     */
    private static String mRegistWebURL;

    /**
     * GCM DeviceToken削除URL
     */
    private static String mRemoveWebURL;

    /**
     * プッシュ通知の開封結果送信URL
     */
    private static String mSendOpenedWebURL;

    /**
     * Preference
     */
    private static SharedPreferences mSharedPreferences = null;
    //endregion

    //region 認証情報のセット
    /**
     * 認証情報を事前に初期化します。
     * Push APIの利用前に必ず本メソッドを実行する必要があります。
     *
     * @param dataStoreID      Datastore ID
     * @param applicationID    Application ID
     * @param applicationToken Application Token
     * @param context          Context
     */
    public static void initialize(String dataStoreID, String applicationID, String applicationToken, Context context) {
        TalroraBase.initialize(applicationToken);
        mRegistWebURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/push/gcm/" + dataStoreID + "/" + applicationID + "/_target?proc=put";
        mRemoveWebURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/push/gcm/" + dataStoreID + "/" + applicationID + "/_target?proc=delete";
        mSendOpenedWebURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/push/analytics/" + dataStoreID + "/" + applicationID + "/_open?proc=put";
        // These are the app's default preferences, so other code can share them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    //endregion

    //region Pushメソッド
    /**
     * RegistrationIDの登録を行います。
     * 保存済みのIDと属性が同じ場合は送信を行わず、レスポンスコード204を返します。<br>
     * レスポンスコードが204の場合、IDと属性をPreferenceに保存します。
     *
     * @param registrationID Registration ID
     * @param attr           端末の属性
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity sendRegistrationID(String registrationID, Map<String, Object> attr) throws IOException {
        TalroraEntity entity;
        if (attr == null) attr = Collections.emptyMap(); // saved and compared as no attributes
        // Without contacting the server, a synthetic 204 is returned so that callers treat an
        // unchanged registration like a successful one.
        if (isSameAsSaved(registrationID, attr)) {
            TalroraUtil.debug("skip sendDeviceToken.");
            entity = new TalroraEntity();
            entity.setResponseCode(TalroraEntity.RESPONSE_CODE_SUCCESS_PUSH);
        } else {
            HttpPost request = new HttpPost(mRegistWebURL);
            addHttpHeaders4Talrora(request);
            JsonMap map = new JsonMap();
            map.put("regid", registrationID);
            // attr is left out of the body when it is null or empty.
            if (attr != null && attr.size() > 0) {
                map.put("attr", attr);
            }
            String jsonString = map.toJson();
            TalroraUtil.debug(jsonString);
            request.setEntity(new StringEntity(jsonString, HTTP.UTF_8));
            entity = executeRequest(request);
            // The pair is saved only on 204. Any other result keeps the earlier saved pair, so the
            // next call sends again.
            if (TalroraEntity.RESPONSE_CODE_SUCCESS_PUSH.equals(entity.getResponseCode())) {
                saveRegist(registrationID, attr);
            }
            TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        }
        return entity;
    }

    /**
     * RegistrationIDの登録解除を行います。<br>
     * レスポンスコードが204の場合、Preferenceの登録データを削除します。
     *
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity removeRegistrationID() throws IOException {
        HttpPost request = new HttpPost(mRemoveWebURL);
        addHttpHeaders4Talrora(request);
        JsonMap map = new JsonMap();
        // This sends the ID saved in preferences. If nothing was saved, the value is null.
        map.put("regid", getRegistrationID());
        String jsonString = map.toJson();
        TalroraUtil.debug(jsonString);
        request.setEntity(new StringEntity(jsonString));
        TalroraEntity entity = executeRequest(request);
        if (TalroraEntity.RESPONSE_CODE_SUCCESS_PUSH.equals(entity.getResponseCode())) {
            clearRegist();
        }
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        return entity;
    }

    /**
     * プッシュ通知の開封結果送信します。
     *
     * @param pushID 送信に使用されたプッシュID
     * @return Appiariesレスポンスオブジェクト
     * @throws IOException 通信エラー
     */
    public static TalroraEntity sendOpened(int pushID) throws IOException {
        HttpPost request = new HttpPost(mSendOpenedWebURL);
        addHttpHeaders4Talrora(request);
        JsonMap map = new JsonMap();
        map.put("pushId", pushID);
        // deviceId is the registration ID saved by sendRegistrationID.
        map.put("deviceId", getRegistrationID());
        map.put("deviceType", "gcm");
        String jsonString = map.toJson();
        TalroraUtil.debug(jsonString);
        request.setEntity(new StringEntity(jsonString));
        TalroraEntity entity = executeRequest(request);
        TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage());
        return entity;
    }
    //endregion

    //region プッシュ通知ダイアログ
    /**
     * プッシュ通知ダイアログを表示します。<br>
     * 受け取ったIntentのExtrasをダイアログのActivityに渡して起動します。
     *
     * @param context {@link Context}
     * @param intent  {@link Intent}
     */
    public static void showPushDialog(Context context, Intent intent) {
        Intent dialogIntent = new Intent(context, TalroraDialogActivty.class);
        dialogIntent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK is required because the context may not be an Activity, for example a
        // receiver's context.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All extras of the received intent are copied for the dialog activity.
        dialogIntent.putExtras(intent);
        context.startActivity(dialogIntent);
    }
    //endregion

    //region Preference操作メソッド
    /**
     * Registration IDを返却します。
     *
     * @return Registration ID
     */
    protected static String getRegistrationID() {
        return mSharedPreferences.getString("registrationID", null);
    }

    /**
     * Preference内にRegistrationIDを登録します。
     *
     * @param registrationID Registration ID
     * @param attr           端末の属性
     * @throws IOException JSON変換時のエラー
     */
    protected static void saveRegist(String registrationID, Map<?, ?> attr) throws IOException {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("registrationID", registrationID);
        JsonMap map = new JsonMap(attr);
        String jsonString = map.toJson();
        // attr is stored as JSON text so that isSameAsSaved can rebuild it as a map.
        editor.putString("attr", jsonString);
        editor.commit();
    }

    /**
     * Preferenceの登録データをすべて削除します。
     */
    protected static void clearRegist() {
        // Only registrationID and attr: the default preferences also hold the login and the app's own settings.
        mSharedPreferences.edit().remove("registrationID").remove("attr").commit();
    }

    /**
     * Preference内に登録されたRegistrationIDが指定のセットと同じか比較します。
     *
     * @param registrationID Registration ID
     * @param attrs          端末の属性
     * @return 保存されているものと同じかどうか
     * @throws IOException JSON変換時のエラー
     */
    protected static boolean isSameAsSaved(String registrationID, Map<?, ?> attrs) throws IOException {
        boolean result = false;
        // A different ID, or no saved ID, gives false.
        if (registrationID.equals(getRegistrationID())) {
            // The "{}" default means no attributes have been saved yet.
            String jsonString = mSharedPreferences.getString("attr", "{}");
            Map<?, ?> savedAttrs = new JsonMap(jsonString);
            // The same keys with the same values: saved {"a":1,"b":2} against new {"a":1} differs.
            result = attrs.equals(savedAttrs);
        }
        return result;
    }
    //endregion
}
