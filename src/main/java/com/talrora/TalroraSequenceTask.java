package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each public call runs one request through AsyncTask.execute, which a task instance allows only
 * once, so a new task object is needed per request. The result of doInBackground is delivered to
 * onPostExecute on the UI thread.
 */
public class TalroraSequenceTask extends AsyncTask<Object, Object, TalroraEntity> {
	private Method mMethodOnDoInBackground;

	/**
	 * Initialize settings for sending request with Talrora server. 
	 * 
	 * @param datastoreID  Datastore ID. 
	 * @param applicationID  Applicatipn ID.  
	 * @param strAppliToken  Application token which is a private string(such as password). 
	 * @param context The Context object required to use ConnectivityManager.  
	 */
	public void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
		TalroraSequence.initialize(datastoreID, applicationID, strAppliToken, context);
	}

	/**
	 * Add sequence value. 
	 * 
	 * @param lvalue Value to add to the sequence.
	 * @param strCollectionId Collection ID.
	 *
	 */
	public void addSequence(Long lvalue, String strCollectionId) {
		setMethodOnDoInBackground("addSequenceOnDoInBackground");
		this.execute(lvalue, strCollectionId);
	}

	/**
	 * Get the sequence value of the collection. 
	 * 
	 * @param strCollectionId Collection ID.
	 *
	 */
	public void getSequenceValue(String strCollectionId) {
		setMethodOnDoInBackground("getSequenceValueOnDoInBackground");
		this.execute(strCollectionId);
	}

	@Override
	protected TalroraEntity doInBackground(Object... params) {
		TalroraEntity ret = new TalroraEntity();
		try {
			// The target is static, hence the null receiver. params is wrapped so the whole array
			// arrives as its single Object[] argument. An IOException arrives as
			// InvocationTargetException and is passed to error, and an empty TalroraEntity is
			// returned instead.
			ret = (TalroraEntity) mMethodOnDoInBackground.invoke(null, new Object[] { params });
		}
		catch (IllegalAccessException e) {
			TalroraUtil.error(e);
		}
		catch (InvocationTargetException e) {
			TalroraUtil.error(e);
		}

		return ret;
	}

	void setMethodOnDoInBackground(String methodName) {
		try {
			// Only methods declared in this class that take exactly one Object[] match. If none is
			// found, the field keeps its previous value.
			mMethodOnDoInBackground = TalroraSequenceTask.class.getDeclaredMethod(methodName, Object[].class);
		}
		catch (NoSuchMethodException e) {
			TalroraUtil.error(e);
		}
	}

	static TalroraEntity addSequenceOnDoInBackground(Object[] params) throws IOException {
		//set parameters
		Long lvalue = (Long) params[0];
		// These indexes follow the argument order of the execute call in addSequence.
		String strCollectionId = (String) params[1];

		return TalroraSequence.addSequence(lvalue, strCollectionId);
	}

	static TalroraEntity getSequenceValueOnDoInBackground(Object[] params) throws IOException {
		//set parameter(s)
		String strCollectionId = (String) params[0];

		return TalroraSequence.getSequenceValue(strCollectionId);
	}

}
