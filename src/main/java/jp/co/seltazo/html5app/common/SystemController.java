/*
 * Process-wide singleton that maps a virtual 320-unit-wide coordinate space onto real screen
 * pixels, builds layout parameters in that space, and carries shared app state. main must be
 * assigned before initUUID, initApplican, sendDeviceToken, loadPw, savePw or the first useful
 * makeLightBitmap call, since they reach preferences, resources or display metrics through it.
 * initDisplayMetrics must run before v2r or any createParam, because until then DW is 0 and every
 * scaled size comes out 0. Passwords are kept in preferences, encrypted with one key made in the
 * constructor and Base64-encoded.
 */
package jp.co.seltazo.html5app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.security.Key;
import java.util.ArrayList;
import java.util.UUID;

import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.MainActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.o2soft.lib.CommonLib;
import jp.o2soft.lib.Encryptor;

import org.json.JSONArray;

public class SystemController {
	/**
	 * Created eagerly when the class loads, so the constructor and its key setup run once before
	 * any getInstance call returns.
	 */
	private static SystemController instance = new SystemController();
	
	private boolean _isDebugLog = false;
	/**
	 * Virtual canvas size; v2r and r2v scale against baseW, while baseH is recalculated by
	 * initDisplayMetrics once statusBarH is known.
	 */
	public float baseW = 320, baseH = 480; 
	/**
	 * -1 marks a height not yet measured; initDisplayMetrics tests statusBarH < 0 to choose its
	 * mode.
	 */
	public float statusBarHSave = -1;
	public float statusBarH = -1;
	public float tabBarH = -1;
	
	// density info
	public float density;
	public float scaledDensity;
	public float densityDpi;
	public float widthPixels;
	public float heightPixels;
	public float xDpi;
	public float yDpi;
	public int DW; 
	public int DH;
	public int centerX;
	public int centerY;
	public int osVer = 1;
	public boolean isShowKeyboard;
	public boolean isLowmemory = false;

	private BitmapFactory.Options _bmfOptions;
	
	/**
	 * Virtual units to pixels: with DW 720, 100 becomes 100 * 720 / 320 = 225; the int form
	 * truncates the result.
	 */
	public int v2r(int size) { return (int)(size * DW / baseW); }
	public float v2r(float size) { return size * DW / baseW; }
	/**
	 * Pixels back to virtual units, clamped to 0..baseW: with DW 720, 450 gives 200, and 900 gives
	 * 400, which is clamped to 320.
	 */
	public int r2v(int size) {
		int res = (int)(size * baseW / DW);
		if (res < 0) res = 0;
		if (res > baseW) res = (int)baseW;
		return res;
	}
	public float r2v(float size) {
		float res = size * baseW / DW;
		if (res < 0) res = 0;
		if (res > baseW) res = baseW;
		return res;
	}
	/**
	 * Converts dp to pixels with scaledDensity, then to virtual units: scaledDensity 2 and DW 720
	 * turn 10 dp into 20 px and then about 8.9.
	 */
	public float dp2v(float size) { // dp to v(320px width).
		return r2v(size * scaledDensity);
	}
	
	/**
	 * Has two modes. Without a status bar height, DH follows the 320:480 ratio, so width 720 gives
	 * DH 1080. With one, DH is the real height minus the bar and baseH is refitted: 1280 - 50 =
	 * 1230 gives baseH (int)(1230 * 320 / 720) = 546. Call it again after statusBarH is set to
	 * switch modes.
	 */
	public void initDisplayMetrics(DisplayMetrics metrics) {
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		scaledDensity = metrics.scaledDensity;
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		xDpi = metrics.xdpi;
		yDpi = metrics.ydpi;
		DW = (int)widthPixels;
		if (statusBarH < 0) DH = (int)((baseH * widthPixels) / baseW);
		else {
			DH = (int)(heightPixels - statusBarH);
			baseH =  (int)((DH * baseW) / DW);
		}
		centerX = DW / 2;
		centerY = DH / 2;
		osVer = Build.VERSION.SDK_INT;
	}
	
