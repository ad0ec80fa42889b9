/*
 * Runs one TalroraFileData operation off the UI thread as an AsyncTask. Each public call picks a
 * static handler by name through reflection and then calls execute with its arguments.
 * doInBackground invokes that handler, which unpacks the array by position and calls the matching
 * TalroraFileData method, and the returned entity is what AsyncTask hands to onPostExecute.
 * Because AsyncTask allows execute only once, each instance serves a single operation.
 */
package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TalroraFileDataTask extends AsyncTask<Object, Object, TalroraEntity>{
	/**
	 * Null until a public operation method runs; doInBackground reads whichever handler that call
	 * set.
	 */
	private Method mMethodOnDoInBackground;

	public void initialize(String datastoreID, String applicationID, String applicationToken, Context context){
		TalroraFileData.initialize(datastoreID, applicationID, applicationToken, context);
	}

	public void registData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag){
		setMethodOnDoInBackground("registDataOnDoInBackground");
		// The argument order must match the indexes the handler reads: collection, object name,
		// filename, data, content type, tag.
		this.execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	public void putData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag){
		setMethodOnDoInBackground("putDataOnDoInBackground");
		this.execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	public void updateData(String collectionID, String objectName, String filename, byte[] data, String strContentType, String strTag){
		setMethodOnDoInBackground("updateDataOnDoInBackground");
		this.execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	public void deleteData(String collectionID, String objectName){
		setMethodOnDoInBackground("deleteDataOnDoInBackground");
		this.execute(collectionID, objectName);
	}

	public void getData(String collectionID, String objectName){
		setMethodOnDoInBackground("getDataOnDoInBackground");
		this.execute(collectionID, objectName);
	}

	public void selectData(String collectionID, TalroraQueryCondition queryCondition){
		setMethodOnDoInBackground("selectDataOnDoInBackground");
		this.execute(collectionID, queryCondition);
	}

	public void fetchData(String collectionID, String objectName){
		setMethodOnDoInBackground("fetchDataOnDoInBackground");
		this.execute(collectionID, objectName);
	}

	@Override
	protected final TalroraEntity doInBackground(Object... arg) {
		// A blank entity with code "0" is returned when the handler throws. For example, an
		// IOException from the network arrives wrapped in InvocationTargetException and is only
		// logged.
		TalroraEntity ret = new TalroraEntity();

		try {
			// The varargs array is wrapped in a one-element array, so invoke passes it as the
			// handler's single Object[] parameter instead of spreading it as separate arguments.
			ret = (TalroraEntity)mMethodOnDoInBackground.invoke(null, new Object[]{arg});
		} catch (IllegalAccessException e) {
			TalroraUtil.error(e);
		} catch (InvocationTargetException e) {
			TalroraUtil.error(e);
		}

		return ret;
	}

	// doInBackgroundが呼び出すメソッドをセットする
	void setMethodOnDoInBackground(String methodName){
		try {
			// The lookup needs a method declared in this class that takes exactly Object[]. The
			// names passed by the public methods match the handlers below.
			mMethodOnDoInBackground =
					TalroraFileDataTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			TalroraUtil.error(e);
		}
	}

	/**
	 * Indexes 0 to 5 follow the execute order in registData. A missing argument throws
	 * ArrayIndexOutOfBoundsException, which is logged like other failures.
	 */
	static TalroraEntity registDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
		String filename = (String) args[2];
		byte[] data = (byte[])args[3];
		String strContentType = (String) args[4];
		String strTag = (String) args[5];

		return TalroraFileData.registData(collectionID, objectName, filename, data, strContentType, strTag);
	}

	static TalroraEntity putDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
		String filename = (String) args[2];
		byte[] data = (byte[])args[3];
		String strContentType = (String) args[4];
		String strTag = (String) args[5];

		return TalroraFileData.putData(collectionID, objectName, filename, data, strContentType, strTag);
	}

	static TalroraEntity updateDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
		String filename = (String) args[2];
		byte[] data = (byte[])args[3];
		String strContentType = (String) args[4];
		String strTag = (String) args[5];

		return TalroraFileData.updateData(collectionID, objectName, filename, data, strContentType, strTag);
	}

	/**
	 * Reads only the first two arguments, matching the two that deleteData passes.
	 */
	static TalroraEntity deleteDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
		return TalroraFileData.deleteData(collectionID, objectName);
	}

	static TalroraEntity getDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
		return TalroraFileData.getData(collectionID, objectName);
	}

	static TalroraEntity selectDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		// The second argument must be an TalroraQueryCondition. Anything else throws
		// ClassCastException, which reaches the caller wrapped and is logged.
		TalroraQueryCondition queryCondition = (TalroraQueryCondition) args[1];
		return TalroraFileData.selectData(collectionID, queryCondition);
	}

	static TalroraEntity fetchDataOnDoInBackground(Object[] args) throws IOException{
		String collectionID = (String) args[0];
		String objectName = (String) args[1];
			return TalroraFileData.fetchData(collectionID, objectName);
	}
}
