/*
 * Hosts one tab's WebView and a JavaScript bridge that lets its pages call native features.
 * onCreate reads the tab index and builds the view through initView; loadTop and openUrl load
 * pages and record the URL in _pageUrl, which bridge calls on other threads use to resolve
 * relative paths. Bridge.exec sends each api/method pair to a helper that checks URLs against the
 * shared Whitelist and answers through sendResponse, which runs applican._successCallback or
 * _failCallback in the page on the UI thread. Some calls hand work to the MainActivity held by
 * SystemController. The list call starts MyListActivity and is answered in onActivityResult under
 * the saved _listCallbackId.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;

import jp.ac.bribemex.proen.voting.NotificationReceiver;
import jp.ac.bribemex.proen.voting.http.APCHttp;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.UrlUtils;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.o2soft.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * タブ内のWebView。ページのJavaScriptからネイティブ機能を呼ぶブリッジを持つ。
 */
public class WebActivity extends Activity {

	/**
	 * Turns true in onCreate and is never set back to false in this class.
	 */
	public boolean isCreate = false;

	SystemController _sys;
	WebView _webView;
	/**
	 * Taken from the tab_index extra, 0 when the extra is absent; loadTop uses it as the index
	 * into Conf.tabUrl.
	 */
	int _tabIndex = 0;
	/**
	 * True once openUrl has run and false again after closeView or clearWebView; initView and
	 * sendEvent both check it.
	 */
	boolean _isLoad = false;
	/**
	 * The page's URL as last loaded; bridge calls arrive off the UI thread, where the WebView
	 * can't be asked.
	 */
	volatile String _pageUrl = null;

	/**
	 * Request code for the MyListActivity started by showList; onActivityResult reacts only to
	 * this code.
	 */
	int REQUEST_CODE_LIST = 6;
	/**
	 * Holds one id only, so a second showList made before the first returns overwrites it.
	 */
	int _listCallbackId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();
		_tabIndex = getIntent().getIntExtra("tab_index", 0);

