/*
 * Runs the record operations of TalroraJsonData off the UI thread through AsyncTask. Each public
 * operation first stores, by name, which static ...OnDoInBackground method to run, then calls
 * execute with its arguments. doInBackground invokes that method reflectively with the whole
 * argument array, and the static method casts the array back into typed arguments and calls the
 * matching TalroraJsonData method. initialize only forwards to the static
 * TalroraJsonData.initialize, so its settings are shared by every task instance and must be in
 * place before any operation executes.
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
 * DataStoreのレコード操作機能を提供するクラスです。
 * 本クラスはAsyncTaskで実行されるので、UIスレッドをブロックしません。
 *
 */
public class TalroraJsonDataTask extends AsyncTask<Object, Object, TalroraEntity> {

    /**
     * Static target chosen just before execute; since an AsyncTask instance can be executed only
     * once, each instance carries out a single operation.
     */
    private Method mMethodOnDoInBackground;

    /**
     * 認証情報を事前に初期化します。
     * データストアAPIの利用前に必ず本メソッドを実行する必要があります。
     *
     * @param dataStoreID      Datastore ID
     * @param applicationID    Application ID
     * @param applicationToken Application Token
     * @param context          Context
     * @see TalroraJsonData#initialize
     */
    public void initialize(String dataStoreID, String applicationID, String applicationToken, Context context) {
        TalroraJsonData.initialize(dataStoreID, applicationID, applicationToken, context);
    }

    /**
     * JSONデータの新規登録を行います。
     * オブジェクトIDが指定された場合は、その値を "_id" として登録します。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @param data         登録するJSONデータ
     * @see TalroraJsonData#registJsonData
     */
    public void registJsonData(String collectionID, String objectID, Map<String, Object> data) {
        // The name must match a static method of this class taking one Object[], and the arguments
        // go in the order that method reads them: collection, object, data.
        setMethodOnDoInBackground("registJsonDataOnDoInBackground");
        this.execute(collectionID, objectID, data);
    }

    /**
     * 指定したオブジェクトIDでJSONデータをPUTで登録します。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @param data         登録するJSONデータ
     * @see TalroraJsonData#putJsonData
     */
    public void putJsonData(String collectionID, String objectID, Map<String, Object> data) {
        setMethodOnDoInBackground("putJsonDataOnDoInBackground");
        this.execute(collectionID, objectID, data);
    }

    /**
     * JSONデータの更新を行います。
     * proc=patch を指定して送信します。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @param data         更新するJSONデータ
     * @see TalroraJsonData#updateJsonData
     */
    public void updateJsonData(String collectionID, String objectID, Map<String, Object> data) {
        setMethodOnDoInBackground("updateJsonDataOnDoInBackground");
        this.execute(collectionID, objectID, data);
    }

    /**
     * JSONデータの削除を行います。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @see TalroraJsonData#deleteJsonData
     */
    public void deleteJsonData(String collectionID, String objectID) {
        // Two arguments with a String at index 1 make deleteJsonDataOnDoInBackground take its
        // plain object-delete branch.
        setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
        this.execute(collectionID, objectID);
    }

    /**
     * JSONデータの部分削除（指定された属性値を削除）を行います。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @param propertyName プロパティ名
     * @see TalroraJsonData#deleteJsonData
     */
    public void deleteJsonData(String collectionID, String objectID, String propertyName) {
        setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
        // A third argument selects the property-delete branch, which is checked before the others.
        this.execute(collectionID, objectID, propertyName);
    }

    /**
     * 条件に一致するJSONデータの削除を行います。
     * 条件を指定しますので、複数のドキュメントがマッチする場合があります。
     *
     * @param collectionID コレクションID
     * @param condition    削除する際の検索条件
     * @see TalroraJsonData#deleteJsonData
     */
    public void deleteJsonData(String collectionID, TalroraQueryCondition condition) {
        setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
        // The condition sits at index 1, where deleteJsonDataOnDoInBackground tells it from an
        // object ID by its runtime type.
        this.execute(collectionID, condition);
    }