	/**
	 * Same values as Android's MATCH_PARENT and WRAP_CONTENT layout constants.
	 */
	public final int FP = -1, WC = -2;
	public LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(v2r(w), v2r(h));	
	}
	public LinearLayout.LayoutParams createParam(float w, float h) {
		return new LinearLayout.LayoutParams((int)v2r(w), (int)v2r(h));	
	}
	/**
	 * Positions the view by its top and left margins, with all four values scaled from virtual
	 * units.
	 */
	public RelativeLayout.LayoutParams createParam(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(v2r(w), v2r(h));
		params.setMargins(v2r(x), v2r(y), 0, 0);
		return params;
	}
	public RelativeLayout.LayoutParams createParam(float x, float y, float w, float h) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)v2r(w), (int)v2r(h));
		params.setMargins((int)v2r(x), (int)v2r(y), 0, 0);
		return params;
	}
	/**
	 * Full width and content height, with equal left and right margins scaled from virtual units.
	 */
	public LinearLayout.LayoutParams createTextParam(int margin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(v2r(margin), 0, v2r(margin), 0);
		return params;
	}
	public ViewGroup.LayoutParams createViewGroupParam(int w, int h) {
		return new ViewGroup.LayoutParams(v2r(w), v2r(h));	
	}	
	
	/**
	 * Writes only while _isDebugLog is true; a null message is logged as the text "null".
	 */
	public void log(String s) {
		if (_isDebugLog == false) return;
		if (s == null) Log.i("[Trace]", "null");
		else Log.i("[Trace]", s);
	}

	/**
	 * The decode options are built once, on the first call after main is set, and reused for every
	 * later call; before that the method returns null. ARGB_4444 uses two bytes per pixel instead
	 * of four.
	 */
	public Bitmap makeLightBitmap(Resources res, int bmpId) {
		if (_bmfOptions == null && main != null) {
			_bmfOptions = new BitmapFactory.Options();
			_bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			_bmfOptions.inPurgeable = true;
			DisplayMetrics dm = main.getResources().getDisplayMetrics();
			_bmfOptions.inDensity = dm.densityDpi;
		}
		if (_bmfOptions == null) return null;
		return BitmapFactory.decodeResource(res, bmpId, _bmfOptions);
	}
	
	/**
	 * Returns size unchanged.
	 */
	public int fontSize(int size) { return size; }
	
	/**
	 * Returns the top edge of the window's visible frame in pixels, which is the space taken above
	 * that frame.
	 */
	public float getStatusBarHeight(Window window) {
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}

	public static SystemController getInstance () {
		return instance;
	}
	private Key key = null;
	
	/**
	 * Derives the single key that loadPw and savePw share; stored passwords were encrypted with
	 * it, so loadPw can only read values saved under the same key.
	 */
	private SystemController() {
		key = Encryptor.getKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
	}

	public MainActivity main = null;
	public boolean isLogin = false;
	public String email = null;
	public String passwd = null;
	public String uuid = null;
	/**
	 * Reuses the UUID saved in preferences and creates one only when the stored value is missing,
	 * empty or fails to load. The new uppercase random UUID is saved, so later launches get the
	 * same value.
	 */
	public void initUUID() {
		String tmpUUID = null;
		try { tmpUUID = CommonLib.loadPreferences(main, "uuid"); } catch(Exception e) {}
		if(tmpUUID == null || tmpUUID.length() < 1) {
			tmpUUID = UUID.randomUUID().toString().toUpperCase();
			CommonLib.savePreferences(main, "uuid", tmpUUID);
		}
		uuid = tmpUUID;
	}
	
	public WebActivity parentWebView = null;
	public ArrayList<String> consoleArray = new ArrayList<String>();

	public String scheme = null;

	public int listType = 1;
	public JSONArray listData = null;
	public String listTitle = "";
	public int listImgW = 50;
	public int listImgH = 50;
	
	public int APPC_TYPE_VER = 15;

	/**
	 * Each optional setting is reset to its fallback before its own guarded read, so a missing or
	 * malformed resource keeps the fallback and does not stop the rest. Only a failure among
	 * ZIP_URL, REG_URL and APP_KEY shows an error dialog, and values read before that failure stay
	 * set.
	 */
	public void initApplican() {
		Resources res = main.getResources();
		try { Conf.GCM_SENDER_ID = res.getString(R.string.GCM_SENDER_ID); } catch (Exception e) { }
		try {
			Conf.ZIP_URL = res.getString(R.string.ZIP_URL);
			Conf.REG_URL = res.getString(R.string.REG_URL);
			Conf.APP_KEY = "APP_KEY_PREFIX_PLACEHOLDER" + res.getString(R.string.APP_KEY);
		} catch (Exception e) { CommonLib.showDialog(main, "初期化エラー", "アプリ基本設定値が読み取れませんでした。"); }
		Conf.REMOTE_PUSH = false;
		// Boolean resources are compared case-sensitively, so only the exact text "true" enables
		// them.
		try { Conf.REMOTE_PUSH = res.getString(R.string.REMOTE_PUSH).equals("true"); } catch (Exception e) { }
		Conf.LOAD_LOCAL = false;
		Conf.LOCAL_VERSION = "1";
		try {
			Conf.LOAD_LOCAL = res.getString(R.string.LOAD_LOCAL).equals("true");
			// LOCAL_VERSION is read only after LOAD_LOCAL succeeds; if either read fails it stays
			// "1".
			Conf.LOCAL_VERSION = res.getString(R.string.LOCAL_VERSION);
		} catch (Exception e) { }
		Conf.AUTO_UPDATE = true;
		try { Conf.AUTO_UPDATE = !res.getString(R.string.AUTO_UPDATE).equals("false"); } catch (Exception e) { }
		Conf.POPINFO = false;
		try { Conf.POPINFO = res.getString(R.string.POPINFO).equals("true"); } catch (Exception e) { }
		Conf.POPINFO_APPLICATION_ID = "";
		try { Conf.POPINFO_APPLICATION_ID = res.getString(R.string.POPINFO_APPLICATION_ID); } catch (Exception e) { }
		Conf.LOADING_SPLASH_WAIT = 1000;
		try { Conf.LOADING_SPLASH_WAIT = Integer.parseInt(res.getString(R.string.LOADING_SPLASH_WAIT)); } catch (Exception e) { }
		Conf.APPC = false;
		try { Conf.APPC = res.getString(R.string.APPC).equals("true"); } catch (Exception e) { }
		Conf.APPC_KEY = "";
		try { Conf.APPC_KEY = res.getString(R.string.APPC_KEY); } catch (Exception e) { }
		Conf.APPC_TYPE = "";
		try { Conf.APPC_TYPE = res.getString(R.string.APPC_TYPE); } catch (Exception e) { }
	}
	
	// gcm
	class SendDeviceToken extends Thread {
		String _user_id;
		String _deviceToken;
		boolean _flg;
		/**
		 * Background thread that reports the device token to Conf.REG_URL; _flg chooses whether a
		 * successful call records "YES" or "NO" under send_device_token.
		 */
		public SendDeviceToken(String user_id, String deviceToken, boolean flg) {
			_user_id = user_id;
			_deviceToken = deviceToken;
			_flg = flg;
		}
		public void run() {
			try {
				String url = Conf.REG_URL; 
				if (Conf.REG_URL.indexOf("?") > 0) url += "&user_id=dummy&device_token=" + _deviceToken + "&target=android&uuid=" +  uuid;
				else url += "?user_id=dummy&device_token=" + _deviceToken + "&target=android&uuid=" + uuid;
				if (Conf.APP_MODE.equals("demo")) { }
				log(url);
				byte[] data = CommonLib.http2data(url);
				String result =  new String(data);
				log(result);
				if (result != null && result.startsWith("OK")) {
					if (_flg) CommonLib.savePreferences(main, "send_device_token", "YES");
					else CommonLib.savePreferences(main, "send_device_token", "NO");
				}
			} catch(Exception e) {}
		}
	}
	/**
	 * Starts the report only when a sender id is configured and a token is stored under gcm_id,
	 * and runs it off the calling thread with the flag set to true.
	 */
	public void sendDeviceToken() {
		if (Conf.GCM_SENDER_ID.length() > 0) {
			String deviceToken = CommonLib.loadPreferences(main, "gcm_id");
			if (deviceToken != null && deviceToken.length() > 0) new SendDeviceToken(main.getString(R.string.app_name), deviceToken, true).start();
		}
	}
	/**
	 * Reverses savePw: Base64-decodes the stored value, then decrypts it with the shared key. Any
	 * exception is logged and yields an empty string.
	 */
	public String loadPw(String name) {
		String pw = "";
		try {
			byte[] tmp_byte = Base64.decode(CommonLib.loadPreferences(main, name), Base64.DEFAULT);
			byte[] dec_byte = Encryptor.decrypt(tmp_byte, key);
			pw = new String(dec_byte);
		} catch (Exception e) {
			log(e.toString());
		}
		return pw;
	}
	/**
	 * Encrypts with the shared key and stores the result Base64-encoded so it can be kept as a
	 * string preference; failures are only logged and nothing is saved.
	 */
	public void savePw(String name, String pw) {
		try {
			byte[] encrypted = Encryptor.encrypt(pw.getBytes(), key);
			CommonLib.savePreferences(main, name, Base64.encodeToString(encrypted, Base64.DEFAULT));
		} catch (Exception e) {
			log(e.toString());
		}
	}
}
