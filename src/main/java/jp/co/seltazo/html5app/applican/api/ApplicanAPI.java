/*
 * Abstract base for commands run with a callback name, JSON parameters and a history number.
 */
package jp.co.seltazo.html5app.applican.api;

import org.json.JSONObject;

abstract public class ApplicanAPI {
	abstract void execute(String callback, JSONObject param, Integer historyNum);
}
