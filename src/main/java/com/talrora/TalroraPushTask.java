/*
 * Runs the push registration calls of TalroraPush off the UI thread through AsyncTask. Each public
 * method records by name which static ...OnDoInBackground method to run, then calls execute;
 * doInBackground invokes it reflectively with the whole argument array, which the static method
 * unpacks before calling TalroraPush. initialize forwards to the static TalroraPush.initialize,
 * whose URLs and preferences are shared by every instance and must be set before any task
 * executes.
 */
package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Push通知機能を提供するクラスです。
 * 本クラスはAsyncTaskで実行されるので、UIスレッドをブロックしません。
 */
public class TalroraPushTask extends AsyncTask<Object, Object, TalroraEntity> {

    private Method mMethodOnDoInBackground;

    /**
     * 認証情報を事前に初期化します。<br>
     * Push APIの利用前に必ず本メソッドを実行する必要があります。
     *
     * @param dataStoreID      Datastore ID
     * @param applicationID    Application ID
     * @param applicationToken Application Token
     * @param context          Context
     * @see TalroraPush#initialize
     */
    public void initialize(String dataStoreID, String applicationID, String applicationToken, Context context) {
        TalroraPush.initialize(dataStoreID, applicationID, applicationToken, context);
    }

    /**
     * RegistrationIDの登録を行います。
     * 保存済みのIDと属性が同じ場合は送信を行わず、レスポンスコード204を返します。
     *
     * @param registrationID Registration ID
     * @param attr           端末の属性
     * @see TalroraPush#sendRegistrationID
     */
    public void sendRegistrationID(String registrationID, Map<String, Object> attr) {
        // The target name differs from this method's own name and must match the static method
        // below exactly.
        setMethodOnDoInBackground("registRegistrationIDOnDoInBackground");
        this.execute(registrationID, attr);
    }

    /**
     * RegistrationIDの登録解除を行います。
     *
     * @see TalroraPush#removeRegistrationID
     */
    public void removeRegistrationID() {
        setMethodOnDoInBackground("removeRegistrationIDOnDoInBackground");
        // No arguments are passed, so params arrives as an empty array, which the target ignores.
        this.execute();
    }

    /**
     * プッシュ通知の開封結果送信します。
     *
     * @param pushID 送信に使用されたプッシュID
     * @see TalroraPush#sendOpened
     */
    public void sendOpened(int pushID) {
        setMethodOnDoInBackground("sendOpenedOnDoInBackground");
        // The int is boxed to Integer here and unboxed again in sendOpenedOnDoInBackground.
        this.execute(pushID);
    }

    /**
     * @param params for PUSH
     * @return Appiariesレスポンスオブジェクト
     */
    @Override
    protected final TalroraEntity doInBackground(Object... params) {
        TalroraEntity ret = new TalroraEntity();

        try {
            // Null receiver for the static target, and the Object cast passes params as one
            // argument. Any failure, including an IOException from TalroraPush, is logged and the
            // empty entity is returned.
            ret = (TalroraEntity) mMethodOnDoInBackground.invoke(null, (Object) params);
        } catch (IllegalAccessException e) {
            TalroraUtil.error(e);
        } catch (InvocationTargetException e) {
            TalroraUtil.error(e);
        }

        return ret;
    }

    /**
     * doInBackgroundで呼び出すメソッドを名前で設定します。
     *
     * @param methodName method name
     */
    void setMethodOnDoInBackground(String methodName) {
        try {
            mMethodOnDoInBackground = TalroraPushTask.class.getDeclaredMethod(methodName, Object[].class);
        } catch (NoSuchMethodException e) {
            TalroraUtil.error(e);
        }
    }

    static TalroraEntity registRegistrationIDOnDoInBackground(Object[] params) throws IOException {
        String registrationID = (String) params[0];
        Map<String, Object> attr = new HashMap<String, Object>();
        // Copies the attributes into a fresh HashMap with String keys before TalroraPush compares
        // them with the saved set.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) params[1]).entrySet()) {
            attr.put((String) e.getKey(), e.getValue());
        }
        return TalroraPush.sendRegistrationID(registrationID, attr);
    }

    static TalroraEntity removeRegistrationIDOnDoInBackground(Object[] params) throws IOException {
        return TalroraPush.removeRegistrationID();
    }

    static TalroraEntity sendOpenedOnDoInBackground(Object[] params) throws IOException {
        int pushID = (Integer) params[0];
        return TalroraPush.sendOpened(pushID);
    }
}