		isCreate = true;
		// initView comes after requestWindowFeature because that request has to be made before the
		// setContentView call inside initView.
		initView();
	}

	/**
	 * Builds the WebView once and applies the settings that loadConfig read. Tab 0 is loaded by
	 * MainActivity; another tab loads its top here while it shows nothing.
	 */
	public void initView() {
		// initView can run again to reapply settings, but the WebView, its two clients and the
		// bridge are created only on the first call.
		if (_webView == null) {
			_webView = new WebView(this);
			_webView.setWebViewClient(new AppWebViewClient());
			_webView.setWebChromeClient(new AppWebChromeClient());
			// Pages reach Bridge as the global object applicanNative.
			_webView.addJavascriptInterface(new Bridge(), "applicanNative");
			setContentView(_webView);
		}

		WebSettings ws = _webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setAllowFileAccessFromFileURLs(true);
		ws.setAllowUniversalAccessFromFileURLs(true);
		String userAgent = Conf.WEBVIEW_USER_AGENT;
		// A null or empty configured agent falls back to WEBVIEW_USER_AGENT_ORG; UA_ADD_PARAM is
		// appended in either case.
		if (userAgent == null || userAgent.length() < 1) {
			userAgent = Conf.WEBVIEW_USER_AGENT_ORG;
		}
		ws.setUserAgentString(userAgent + Conf.UA_ADD_PARAM);
		ws.setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);

		// Loads only for tabs other than 0 that have not loaded yet, and only once
		// contents_version has been saved, because until then it reads as "".
		if (_tabIndex > 0 && !_isLoad && CommonLib.loadPreferences(this, "contents_version").length() > 0) {
			loadTop();
		}
	}

	/**
	 * Loads the tab's own URL (tab mode), else NATIVE_TAB_DEFAULT_URL, else index.html.
	 */
	public void loadTop() {
		String url = null;
		// Outside tab mode the per-tab URLs are ignored and index.html is used.
		if (Conf.APP_MODE.equals("tab")) {
			url = Conf.tabUrl[_tabIndex];
			if (url == null || url.length() < 1) {
				url = Conf.tabDefaultUrl;
			}
		}
		if (url == null || url.length() < 1) {
			url = "index.html";
		}
		openUrl(toLoadUrl(this, url));
	}

	public void openUrl(String url) {
		// _pageUrl is set before loading starts, so bridge calls made during the load already
		// resolve against the new page.
		_pageUrl = url;
		_isLoad = true;
		_webView.loadUrl(url);
	}

	public boolean isLoad() {
		return _isLoad;
	}

	public void closeView() {
		_webView.stopLoading();
		_isLoad = false;
	}

	public void clearWebView() {
		// about:blank replaces the page before history and cache are cleared, and _isLoad false
		// lets a later initView load the top page again for tabs other than 0.
		_webView.loadUrl("about:blank");
		_webView.clearHistory();
		_webView.clearCache(true);
		_isLoad = false;
	}

	public void sendPause() {
		sendEvent("pause");
	}

	public void sendResume() {
		sendEvent("resume");
	}

	private void sendEvent(String name) {
		// Skipped until a page has been loaded. Example: sendEvent("pause") dispatches a DOM event
		// named pause on document that neither bubbles nor can be cancelled.
		if (_isLoad) {
			sendResponse("javascript:(function(){var e=document.createEvent('Events');e.initEvent('" + name + "',false,false);document.dispatchEvent(e);})();");
		}
	}

	public void receivedPopinfoId(String popinfoId) {
		// esc keeps a quote inside the id from ending the JavaScript string literal.
		sendResponse("javascript:applican._receivedPopinfoId('" + esc(popinfoId) + "');");
	}

	/**
	 * Runs the script in the page; callable from any thread.
	 */
	public void sendResponse(final String script) {
		// loadUrl with a javascript: URL runs the script in the current page; posting to the UI
		// thread is what lets bridge methods, which run on another thread, call this.
		runOnUiThread(new Runnable() {
			public void run() {
				if (_webView != null) {
					_webView.loadUrl(script);
				}
			}
		});
	}

	/**
	 * Escapes text for a single- or double-quoted JavaScript string.
	 */
	public static String esc(String s) {
		// null becomes "". Backslashes are doubled first so that the backslashes added for quotes
		// and line breaks are not doubled again; for example a'b\ becomes a\'b\\.
		if (s == null) return "";
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * local://path maps to files/contents/web/path, keeping query and fragment; http(s) stays;
	 * another scheme gives null.
	 */
	static Uri localToFileUri(Context context, Uri uri) {
		String scheme = uri.getScheme();
		if ("local".equalsIgnoreCase(scheme)) {
			File file = new File(context.getFilesDir(),
					"/contents/web/" + UrlUtils.getLocalPath(uri));
			String queryParam = uri.getQuery();
			String fragment = uri.getFragment();
			uri = Uri.fromFile(file);
			// Uri.fromFile builds a URI without query or fragment, so the builder puts back any
			// that the local URI had.
			if (queryParam != null || fragment != null) {
				Uri.Builder builder = uri.buildUpon();
				if (queryParam != null) {
					builder.encodedQuery(queryParam);
				}
				if (fragment != null) {
					builder.encodedFragment(fragment);
				}
				uri = builder.build();
			}
		} else if (!UrlUtils.isHttpScheme(scheme)) {
			// Every scheme other than local and the ones UrlUtils.isHttpScheme accepts gives null.
			uri = null;
		}
		return uri;
	}

	/**
	 * A URL without a scheme is relative to files/contents/web/.
	 */
	static String toLoadUrl(Context context, String url) {
		if (Uri.parse(url).getScheme() == null) {
			return "file://" + context.getFilesDir() + "/contents/web/" + url;
		}
		Uri uri = localToFileUri(context, Uri.parse(url));
		// When localToFileUri refuses the scheme, the original string is returned unchanged.
		return uri == null ? url : uri.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history only when Conf.isHardwareBack is on and there is
		// history; otherwise the activity's default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && Conf.isHardwareBack && _webView != null && _webView.canGoBack()) {
			_webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE_LIST) {
			if (resultCode == RESULT_OK && intent != null) {
				// The chosen value goes back as a quoted JSON string; a cancel or a missing intent
				// fails with code 0.
				sendSuccess(_listCallbackId, JSONObject.quote(intent.getStringExtra("value")));
			} else {
				sendFail(_listCallbackId, 0);
			}
		}
	}

	private void sendSuccess(int callbackId, String result) {
		// result is inserted unquoted, so it must already be JavaScript source, such as "true" or
		// the output of JSONObject.quote.
		sendResponse("javascript:applican._successCallback(" + callbackId + ", " + result + ");");
	}

	private void sendFail(int callbackId, int code) {
		sendResponse("javascript:applican._failCallback(" + callbackId + ", {code:" + code + "});");
	}

	class AppWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Whitelist whitelist = Whitelist.getSharedInstance();
			// Allowed navigation stays in the WebView and updates _pageUrl. A URL allowed only for
			// SCOPE_LAUNCH_BROWSER is handed to another app. Returning true cancels the load in
			// every case that is not allowed.
			if (whitelist.isAllowedUrl(url, Whitelist.WhitelistScope.SCOPE_DEFAULT)) {
				_pageUrl = url;
				return false;
			}
			if (whitelist.isAllowedUrl(url, Whitelist.WhitelistScope.SCOPE_LAUNCH_BROWSER)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					// A failed launch is only logged; the page gets no notice.
					_sys.log(e.toString());
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Also records loads that do not pass through shouldOverrideUrlLoading, such as those
			// started by loadUrl.
			_pageUrl = url;
		}
	}

	class AppWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Console output is kept in SystemController.consoleArray as "LEVEL message
			// (source:line)", and true marks the message as handled.
			_sys.consoleArray.add(consoleMessage.messageLevel() + " " + consoleMessage.message()
					+ " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
			return true;
		}
	}

	/**
	 * The page calls applicanNative.exec(api, method, callbackId, params), params being JSON
	 * text; the answer comes back through applican._successCallback / _failCallback.
	 */
	public class Bridge {

		@JavascriptInterface
		public void exec(String api, String method, int callbackId, String params) {
			try {
				if (api.equals("gamesound")) {
					gameSound(method, callbackId, params);
				} else if (api.equals("purchase")) {
					// purchaseExec receives the callback id and this activity; exec sends no
					// answer for this branch.
					_sys.main.purchaseExec(method, new JSONObject(params), callbackId, WebActivity.this);
				} else if (api.equals("tab")) {
					tab(method, callbackId, new JSONObject(params));
				} else if (api.equals("splash")) {
					splash(method, callbackId, new JSONObject(params));
				} else if (api.equals("device") && method.equals("getAdvertisingId")) {
					// exec sends no answer here either; the callback id is passed on with the
					// request.
					final int id = callbackId;
					runOnUiThread(new Runnable() {
						public void run() {
							IDFAManager.getInstance().getAdvertisingId(WebActivity.this, id);
						}
					});
				} else if (api.equals("http") && method.equals("get")) {
					httpGet(callbackId, new JSONObject(params));
				} else if (api.equals("list") && method.equals("show")) {
					showList(callbackId, new JSONObject(params));
				} else if (api.equals("localnotification") && method.equals("schedule")) {
					schedule(callbackId, new JSONObject(params));
				} else {
					// An unknown api, or a method not handled for it, fails with code 0.
					sendFail(callbackId, 0);
				}
			} catch (Exception e) {
				_sys.log(e.toString());
				// Any exception, such as malformed params JSON or a missing key, is logged and
				// reported to the page as code 0.
				sendFail(callbackId, 0);
			}
		}

		/**
		 * loadBGM / loadSE take a list of {track, src}; each src, resolved against the page,
		 * must be allowed for the API.
		 */
		private void gameSound(String method, int callbackId, String params) throws Exception {
			if (method.equals("loadBGM") || method.equals("loadSE")) {
				JSONArray list = new JSONArray(params);
				// Needs a parseable _pageUrl; before any page has loaded it is null, new URL
				// throws, and exec answers with code 0.
				URL baseUrl = new URL(_pageUrl);
				String apiName = method.equals("loadBGM") ? Whitelist.API_GAMESOUND_LOADBGM : Whitelist.API_GAMESOUND_LOADSE;
				for (int i = 0; i < list.length(); i++) {
					// URL writes file:/path; the whitelist knows the content as file:///path
					String src = new URL(baseUrl, list.getJSONObject(i).getString("src")).toString().replaceFirst("^file:/+", "file:///");
					if (!Whitelist.getSharedInstance().isAllowedApiUrl(src, apiName)) {
						sendFail(callbackId, 1);
						return;
					}
				}
				// A non-zero result from main is passed on as the failure code.
				int result = method.equals("loadBGM") ? _sys.main.loadBGM(list, baseUrl) : _sys.main.loadSE(list, baseUrl);
				if (result == 0) {
					sendSuccess(callbackId, "true");
				} else {
					sendFail(callbackId, result);
				}
			} else {
				// Other methods take a JSON object, and success is reported without waiting for
				// any result from main.
				_sys.main.gameSoundFunc(method, new JSONObject(params));
				sendSuccess(callbackId, "true");
			}
		}

		private void tab(String method, int callbackId, final JSONObject options) throws Exception {
			final MainActivity main = _sys.main;
			if (method.equals("openTab")) {
				final int tab = options.getInt("tab");
				final boolean moveOnly = options.optBoolean("moveOnly", false);
				// With moveOnly the url key is not read and the tab only switches; otherwise the
				// url is mapped by toLoadUrl and must be allowed for SCOPE_LAUNCH_TAB, or the call
				// fails with code 1.
				final String url = moveOnly ? "" : toLoadUrl(WebActivity.this, options.getString("url"));
				if (!moveOnly && !Whitelist.getSharedInstance().isAllowedUrl(url, Whitelist.WhitelistScope.SCOPE_LAUNCH_TAB)) {
					sendFail(callbackId, 1);
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						main.openTab(tab, url, moveOnly);
					}
				});
			} else if (method.equals("setBadge")) {
				final int tab = options.getInt("tab");
				final int num = options.getInt("num");
				runOnUiThread(new Runnable() {
					public void run() {
						main.setBadge(tab, num);
					}
				});
			} else if (method.equals("changeTabImage")) {
				final String folder = options.getString("folder");
				runOnUiThread(new Runnable() {
					public void run() {
						main.changeTabImage(folder);
					}
				});
			} else {
				sendFail(callbackId, 0);
				return;
			}
			// Success is sent as soon as the UI work is posted, before that work has run.
			sendSuccess(callbackId, "true");
		}

		private void splash(String method, int callbackId, JSONObject options) throws Exception {
			final MainActivity main = _sys.main;
			if (method.equals("showPfSplash")) {
				// The bitmap is decoded here, off the UI thread, from the flattened src under
				// files/contents/web; if decodeFile returns null the call fails with code 1.
				final Bitmap img = BitmapFactory.decodeFile(getFilesDir() + "/contents/web/"
						+ UrlUtils.flattenRelativePath(options.getString("src")));
				if (img == null) {
					sendFail(callbackId, 1);
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						main.showPfSplash(img);
					}
				});
			} else if (method.equals("hidePfSplash")) {
				runOnUiThread(new Runnable() {
					public void run() {
						main.hidePfSplash();
					}
				});
			} else {
				sendFail(callbackId, 0);
				return;
			}
			sendSuccess(callbackId, "true");
		}

		/**
		 * The body comes back on success; a refused URL fails with code 1, an HTTP error with
		 * its status, a failed connection with 0.
		 */
		private void httpGet(int callbackId, JSONObject options) throws Exception {
			String url = options.getString("url");
			// Checked before any connection is made; a refusal gives code 1.
			if (!Whitelist.getSharedInstance().isAllowedApiUrl(url, Whitelist.API_HTTP_GET)) {
				sendFail(callbackId, 1);
				return;
			}
			APCHttp.APCHttpStatus status;
			try {
				// The timeout defaults to 30000, and the headers object may be absent.
				status = new APCHttp().GET(url, options.optInt("timeout", 30000), options.optJSONObject("headers"));
			} catch (Exception e) {
				_sys.log(e.toString());
				sendFail(callbackId, 0);
				return;
			}
			int code = status.getResponse().getStatusLine().getStatusCode();
			// Example: a 304 counts as success and returns its body, while a 404 fails with code
			// 404.
			if (code < 400) {
				sendSuccess(callbackId, JSONObject.quote(status.getReturnedContents()));
			} else {
				sendFail(callbackId, code);
			}
		}

		private void showList(int callbackId, JSONObject options) throws Exception {
			// The settings go into SystemController's shared fields before the list activity
			// starts; the defaults are type 1, an empty title and 50x50 images.
			_sys.listType = options.optInt("type", 1);
			_sys.listData = options.optJSONArray("data");
			_sys.listTitle = options.optString("title", "");
			_sys.listImgW = options.optInt("imgW", 50);
			_sys.listImgH = options.optInt("imgH", 50);
			// No answer is sent here; it comes later from onActivityResult.
			_listCallbackId = callbackId;
			runOnUiThread(new Runnable() {
				public void run() {
					startActivityForResult(new Intent(WebActivity.this, MyListActivity.class), REQUEST_CODE_LIST);
				}
			});
		}

		/**
		 * Stores {alertId, fireDate, alertBody, uri, repeatInterval} in the localNotification
		 * preference, replacing an entry with the same alertId, and sets its alarm. fireDate
		 * is in epoch seconds; repeatInterval is "" or one that CommonLib.getRepeatTime takes.
		 */
		private void schedule(int callbackId, JSONObject options) throws Exception {
			int alertId = options.getInt("alertId");
			int fireDate = options.getInt("fireDate");
			String alertBody = options.optString("alertBody", "");
			String uri = options.optString("uri", "");
			String repeatInterval = options.optString("repeatInterval", "");
			// Fails with code 1 when repeatInterval is not one that getRepeatTime knows (it
			// returns 0), or when a uri is given that the whitelist refuses. The computed time
			// itself is not used here.
			if ((repeatInterval.length() > 0 && CommonLib.getRepeatTime(repeatInterval, fireDate) == 0)
					|| (uri.length() > 0 && !Whitelist.getSharedInstance().isAllowedApiUrl(uri, Whitelist.API_LOCALNOTIFICATION_SCHEDULE))) {
				sendFail(callbackId, 1);
				return;
			}

			JSONArray saveArrays = new JSONArray();
			String tmp = CommonLib.loadPreferences(WebActivity.this, "localNotification");
			// The stored list is rebuilt without any entry that has the same alertId, and the new
			// entry is then appended. alertId therefore acts as a unique key, and rescheduling
			// moves the entry to the end.
			if (tmp.length() > 0) {
				JSONArray tmpArrays = new JSONArray(tmp);
				for (int i = 0; i < tmpArrays.length(); i++) {
					if (tmpArrays.getJSONObject(i).getInt("alertId") != alertId) {
						saveArrays.put(tmpArrays.getJSONObject(i));
					}
				}
			}
			JSONObject data = new JSONObject();
			data.put("alertId", alertId);
			data.put("fireDate", fireDate);
			data.put("alertBody", alertBody);
			data.put("uri", uri);
			data.put("repeatInterval", repeatInterval);
			saveArrays.put(data);
			CommonLib.savePreferences(WebActivity.this, "localNotification", saveArrays.toString());

			Intent intent = new Intent(WebActivity.this, NotificationReceiver.class);
			intent.putExtra("alertId", alertId);
			intent.putExtra("alertBody", alertBody);
			if (uri.length() > 0) {
				// Without a uri the notification's tap only brings the app up.
				intent.putExtra("uri", uri);
			}
			// alertId is also the request code, and FLAG_UPDATE_CURRENT reuses a matching
			// PendingIntent with the new extras, so scheduling the same id again replaces the
			// earlier alarm.
			PendingIntent sender = PendingIntent.getBroadcast(WebActivity.this, alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Sets a one-shot alarm; repeatInterval is only stored. The 1000L keeps the product a
			// long, since an int product would overflow for any fireDate above 2147483 seconds.
			am.set(AlarmManager.RTC_WAKEUP, fireDate * 1000L, sender);
			sendSuccess(callbackId, "true");
		}
	}
}