    /**
     * 指定したコレクションに格納された、指定したオブジェクトを取得します。
     *
     * @param collectionID コレクションID
     * @param objectID     オブジェクトID
     * @see TalroraJsonData#getJsonData
     */
    public void getJsonData(String collectionID, String objectID) {
        setMethodOnDoInBackground("getJsonDataOnDoInBackground");
        this.execute(collectionID, objectID);
    }

    /**
     * 指定したコレクションから、条件に合致したレコードを取得します。
     *
     * @param collectionID コレクションID
     * @param condition    取得する際の検索条件
     * @see TalroraJsonData#selectJsonData
     */
    public void selectJsonData(String collectionID, TalroraQueryCondition condition) {
        setMethodOnDoInBackground("selectJsonDataOnDoInBackground");
        this.execute(collectionID, condition);
    }

    /**
     * @param params Collection ID, Object ID, JSON Data
     * @return Appiariesレスポンスオブジェクト
     */
    @Override
    protected final TalroraEntity doInBackground(Object... params) {
        // Returned unchanged when the reflective call fails, so the caller receives an empty
        // entity instead of an exception.
        TalroraEntity ret = new TalroraEntity();

        try {
            // The target is static, so the receiver is null; casting params to Object passes the
            // array as the single Object[] argument instead of spreading it over invoke's varargs.
            // An IOException or cast error thrown by the target arrives here wrapped in
            // InvocationTargetException.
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
            // Finds only methods declared in this class with exactly one Object[] parameter, so
            // renaming a target means changing the string its public caller passes.
            mMethodOnDoInBackground = TalroraJsonDataTask.class.getDeclaredMethod(methodName, Object[].class);
        } catch (NoSuchMethodException e) {
            TalroraUtil.error(e);
        }
    }

    static TalroraEntity registJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        String objectID = (String) params[1];
        Map<String, Object> data = new HashMap<String, Object>();
        // Copies the map into a new HashMap with String keys; a non-String key throws
        // ClassCastException, which reaches doInBackground wrapped and yields the empty entity.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) params[2]).entrySet()) {
            data.put((String) e.getKey(), e.getValue());
        }
        return TalroraJsonData.registJsonData(collectionID, objectID, data);
    }

    static TalroraEntity putJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        String objectID = (String) params[1];
        Map<String, Object> data = new HashMap<String, Object>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) params[2]).entrySet()) {
            data.put((String) e.getKey(), e.getValue());
        }
        return TalroraJsonData.putJsonData(collectionID, objectID, data);
    }

    static TalroraEntity updateJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        String objectID = (String) params[1];
        Map<String, Object> data = new HashMap<String, Object>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) params[2]).entrySet()) {
            data.put((String) e.getKey(), e.getValue());
        }
        return TalroraJsonData.updateJsonData(collectionID, objectID, data);
    }

    /**
     * Serves all three delete overloads by the shape of params: ("users","u1","age") has a third
     * element and deletes field age of u1, ("users", condition) deletes every match of the
     * condition, and ("users","u1") deletes the object itself.
     */
    static TalroraEntity deleteJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        // At most one of objectID and queryCondition is non-null, decided by the runtime type of
        // params[1].
        String objectID = (params[1] instanceof String) ? (String) params[1] : null;
        TalroraQueryCondition queryCondition = (params[1] instanceof TalroraQueryCondition) ? (TalroraQueryCondition) params[1] : null;
        String propertyName = params.length > 2 ? (String) params[2] : null;
        if (propertyName != null) {
            return TalroraJsonData.deleteJsonData(collectionID, objectID, propertyName);
        } else if (queryCondition != null) {
            return TalroraJsonData.deleteJsonData(collectionID, queryCondition);
        } else {
            return TalroraJsonData.deleteJsonData(collectionID, objectID);
        }
    }

    static TalroraEntity getJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        String objectID = (String) params[1];
        return TalroraJsonData.getJsonData(collectionID, objectID);
    }

    static TalroraEntity selectJsonDataOnDoInBackground(Object[] params) throws IOException {
        String collectionID = (String) params[0];
        TalroraQueryCondition condition = (TalroraQueryCondition) params[1];
        return TalroraJsonData.selectJsonData(collectionID, condition);
    }
}
