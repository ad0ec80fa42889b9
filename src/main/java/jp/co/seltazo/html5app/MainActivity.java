/*
 * Hosts a set of WebActivity pages in tabs and keeps their downloaded HTML content current, and it
 * also serves the pages' native requests for sound, tab badges and in-app billing. Startup runs
 * onCreate, then initView (after a splash fade or a short timer), which calls loadConfig, initMain
 * and initLoad in that order. loadConfig fills the static Conf settings from the config XML under
 * files/contents/web, and initMain rebuilds the TabHost from those settings.
 * DownloadDemoBackGround either unpacks a bundled asset zip or asks the server for a newer
 * version; DownloadTask then fetches and unpacks the zip, and downloadEnd saves the version and
 * repeats loadConfig and initMain. State is shared through the SystemController singleton _sys,
 * the Conf statics and string preferences such as contents_version, whose presence means content
 * already exists.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.ac.bribemex.proen.voting.CustomTabContentView;
import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.o2soft.lib.CommonLib;
import jp.o2soft.lib.MaskView;
import jp.o2soft.lib.MyImageButton;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A TabActivity that owns the tab host, the overlays stacked over it in _rootLayout, the BGM
 * players, the sound-effect pool and the billing service binding. Each tab runs a WebActivity,
 * which the local activity manager registers under its tab tag.
 */
public class MainActivity extends TabActivity {

	SystemController _sys; // 共通ファンクションハンドラ
	Activity _self;
	
	FrameLayout _rootLayout;
	
	protected TextView _progressText;
	RelativeLayout _progressBase;
	ProgressBar _progressBar;
	/**
	 * The Handler is created while the activity is constructed on the UI thread. Runnables posted
	 * to it from worker threads therefore run on the UI thread, and startProgress, stopProgress
	 * and the download code depend on that.
	 */
	Handler _handler = new Handler();
	/**
	 * initLoad sets this to true just before content loading starts. It stays false when a
	 * notification launch opens its URL instead of loading.
	 */
	boolean _isInit = false;
	int REQUEST_CODE_AR = 4;
	
	ImageView _imgSplash = null;
	
	MyImageButton _btnBackProjects;
	MyImageButton _btnBackProjects2;
	
	MyImageButton _btnLog;
	MyImageButton _btnLog2;
	
	MyImageButton _btnBackProjectsMoveRight;
	MyImageButton _btnBackProjectsMoveLeft;

	/**
	 * Picks which button set updateBackProjects shows: true shows the *2 buttons and the
	 * move-right button, false shows the other three.
	 */
	boolean _isBtnBackProjectsLeft;

	RelativeLayout _baseLayout;
	RelativeLayout _backProjectsBase;
	RelativeLayout _badgeBase;
	
	int REQUEST_CODE_WEB_VIEW = 1;
	int REQUEST_CODE_DEBUG = 2;
	int REQUEST_CODE_CONSOLE = 3;
	int REQUEST_CODE_PURCHASE = 5;
	
	TabHost _tabHost;
	/**
	 * Tag of the selected tab ("0", "1", ...), updated by the tab-change listener in tab mode. The
	 * tab touch listener compares against it to tell a tap on the already selected tab from a tap
	 * on another tab.
	 */
	String _currentTab;
	/**
	 * Number of sound-effect loads still pending and number of failed loads. loadSE sets and polls
	 * both while the SoundPool completion callback changes them on another thread, which is why
	 * both are volatile.
	 */
	private volatile int _seLoadCount;
    private volatile int _seLoadError;

	int POS_Y_BACK_PROJECTS = 150;
	
	ArrayList<CustomTabContentView> _tabArr;

	ArrayList<TextView> _tabBadgeNumArr;
	ArrayList<ImageView> _tabBadgeBgArr;

	/**
	 * Session id text returned by the server's Auth step. Each DownloadDemoBackGround run resets
	 * it and then sends it as sesid in the Info and Download requests.
	 */
	String session_id = null;

	/**
	 * BGM players keyed "track0" to "track3", null until loadBGM first runs. _bgmPaused[i] records
	 * which tracks onPause paused, so that onResume restarts only those.
	 */
	HashMap<String, MediaPlayer> _bgmTrack;
	boolean[] _bgmPaused = new boolean[4];
	SoundPool _seSoundPool;
	HashMap<String, Integer> _seTrack;
	/**
	 * Per-track sound-effect volume (0.0 to 1.0) and the stream id of the last play, indexed by
	 * tracks 0 to 11. A stream id of -1 means nothing has played since the track was loaded.
	 */
	float[] _seVolume = new float[12];
	int[] _seStreamId = new int[12];

	private String _debugSelectId;
	private String _debugSelectName;

    private boolean _isShowAppC = false;

	/**
	 * Billing service interface, set asynchronously when the bind made in onCreate connects and
	 * cleared on disconnect. While it is null, the service calls in PurchaseThread throw, and the
	 * exception is reported to the page as an error call.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

    /**
     * True between onResume and onPause. DownloadDemoBackGround returns at once while it is false,
     * so content checks only start while this activity is in the foreground.
     */
    private boolean _isMainActive = false;

	private DefaultHttpClient objHttp;
	/**
	 * When true, a server Info request that completes is abandoned with the progress overlay
	 * stopped. It is reset to false just before a zip download is started.
	 */
	private boolean _isHttpCancel = false;

    /**
     * Returns the text of the last <property> element whose first attribute, upper-cased, equals
     * EntryName, with the text trimmed and lower-cased. For example, <property
     * name="status_bar_overlay"> TRUE </property> gives "true" for "STATUS_BAR_OVERLAY". It
     * returns an empty string when the file is absent, when contents_version is not saved, when
     * nothing matches, or on a parse error. onCreate uses it because it needs one value before the
     * layout and loadConfig exist.
     */
    private String ReadConfigXMLEntry(String EntryName)
    {
        String ReturnValue = "";

        XmlPullParser xmlPullParser = Xml.newPullParser();
        String path = getFilesDir().toString() + "/contents/web/applican-config.xml";

        File file = new File(path);

        // The file is read only when a contents_version has also been saved, the same condition
        // loadConfig uses.
        String contents_version = CommonLib.loadPreferences(this, "contents_version");

        if(file.exists() && contents_version != null && contents_version.length() > 0)
        {
            try {
                FileReader fileReader = new FileReader(file);

                xmlPullParser.setInput(fileReader);

                int eventType = xmlPullParser.getEventType();
                String tagName = "";
                String attribute = "";
                String value;

                while(eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch(eventType)
                    {
                        case XmlPullParser.START_TAG:
                            // tagName keeps the most recently opened element until the next start
                            // tag, so each text event is attributed to that element.
                            // Whitespace-only text between tags trims to empty and is skipped
                            // below.
                            tagName = xmlPullParser.getName().trim().toLowerCase();
                            attribute = "";
                            if(xmlPullParser.getAttributeCount() > 0)
                            {
                                attribute = xmlPullParser.getAttributeValue(0).trim().toUpperCase();
                            }

                            break;

                        case XmlPullParser.TEXT:

                            value = xmlPullParser.getText().trim().toLowerCase();

                            if(value.length() == 0) break;
                            if(tagName.equals("property"))
                            {
                                if(attribute.equals(EntryName))
                                {
                                    ReturnValue = value;
                                }
                            }

                            break;
                    }
                    eventType = xmlPullParser.next();
                }
                fileReader.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ReturnValue;
    }

    /**
     * Prepares the window and theme, binds the billing service, records the platform's default
     * WebView user agent and handles push registration. It then defers view construction to
     * initView, which runs either after the splash fades or 100 ms later on the UI thread.
     */
    @SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {

        // クッキー有効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // setAcceptFileSchemeCookies only takes effect if it is called before the app creates
            // any WebView, which is why it comes ahead of the temporary WebView below.
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        super.onCreate(savedInstanceState);

        // requestWindowFeature and setTheme only take effect before setContentView. That is why
        // the overlay setting is read straight from the config file here, since loadConfig has not
        // run yet.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean Transparent = false;

        // Only "true" or "yes", in any case because the reader lower-cases, selects the
        // translucent-decor theme. The empty result on a first launch keeps the default theme.
        String XMLEntryValue = ReadConfigXMLEntry("STATUS_BAR_OVERLAY");

        if (XMLEntryValue.equals("true") || XMLEntryValue.equals("yes"))
            Transparent = true;


        if (Transparent) {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
        }

		setContentView(R.layout.main);

        /** Service 接続 */
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The bind is asynchronous, so mService becomes usable only once
        // mServiceConn.onServiceConnected has run.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // --------------------------------------------------------------------------------------

        // 元のUserAgentを保存
        WebView wv = new WebView(this);
        // This WebView exists only to read the platform default user agent into
        // Conf.WEBVIEW_USER_AGENT_ORG. Conf.WEBVIEW_USER_AGENT is cleared, and loadConfig sets it
        // later from the WEBVIEW_USER_AGENT property.
        WebSettings ws = wv.getSettings();
        Conf.WEBVIEW_USER_AGENT_ORG = ws.getUserAgentString();
        Conf.WEBVIEW_USER_AGENT = null;

        // 画面の向きを縦に設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 共通ファンクションハンドラ
        _sys = SystemController.getInstance();
		// _self lets the anonymous listeners and threads below pass the activity as a Context.
		// _sys.main publishes the activity on the shared SystemController.
		_self = this;
        _sys.main = this;
        _sys.initUUID();
        _sys.initApplican();

        _sys.log(">> Main onCreate scheme");

        // スキームからの復帰かどうかを判定する
        try {
            // A launch through a URL scheme carries the URI as intent data. It is parked in
            // _sys.scheme and opened later by onNewIntent once tab 0 exists, from loadData or
            // downloadEnd.
            Intent intent;
            intent = getIntent();
            String tmpScheme = intent.getDataString();

            if (_sys != null) {
                _sys.log("onCreate scheme >> " + tmpScheme);
            }

            if (tmpScheme != null) {
                _sys.scheme = tmpScheme;
            }
        } catch (Exception e) {
        }

        try {
            // Push registration runs only when Conf.POPINFO is off, remote push is on and a sender
            // id is configured. A new registration is requested when there is no registration id,
            // or when the sender id saved at the last registration differs from the current one.
            // Otherwise the existing registration is passed to _sys.sendDeviceToken.
            if (!Conf.POPINFO) {
                if (Conf.REMOTE_PUSH && Conf.GCM_SENDER_ID.length() > 0) {
                    GCMRegistrar.checkDevice(this);
                    GCMRegistrar.checkManifest(this);
                    final String regId = GCMRegistrar.getRegistrationId(this);

                    if (regId.equals("")) {
                        GCMRegistrar.register(this, Conf.GCM_SENDER_ID);
                        CommonLib.savePreferences(_self, "GCM_SENDER_ID", Conf.GCM_SENDER_ID);
                    } else {
                        // Check GCM regist
                        String tmp = "";
                        try {
                            tmp = CommonLib.loadPreferences(_self, "GCM_SENDER_ID");
                        } catch (Exception e) {
                        }

                        if (tmp == null || !tmp.equals(Conf.GCM_SENDER_ID)) {
                            GCMRegistrar.register(this, Conf.GCM_SENDER_ID);
                            CommonLib.savePreferences(_self, "GCM_SENDER_ID", Conf.GCM_SENDER_ID);
                        } else {
                            _sys.sendDeviceToken();
                        }
                    }
                }
            }
        } catch (Exception e) {
            _sys.log(e.getMessage());
        }

        // Display metrics are taken here and again in initView and loadConfig. The status bar, the
        // full-screen flags and the requested orientation can all change the window size in
        // between.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _sys.initDisplayMetrics(metrics);

        // _rootLayout is the FrameLayout holding the tab host. Overlays added later stack above it
        // in the order they are added, until bringToFront reorders them.
        _rootLayout = (FrameLayout) findViewById(R.id.root_layout);
        _rootLayout.setBackgroundColor(Color.BLACK);

		// AppCircle支援対応
		if(_sys.osVer <= _sys.APPC_TYPE_VER)
		{
			if(Conf.APPC)
			{
				if(!Conf.APPC_TYPE.equals("debug"))
				{
				}
			}
		}

		// With a positive splash wait, the splash image covers the root and splashAnimation calls
		// initView after the fade. Otherwise initView runs 100 ms after onCreate.
		if(Conf.LOADING_SPLASH_WAIT > 0)
		{
			_imgSplash = new ImageView(this);
			_imgSplash.setImageResource(R.drawable.splash);
			_imgSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			_rootLayout.addView(_imgSplash, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// アニメーション
			splashAnimation();
		} else
		{
			// Timer tasks run on the timer's own background thread, so initView is handed to the
			// UI thread with runOnUiThread.
			Timer timer = new Timer();
    		timer.schedule(
    				new TimerTask() {
    					public void run() {
    						MainActivity.this.runOnUiThread(new Runnable() {
    							public void run() {

    				    			// 準備ができたのでViewの追加
    						    	initView();
    							}
    						});

    					}
    				}, 100);
		}
	}
	
	/**
	 * Unbinds the billing connection that onCreate bound.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Service を閉じる
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

    /**
     * Finds the running WebActivity of a tab through the local activity manager, which TabHost
     * registers under the tab tag. Tags are the decimal tab index, so index 2 looks up "2". It
     * returns null when that tab's activity has not been started or is not a WebActivity; callers
     * either test for null or wrap the call in try/catch.
     */
    private WebActivity getTabActivity(int index) {
        WebActivity res = null;
        try {
            Activity tmpActivity = getLocalActivityManager().getActivity(""+index);
            if (tmpActivity != null && tmpActivity instanceof WebActivity) {
                res = (WebActivity) tmpActivity;
            } 
        } catch (Exception e) {}
        return res;
    }

	/**
	 * Selects by tag, so index is 0-based. openTab converts its 1-based tab number before calling
	 * this.
	 */
	public void tabSelect(int index) {
		_tabHost.setCurrentTabByTag(""+index);
	}

	// スプラッシュを表示するアニメーション
	private void splashAnimation() {
		// The splash fades from opaque to transparent over 500 ms, after waiting
		// LOADING_SPLASH_WAIT milliseconds. setFillAfter keeps it transparent until onAnimationEnd
		// removes it.
		AlphaAnimation alphaanime = new AlphaAnimation(1.0F, 0.0F);

		_sys.log(">>>>" + Conf.LOADING_SPLASH_WAIT);

		alphaanime.setStartOffset(Conf.LOADING_SPLASH_WAIT);
		alphaanime.setDuration(500);
		alphaanime.setFillAfter(true);

		alphaanime.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation arg0) {
				// The removal and initView run in the animation callback on the UI thread, so the
				// tab views are built only once the splash is gone.
				_rootLayout.removeView(_imgSplash);
				_imgSplash = null;
				
				initView();
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}

		});

		_imgSplash.startAnimation(alphaanime);
	}

	/**
	 * Builds the progress overlay and the download-error overlay on _rootLayout, then calls
	 * loadConfig, initMain and initLoad. The overlays must exist first: initMain brings
	 * _progressBase to the front, and the download code shows and hides both overlays.
	 */
	private void initView() {

        // The measured status bar height is kept in statusBarHSave. That lets statusBarH be set to
        // 0 in full-screen mode and restored later by setupSystemUiVisibility or loadConfig.
        _sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
        _sys.statusBarH = _sys.statusBarHSave;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _sys.initDisplayMetrics(metrics);

		// カスタムダイアログ
		_progressBase = new RelativeLayout(this);
		_rootLayout.addView(_progressBase, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		MaskView mask = new MaskView(this);
		mask.setBackgroundColor(Color.argb(128, 0, 0, 0));
		_progressBase.addView(mask, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_progressText = CommonLib.makeTextView(this,
				getResources().getString(R.string.LabelDownloading),
				20, Color.WHITE, Gravity.CENTER);
		_progressBase.addView(_progressText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_progressBase.setVisibility(View.GONE);
		// The 260 by 15 progress bar is centred in the base layout and moved 20 units below
		// centre; with a baseW of 320 its left edge is at (320 - 260) / 2 = 30.
		// onConfigurationChanged repeats the same numbers.
		float pbW = 260f;
		float pbH = 15f;
		_progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		_progressBase.addView(_progressBar, _sys
				.createParam((_sys.baseW - pbW) / 2, (_sys.baseH - pbH) / 2 + 20, pbW,
						pbH));

		// ダウンロードエラーダイアログ
		_downloadErrorBase = new LinearLayout(this);
		// The error panel is a 280 by 245 box, centred by this vertical LinearLayout that fills
		// the root. It starts hidden, and showDownloadError reveals it.
		_rootLayout.addView(_downloadErrorBase, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_downloadErrorBase.setVisibility(View.GONE);
		_downloadErrorBase.setOrientation(LinearLayout.VERTICAL);
		_downloadErrorBase.setGravity(Gravity.CENTER);
		RelativeLayout tmpLayout = new RelativeLayout(this);
		_downloadErrorBase.addView(tmpLayout, _sys.v2r(280), _sys.v2r(245));

		ImageView imgView = new ImageView(this);
		imgView.setImageResource(R.drawable.download_error_base);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		tmpLayout.addView(imgView, _sys.createParam(0, 0, 280, 245));

		TextView text = CommonLib.makeTextView(this, getResources()
				.getString(R.string.LabelNetworkErrorEx), 17, Color.DKGRAY, Gravity.CENTER);
		tmpLayout.addView(text, _sys.createParam(20, 30, 240, 100));

		Button btn = new Button(this);
		btn.setText(getResources().getString(R.string.LabelRetry));
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_download_retry_set));
		tmpLayout.addView(btn, _sys.createParam(70, 141, 139, 44));
		// Retry hides the panel and starts a new DownloadDemoBackGround run, which begins the
		// content check again from the start.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_downloadErrorBase.setVisibility(View.GONE);
                _sys.log("DownloadDemoBackGround>> 1");
				new DownloadDemoBackGround().start();
			}
		});

		// 設定ファイルを読み込み
		loadConfig();

		// 画面の初期化
		initMain();

		// 初期化
		initLoad();
	}
	
	/**
	 * Brings the back-projects bar to the front and shows one of the two button layouts, depending
	 * on _isBtnBackProjectsLeft. Nothing happens while _backProjectsBase is null.
	 */
	@SuppressWarnings("static-access")
	private void updateBackProjects() {
		if(_backProjectsBase != null)
		{
			_backProjectsBase.bringToFront();
			if(_isBtnBackProjectsLeft)
			{
				_btnBackProjects.setVisibility(_btnBackProjects.GONE);
				_btnBackProjects2.setVisibility(_btnBackProjects.VISIBLE);
				_btnLog.setVisibility(_btnLog.GONE);
				_btnLog2.setVisibility(_btnLog.VISIBLE);
				_btnBackProjectsMoveLeft.setVisibility(_btnBackProjectsMoveLeft.GONE);
				_btnBackProjectsMoveRight.setVisibility(_btnBackProjectsMoveRight.VISIBLE);
			}
			else
			{
				_btnBackProjects.setVisibility(_btnBackProjects.VISIBLE);
				_btnBackProjects2.setVisibility(_btnBackProjects.GONE);
				_btnLog.setVisibility(_btnLog.VISIBLE);
				_btnLog2.setVisibility(_btnLog.GONE);
				_btnBackProjectsMoveLeft.setVisibility(_btnBackProjectsMoveLeft.VISIBLE);
				_btnBackProjectsMoveRight.setVisibility(_btnBackProjectsMoveRight.GONE);
			}
		}
	}

	/**
	 * When the activity was started from a notification whose url scheme is not "update", the
	 * intent goes to onNewIntent and content loading is skipped. A url with the update scheme, a
	 * missing url or any other launch continues to loadData.
	 */
	private void initLoad() {

        // PUSH通知での起動の場合Intentのデータを確認
        // アップデート通知の場合は、アップデート処理のみを行う、詳細を開く場合はのアップデートを行わない
        try {
            Intent intent = getIntent();
            String tmp = null;
            tmp = intent.getStringExtra("start_param");
            if ("FromNotification".equals(tmp)) {
                tmp = intent.getStringExtra("url");
                // URLのスキーマで判断する。
                if (tmp != null && !"update".equalsIgnoreCase(Uri.parse(tmp).getScheme())) {
                    // アップデート以外の場合は初期化せず、通知のURLを開く
                    onNewIntent(intent);
                    return;
                }
            }
        } catch (Exception e) {}

		_isInit = true;
		loadData();
	}

	boolean _downloadDemoFirst;
	String _version = null;
	String _zipFile = null;

	boolean _isDownload = false;
	/**
	 * With a saved contents_version, the existing content is shown at once through tab 0's
	 * loadTop, a pending scheme URL is opened, and a background update check starts. Without a
	 * saved version, only the background download starts. Both paths rely on
	 * DownloadDemoBackGround refusing to run while another run is in progress.
	 */
	private void loadData() {
		_downloadDemoFirst = true;
		String tmp = null;
		try {
			tmp = CommonLib.loadPreferences(_self,
					"contents_version");
			_sys.log("load version 2 : " + tmp);
			if (tmp != null && tmp.length() > 0) {
				_downloadDemoFirst = false;
			}
		} catch (Exception e) {
		}

		if (_downloadDemoFirst == false && tmp != null && tmp.length() > 0) {
			WebActivity web = getTabActivity(0);
			web.loadTop();
			// スキームで起動された場合はそのURLを開く
			if (_sys.scheme != null) onNewIntent(getIntent());
            _sys.log("DownloadDemoBackGround>> 2");
			new DownloadDemoBackGround().start();
		} else {
            _sys.log("DownloadDemoBackGround>> 3");
			new DownloadDemoBackGround().start();
		}
	}

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. A file counts
     * as inside when its path equals the directory or starts with the directory plus a separator;
     * the separator keeps a sibling such as contents2 from matching contents. Both zip extraction
     * loops use it to skip entries that would land outside contents/.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Returns the display size in pixels, using Display.getSize from API 13 and getWidth/getHeight
     * below that.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Rebuilds the TabHost from the current Conf values. It runs at startup, after a debug project
     * is chosen and after every successful content download, so it first tears down what the
     * previous call built. In tab mode it also recreates the badge overlay. Tab activities found
     * afterwards with isCreate set are re-initialised, and the badge and progress overlays are
     * raised above the tabs.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initMain() {

		// TabHostの作成
		if (_tabHost == null) {
			_tabHost = getTabHost();
			_tabHost.setup();
		}

		// Tabを全部削除
		int num = _tabHost.getTabWidget().getChildCount();
		// Each WebActivity gets closeView before clearAllTabs, so every page can release its view.
		// A tab without a running activity throws inside the try and is skipped.
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				try {
					WebActivity web = getTabActivity(i);
                    web.closeView();
				} catch (Exception e) {
				}
			}
		}

		_tabHost.getTabWidget().removeAllViews();
		_tabHost.clearAllTabs();

        // ディバイダを透明にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The divider drawable and setShowDividers exist only from API 11; older devices keep
            // the default dividers.
            _tabHost.getTabWidget().setDividerDrawable(R.drawable.clear_color);
            _tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }

        // タブの数
		if (Conf.APP_MODE.equals("demo")) {

			// Demo mode has a single tab, tagged "0", whose indicator is sized 0 by 0. Its
			// WebActivity therefore fills the screen with no visible tab bar.
			String tag = "0";

			CustomTabContentView tab = null;

			tab = new CustomTabContentView(this, tag, R.drawable.ic_launcher,
					CustomTabContentView.LEFT);
			tab.setTag(tag);
			tab.setSize(0, 0);

			// TabSpec#setIndicatorの引数には、String(文字列)、Drawable, Viewが指定可能。
			Intent intent = new Intent().setClass(this, WebActivity.class);
			TabHost.TabSpec spec = _tabHost.newTabSpec(tag).setIndicator(tab)
					.setContent(intent);
			_tabHost.addTab(spec); // タブを追加

			_currentTab = tag;

		} else if (Conf.APP_MODE.equals("tab")) {

            // Fallback size used when the tab images cannot be read: the configured height, and a
            // 320-unit width split evenly, both passed through _sys.v2r. With 4 tabs the width is
            // v2r(80).
            int tabH = _sys.v2r(Conf.tabHeight);
            int tabW = _sys.v2r(320 / Conf.tabCount);

            // The folder saved by changeTabImage is used only if its first off image exists;
            // otherwise the tab images come from the "tab" folder.
            String tab_folder_name = CommonLib.loadPreferences(this, "tab_folder_name");
            if (tab_folder_name == null || tab_folder_name.length() < 1 || !new File(_self.getFilesDir().toString() + "/contents/web/" + tab_folder_name + "/tab_btn_1_off.png").exists()) {
                tab_folder_name = "tab";
            }

            try {
                LinearLayout tl = (LinearLayout) findViewById(R.id.tab_base_layout);
                FrameLayout fl = (FrameLayout) findViewById(android.R.id.tabcontent);
                TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
                // Removing a child and adding it back puts it last in tab_base_layout. For "top",
                // the content frame moves below the tab widget; for any other value, the widget
                // moves below the content.
                if(Conf.tabPosition.equals("top")){
                    tl.removeView(fl);
                    tl.addView(fl);
                } else {
                    tl.removeView(tw);
                    tl.addView(tw);
                }
            } catch (Exception e) {}

            if (_tabArr != null) {
                _tabArr.clear();
            }
            _tabArr = new ArrayList<CustomTabContentView>();
			// Tab i gets tag "i", the image pair tab_btn_<i+1>_off.png and tab_btn_<i+1>_on.png,
			// and an intent carrying tab_index i for its WebActivity.
			for (int i = 0; i < Conf.tabCount; i++) {
				String tag = "" + i;

                Bitmap icon_off = null;
                Bitmap icon_on = null;
                try {
                    // タブ画像を変更
                    File srcFile;
                    srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + tab_folder_name + "/tab_btn_" + (i + 1) + "_off.png");
                    FileInputStream fis = new FileInputStream(srcFile);
                    icon_off = BitmapFactory.decodeStream(fis);
                    fis.close();

                    srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + tab_folder_name + "/tab_btn_" + (i + 1) + "_on.png");
                    fis = new FileInputStream(srcFile);
                    icon_on = BitmapFactory.decodeStream(fis);
                    fis.close();

                    // Once both images are loaded, the width is the screen width split evenly, and
                    // the height keeps the on image's aspect ratio. For example, a 1080-pixel-wide
                    // screen with 4 tabs and a 160 by 100 image gives tabW 270 and tabH 100 * 270
                    // / 160 = 168. Any failure in this block leaves the v2r fallback sizes.
                    Point disp_size = getDisplaySize(getWindowManager().getDefaultDisplay());

                    tabW = disp_size.x / Conf.tabCount;
                    tabH = (icon_on.getHeight() * tabW) / icon_on.getWidth();

                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        Log.e("Error", e.getLocalizedMessage());
                    }
                }

				CustomTabContentView tab =  new CustomTabContentView(this, tag, icon_off,
						icon_on, CustomTabContentView.LEFT);

				tab.setTag(tag);
				tab.setSize(tabW, tabH);
                try{
                    // NATIVE_TAB_BACKGROUND_COLOR holds hex digits without the '#'. loadConfig
                    // accepts up to six digits, but Color.parseColor accepts only six or eight in
                    // hex form, so a shorter value throws here and the tab keeps its default
                    // background.
                    tab.setBackgroundColor(Color.parseColor("#"+Conf.NATIVE_TAB_BACKGROUND_COLOR));
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        Log.e("Error", "Unknown color for tab selected");
                    }
                }

				// TabSpec#setIndicatorの引数には、String(文字列)、Drawable, Viewが指定可能。
				Intent intent = new Intent().setClass(this, WebActivity.class);
				intent.putExtra("tab_index", i);

				TabHost.TabSpec spec = _tabHost.newTabSpec(tag)
						.setIndicator(tab).setContent(intent);
				if (spec == null) {
					_sys.log(">>>>>>>  spec is null");
				}
				_tabHost.addTab(spec); // タブを追加

				_tabArr.add(tab);
			}
            _currentTab = "0";

			// _currentTab is updated only in tab mode; in demo mode it stays "0".
			_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					_currentTab = tabId;
                    _sys.log(">>>>>>>  OnTabChanged " + tabId);
				}
			});
			int numberOfTabs = _tabHost.getTabWidget().getChildCount();
			for (int i = 0; i < numberOfTabs; i++) {
				// The touch listener returns false, so the TabHost still switches tabs. An
				// OnTouchListener runs before the view's own touch handling, which performs the
				// click, so at ACTION_UP _currentTab still names the previously selected tab.
				// Equal tags therefore mean the selected tab was tapped again, and its page
				// reloads from the top. Tapping another tab reloads it only when its
				// NATIVE_TAB_AUTO_RELOAD flag is set and its WebActivity reports it has loaded.
				_tabHost.getTabWidget().getChildAt(i)
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    _sys.log(">>>>>>>  onTouch " + (String)v.getTag());
                                }

                                if (Conf.isTabTapReload) {
									if (event.getAction() == MotionEvent.ACTION_UP) {
                                        String currentTag = (String) v.getTag();

                                        if (_currentTab.equals(currentTag)) {
											Activity tmpActivity = getCurrentActivity();
											if (tmpActivity instanceof WebActivity) {
												WebActivity webActivity = (WebActivity) tmpActivity;
												webActivity.loadTop();
											}
										} else {

                                            try {
                                                int index = Integer.parseInt(currentTag);
                                                if (Conf.tabReload[index])
                                                {
                                                    WebActivity web = getTabActivity(index);
                                                    if (web.isLoad()) {
                                                        _sys.log(">>>>>>>  auto reload " + currentTag);
                                                        web.loadTop();
                                                    }
                                                }

                                            } catch (Exception e) {

                                                _sys.log(e.toString());
                                            }
										}
									}
								}
								return false;
							}
						});
			}
            // The previous badge overlay is detached and emptied, so repeated initMain calls do
            // not stack overlays on _rootLayout.
            try {
                if (_badgeBase != null) {
                    _rootLayout.removeView(_badgeBase);
                    _badgeBase.removeAllViews();
                }
                if (_tabBadgeBgArr != null) {
                    _tabBadgeBgArr.clear();
                }
                if (_tabBadgeNumArr != null) {
                    _tabBadgeNumArr.clear();
                }
            } catch (Exception e) {}
            _tabBadgeBgArr = new ArrayList<ImageView>();
			_tabBadgeNumArr = new ArrayList<TextView>();
			_badgeBase = new RelativeLayout(this);
			_rootLayout.addView(_badgeBase, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


			for (int i = 0; i < numberOfTabs; i++) {
				ImageView badgeBg = new ImageView(this);

				badgeBg.setScaleType(ImageView.ScaleType.CENTER_CROP);


				try {
                    // バッヂ背景画像を変更
                    File srcFile;
                    srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + tab_folder_name + "/tab_badge_bg.png");
                    FileInputStream fis = new FileInputStream(srcFile);
                    Bitmap badgeBgBitmap = BitmapFactory.decodeStream(fis);
                    badgeBg.setImageBitmap(badgeBgBitmap);
                } catch (Exception e) {
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				}
                // Each badge is 20 by 20 near its tab's right edge. tmpW is 320 divided by the tab
                // count using integer division, and posX is tmpW * (i + 1) - 24, so with 4 tabs
                // the badges sit at x = 56, 136, 216 and 296. y is 2 for a top bar; otherwise it
                // is 2 units below the top of the bottom bar (baseH - tabHeight + 2).
                float tmpW = (float) (320 / Conf.tabCount);
                float posX = (tmpW) * (i + 1) - 20f - 4;
                float posY = 0;
                if(Conf.tabPosition.equals("top")) {
                    posY = 2;
                } else {
                   posY =  _sys.baseH - Conf.tabHeight + 2;
                }

				_badgeBase.addView(badgeBg,
						_sys.createParam(posX, posY, 20f, 20f));
                badgeBg.setVisibility(View.GONE);
				_tabBadgeBgArr.add(badgeBg);

				// The badge background and number start hidden; setBadge shows them and sets the
				// count.
				TextView badgeText = CommonLib.makeTextView(this, "88", _sys.fontSize(12),
						Color.WHITE, Gravity.CENTER);
				badgeText.setGravity(Gravity.CENTER);
				_badgeBase.addView(badgeText,
						_sys.createParam(posX, posY, 20f, 20f));
                badgeText.setVisibility(View.GONE);
				_tabBadgeNumArr.add(badgeText);
			}
		}

		// Tab内のUIを再設定する。
        num = _tabHost.getTabWidget().getChildCount();
		// Tab activities that report isCreate run initView again, so their UI follows the new Conf
		// values and sizes.
		_sys.log(">>>getChildCount : " + num);
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				try {
					WebActivity web = getTabActivity(i);
					if (web.isCreate) {
						web.initView();
					}
				} catch (Exception e) {
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				}
			}
		}

		if(_badgeBase != null) {
			_badgeBase.bringToFront();
		}

        _progressBase.bringToFront();

		// A message stored under the GCMIntentService preference is shown once. It is cleared
		// before the dialog, so a later initMain does not show it again.
		String tmp = null;
		try {
			tmp = CommonLib.loadPreferences(_self,
					"GCMIntentService");
		} catch (Exception e) {
		}

		if (tmp != null && tmp.length() > 0) {
			CommonLib.savePreferences(_self,
					"GCMIntentService", "");
			CommonLib.showDialog(_self, "GCM Message", tmp);
		}

		// AppCircle支援対応
		if(_sys.osVer <= _sys.APPC_TYPE_VER)
		{
			if(Conf.APPC)
			{
				if(!_isShowAppC)
				{
					_isShowAppC = true;
				}
			}
		}
	}

	/**
	 * Marks the activity inactive, tells each started tab page it is paused, and pauses any BGM
	 * track that is playing.
	 */
	public void onPause() {
		super.onPause();

        _isMainActive = false;

		if (_sys != null){
			_sys.log("Main onPause ");
		}

		// 一時停止を通知
		if (_tabHost != null) {
			int numberOfTabs = _tabHost.getTabWidget().getChildCount();
			if (numberOfTabs > 0) {
				for (int i = 0; i < numberOfTabs; i++) {
					try {
						WebActivity web = getTabActivity(i);
						web.sendPause();
					} catch (Exception e) {
					}
				}
			}
		}

		// ミュージック停止
		for (int i = 0; i < 4; i++) {
			// _bgmPaused is cleared for every track and set only for tracks that were actually
			// playing, so onResume restarts exactly those. Before loadBGM has run, _bgmTrack is
			// null and the try skips the track.
			_bgmPaused[i] = false;
			try {
				String trackId = "track" + i;
				MediaPlayer tmpMp = _bgmTrack.get(trackId);
				if (tmpMp != null) {
					if (tmpMp.isPlaying()) {
						tmpMp.pause();
						_bgmPaused[i] = true;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks the activity active, reapplies the system UI flags, restarts the BGM tracks that
	 * onPause paused, and resumes each tab page. Once tab 0 has a WebActivity, every resume also
	 * starts a content update check.
	 */
	public void onResume() {
        _isMainActive = true;

		super.onResume();

		if (_sys != null){
			_sys.log("Main onResume ");
		}

        setupSystemUiVisibility();

		// ミュージック再生
		for (int i = 0; i < 4; i++) {
			if (_bgmPaused[i] == true) {
				try {
					String trackId = "track" + i;
					MediaPlayer tmpMp = _bgmTrack.get(trackId);
					if (tmpMp != null) {
						tmpMp.start();
					}
				} catch (Exception e) {
				}
			}
			_bgmPaused[i] = false;
		}

		// 再開を通知
		if (_tabHost != null) {
			int numberOfTabs = _tabHost.getTabWidget().getChildCount();
			if (numberOfTabs > 0) {
				for (int i = 0; i < numberOfTabs; i++) {
					try {
						WebActivity web = getTabActivity(i);
						web.sendResume();
					} catch (Exception e) {
					}
				}
			}
		}

		// Tab 0 has no activity until initMain has run, so the check starts only on resumes after
		// the tabs exist. The download thread's own guard drops it while another run is active.
		WebActivity web = getTabActivity(0);
		if (web != null) {
            _sys.log("DownloadDemoBackGround>> 4");
			new DownloadDemoBackGround().start();
		}

	}
    
	/**
	 * Handles scheme launches and notification taps, and it is also called directly from initLoad,
	 * loadData and downloadEnd with the launch intent. A scheme URI's url query parameter is
	 * converted by WebActivity.localToFileUri and opened in tab 0 only if the whitelist allows it
	 * for the launch-URL scope. _sys.scheme is cleared only when tab 0 exists, so a scheme that
	 * arrives before the tabs are built is kept and replayed later.
	 */
	public void onNewIntent (Intent intent) {
        if (_sys != null){
            _sys.log("Main onNewIntent");
        }

		try {
        	String tmpScheme = intent.getDataString();

            if (_sys != null) _sys.log("onNewIntent scheme >> " + tmpScheme);

            if (tmpScheme != null) {
                _sys.scheme = tmpScheme;
                WebActivity web = getTabActivity(0);
                if (web != null) {
                    if (_sys != null) _sys.log("onNewIntent scheme open !!!");

                    Uri uri = Uri.parse(tmpScheme);
                    String launchUrl = null;

                    try {
                        // getQueryParameter throws UnsupportedOperationException for opaque URIs
                        // (a scheme followed by text with no "//"), and that case is treated like
                        // a missing parameter.
                        launchUrl = uri.getQueryParameter("url");
                    } catch (UnsupportedOperationException ex) {
                        launchUrl = null;
                    } catch (NullPointerException ex) {
                        launchUrl = null;
                    }

                    if (launchUrl != null) {
                        uri = WebActivity.localToFileUri(_self, Uri.parse(launchUrl));
                        if (uri != null && Whitelist.getSharedInstance().isAllowedUrl(
                                uri.toString(), Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
                            tabSelect(0);
                            web.openUrl(uri.toString());
                        }
                    }


                    _sys.scheme = null;
                }
            }
        } catch (Exception e) { }

        // PUSH通知での起動の場合Intentのデータを確認
        try {
            String tmp = intent.getStringExtra("start_param");
            // A notification url with the update scheme only starts a content check. Any other url
            // is opened in tab 0 after the same whitelist check used for scheme launches.
            if ("FromNotification".equals(tmp)) {
                tmp = intent.getStringExtra("url");
                if (tmp != null) {
                    // URLのスキーマで判断する。
                    if ("update".equalsIgnoreCase(Uri.parse(tmp).getScheme())) {
                        // アップデート処理のみ動かす
                        _sys.log("DownloadDemoBackGround>> 5");
                        new DownloadDemoBackGround().start();
                    }   else {
                        // 通知のURLを開く
                        WebActivity web = getTabActivity(0);
                        if (web != null && Whitelist.getSharedInstance().isAllowedUrl(tmp, Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
                            tabSelect(0);
                            web.openUrl(tmp);
                        }
                    }
                }
            }
        } catch (Exception e) { }
	}

	/**
	 * Refreshes the status bar height and display metrics, forwards the change to the current
	 * tab's WebActivity, and re-centres the progress bar using initView's 260 by 15 geometry. Each
	 * step fails quietly if the views are not built yet.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        _sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
        _sys.statusBarH = _sys.statusBarHSave;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _sys.initDisplayMetrics(metrics);

        try {
            WebActivity web = (WebActivity) getCurrentActivity();
            web.onConfigurationChanged(newConfig);
        }
        catch(Exception e) {}
		
		try {
            _progressBase.updateViewLayout(_progressBar, _sys.createParam((_sys.baseW - 260f) / 2, (_sys.baseH - 15f) / 2 + 20f, 260f, 15f));
        }
		catch(Exception e) {}
	}

	/**
	 * Callable from any thread: the work is posted to _handler, so the overlay changes on the UI
	 * thread. Null or empty text clears the label.
	 */
	private void startProgress(final String text) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (text != null && text.length() > 0) {
					_progressText.setText(text);
				} else {
					_progressText.setText("");
				}
				_progressBase.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Clears _isDownload at once on the calling thread, which releases the guard in
	 * DownloadDemoBackGround, and hides the overlay later on the UI thread.
	 */
	private void stopProgress() {
		_isDownload = false;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_progressBase.setVisibility(View.GONE);
			}
		});
	}

	LinearLayout _downloadErrorBase;

    /**
     * From API 16, builds one set of system UI flags from Conf. Full screen hides the status bar
     * and sets statusBarH to 0; otherwise the saved height is restored. The navigation bar flag
     * follows IS_HIDE_SYSTEM_UI_NAVIGATION_BAR, and from API 19 sticky or plain immersive mode is
     * added. setSystemUiVisibility replaces all flags, so a call with every Conf flag off clears
     * earlier hiding, and onResume calls it again to restore the flags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupSystemUiVisibility()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decor = getWindow().getDecorView();
            int visibilityFlag = 0;
            if (Conf.IS_FULL_SCREEN) {
                visibilityFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                _sys.statusBarH = 0;
            } else {
                _sys.statusBarH = _sys.statusBarHSave;
            }
            if (Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR) {
                visibilityFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE) {
                    visibilityFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    visibilityFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
            }
            decor.setSystemUiVisibility(visibilityFlag);
        }
    }

	/**
	 * Resets Conf to its defaults and loads the whitelist. It then applies the <property> entries
	 * from the downloaded config XML, but only when both the file and a saved contents_version
	 * exist. Afterwards it derives APP_MODE, builds the slide-menu list, and applies full screen
	 * and orientation. It re-reads display metrics at the end because full screen and orientation
	 * change the window.
	 */
	private void loadConfig() {

		// 初期設定
        Conf.IS_FULL_SCREEN = false;
        Conf.IS_ORIENTATION_PORTRAIT = true;
        Conf.IS_ORIENTATION_LANDSCAPE = false;
        Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
        Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = false;

        // Whitelist.load runs on every call, including before any content exists.
        Whitelist.getSharedInstance().load(this, _self.getFilesDir());

        XmlPullParser xmlPullParser = Xml.newPullParser();
		String path = _self.getFilesDir().toString()
				+ "/contents/web/applican-config.xml";
		File file = new File(path);

		String contents_version = CommonLib.loadPreferences(_self, "contents_version");

        String slideMenuDefaultImages = "";
        String slideMenuDefaultUrls = "";
        int slideMenuDefaultCount = 0;

		// UserAgent
		Conf.WEBVIEW_USER_AGENT = null;

		// HardwareBack (default true)
		Conf.isHardwareBack = true;

        // インライン再生
        Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;

        // The tab and slide-menu defaults are reset only inside this branch. Without content,
        // those Conf fields keep whatever values they already had.
        if (file.exists() && contents_version != null && contents_version.length() > 0) {

			Conf.isTabBar = false;
			Conf.tabHeight = 50;
			Conf.isTabTapReload = true;
            // tabReload and tabUrl are cleared for every slot before parsing. Only properties
            // present in this file then enable a reload or set a URL.
            for (int i = 0; i < Conf.tabReload.length; i++) {
                Conf.tabReload[i] = false;
                Conf.tabUrl[i] = null;
            }
			Conf.tabDefaultUrl = null;
			Conf.isSlideMenu = false;
			Conf.slideMenuPosition = "top";
			Conf.slideMenuWidth =80;
			Conf.slideMenuHeight = 40;
			Conf.slideMenuInfo = new JSONArray();
			Conf.slideMenuInfoOrg = new JSONArray();
            Conf.isSlideMenuDefaultReset = false;

			try {
				FileReader filereader = new FileReader(file);
				xmlPullParser.setInput(filereader);

				int eventType = xmlPullParser.getEventType();
				String tagName = "";
                String attribute = "";
				String value;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						tagName = xmlPullParser.getName().trim().toLowerCase();
                        attribute = "";
                        if (xmlPullParser.getAttributeCount() > 0)
                        {
                            attribute = xmlPullParser.getAttributeValue(0).trim().toUpperCase();
                        }
                        break;

					case XmlPullParser.TEXT:
						// value is trimmed and lower-cased for comparisons. Entries whose case
						// matters, such as URLs, the user agent, file names and the colour,
						// re-read getText() to keep their original case.
						value = xmlPullParser.getText().trim().toLowerCase();

                        if (value.length() == 0) break;

                        // Properties are matched on the first attribute's value, upper-cased,
                        // whatever that attribute is named.
                        if (tagName.equals("property")) {
                            if (attribute.equals("NATIVE_TAB_BAR")) {
                                if (value.equals("true")) {
                                    Conf.isTabBar = true;
                                } else {
                                    Conf.isTabBar = false;
                                }
                            }  else if (attribute.equals("NATIVE_TAB_COUNT")) {
                                try {
                                    int count = Integer.parseInt(value);
                                    // A tab count above Conf.MAX_NATIVE_TABS_ALLOWED is lowered to
                                    // that maximum. A non-numeric value leaves the previous count.
                                    if (count > Conf.MAX_NATIVE_TABS_ALLOWED) count = Conf.MAX_NATIVE_TABS_ALLOWED;
                                    Conf.tabCount = count;
                                } catch (Exception e) {
                                }
                            }  else if (attribute.equals("NATIVE_TAB_URL1")) {
                                Conf.tabUrl[0] = xmlPullParser.getText().trim();
                            }  else if (attribute.equals("NATIVE_TAB_URL2")) {
                                Conf.tabUrl[1] = xmlPullParser.getText().trim();
                            }  else if (attribute.equals("NATIVE_TAB_URL3")) {
                                Conf.tabUrl[2] = xmlPullParser.getText().trim();
                            }  else if (attribute.equals("NATIVE_TAB_URL4")) {
                                Conf.tabUrl[3] = xmlPullParser.getText().trim();
                            }  else if (attribute.equals("NATIVE_TAB_URL5")) {
                                Conf.tabUrl[4] = xmlPullParser.getText().trim();
                            }  else if (attribute.equals("NATIVE_TAB_DEFAULT_URL")) {
                                Conf.tabDefaultUrl = xmlPullParser.getText().trim();
                            }
                            else if(attribute.equals("NATIVE_TAB_POSITION")) {
                                Conf.tabPosition=xmlPullParser.getText().trim().toLowerCase();
                            }
                            else if (attribute.equals("NATIVE_TAB_HEIGHT")) {
                                try {
                                    Conf.tabHeight = Integer.parseInt(value);
                                } catch (Exception e) {
                                }
                            } else if (attribute.equals("NATIVE_TAB_TAP_RELOAD")) {
                                if (value.equals("false")) {
                                    Conf.isTabTapReload = false;
                                } else {
                                    Conf.isTabTapReload = true;
                                }
                            } else if (attribute.equals("NATIVE_TAB_AUTO_RELOAD1")) {
                                if (value.equals("true")) Conf.tabReload[0] = true;
                            } else if (attribute.equals("NATIVE_TAB_AUTO_RELOAD2")) {
                                if (value.equals("true")) Conf.tabReload[1] = true;
                            } else if (attribute.equals("NATIVE_TAB_AUTO_RELOAD3")) {
                                if (value.equals("true")) Conf.tabReload[2] = true;
                            } else if (attribute.equals("NATIVE_TAB_AUTO_RELOAD4")) {
                                if (value.equals("true")) Conf.tabReload[3] = true;
                            } else if (attribute.equals("NATIVE_TAB_AUTO_RELOAD5")) {
                                if (value.equals("true")) Conf.tabReload[4] = true;
                            } else if (attribute.equals("STATUS_BAR")) {
                                // STATUS_BAR is inverted: "true" keeps the status bar visible, and
                                // any other value turns full screen on.
                                if (value.equals("true")) {
                                	Conf.IS_FULL_SCREEN = false;
                                } else {
                                	Conf.IS_FULL_SCREEN = true;
                                }
                            } else if (attribute.equals("SCREEN_ORIENTATION_PORTRAIT")) {
                                if (value.equals("true")) {
                                	Conf.IS_ORIENTATION_PORTRAIT = true;
                                } else {
                                	Conf.IS_ORIENTATION_PORTRAIT = false;
                                }
                            } else if (attribute.equals("SCREEN_ORIENTATION_LANDSCAPE")) {
                                if (value.equals("true")) {
                                	Conf.IS_ORIENTATION_LANDSCAPE = true;
                                } else {
                                	Conf.IS_ORIENTATION_LANDSCAPE = false;
                                }
                            } else if (attribute.equals("GOOGLE_ANALYTICS_TRACKING")) {
                                if (value.equals("true")) {
                                }
                            } else if (attribute.equals("GOOGLE_ANALYTICS_TRACKING_ID")) {
                                value = xmlPullParser.getText().trim();
                            } else if (attribute.equals("GOOGLE_ANALYTICS_DISPATCH_PERIOD")) {
                                try {
                                    value = value.trim();
                                    int icount = Integer.parseInt(value);
                                } catch (Exception e) {
                                }
                            } else if(attribute.equals("NATIVE_SLIDE_MENU")) {
                                if (value.equals("true")) {
                                    Conf.isSlideMenu = true;
                                } else {
                                    Conf.isSlideMenu = false;
                                }
					        } else if (attribute.equals("NATIVE_SLIDE_MENU_DEFAULT_RESET")) {
                                if (value.equals("true")) {
                                    Conf.isSlideMenuDefaultReset = true;
                                } else {
                                    Conf.isSlideMenuDefaultReset = false;
                                }
					        } else if(attribute.equals("NATIVE_SLIDE_MENU_POSITION")) {
                                Conf.slideMenuPosition = xmlPullParser.getText().trim().toLowerCase();
					        } else if(attribute.equals("NATIVE_SLIDE_MENU_WIDTH")) {
				                try {
                                    Conf.slideMenuWidth = Integer.parseInt(value);
				                } catch (Exception e) {
				                }
                            } else if(attribute.equals("NATIVE_SLIDE_MENU_HEIGHT")) {
				                try {
                                    Conf.slideMenuHeight = Integer.parseInt(value);
				                } catch (Exception e) {
				                }
                            } else if(attribute.equals("NATIVE_SLIDE_MENU_DEFAULT_COUNT")) {
				                try {
                                    slideMenuDefaultCount = Integer.parseInt(value);
				                } catch (Exception e) {
				                }
                            } else if(attribute.equals("NATIVE_SLIDE_MENU_DEFAULT_IMAGES")) {
								slideMenuDefaultImages = xmlPullParser.getText().trim();
                            } else if(attribute.equals("NATIVE_SLIDE_MENU_DEFAULT_URLS")) {
								slideMenuDefaultUrls = xmlPullParser.getText().trim();
							} else if (attribute.equals("WEBVIEW_USER_AGENT")) {
								Conf.WEBVIEW_USER_AGENT = xmlPullParser.getText().trim();
							} else if (attribute.equals("WEBVIEW_HARDWARE_BACK_BUTTON")) {
								// The hardware back button stays enabled for any value except
								// "false".
								if (!value.equals("false")) {
                                    Conf.isHardwareBack = true;
								} else {
                                    Conf.isHardwareBack = false;
								}
								_sys.log("isHardwareBack " + Conf.isHardwareBack);
							} else if (attribute.equals("STATUS_BAR_OVERLAY")) {
								// This method only sets STATUS_BAR_OVERLAY to true; it does not
								// reset it to false.
								if (value.equals("true")) {
                                    Conf.STATUS_BAR_OVERLAY = true;
								}
                            } else if (attribute.equals("STATUS_BAR_STYLE")) {
                            // 処理なし
                            } else if (attribute.equals("SYSTEM_UI_NAVIGATION_BAR")) {
                                // A "true" SYSTEM_UI_NAVIGATION_BAR keeps the navigation bar, so
                                // the hide flag is its negation.
                                Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = !value.equals("true");
                            } else if (attribute.equals("SYSTEM_UI_KEEP_IMMERSIVE")) {
                                Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = value.equals("true");
                            } else if (attribute.equals("MEDIA_PLAYBACK_REQUIRES_USER_ACTION")) {
                                Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = value.equals("true");
                            } else if (attribute.equals("BEACON_CONFIG_FILENAME")) {
                                Conf.BEACON_CONFIG_FILENAME = xmlPullParser.getText().trim();
							} else if (attribute.equals("NATIVE_TAB_BACKGROUND_COLOR")) {
                                String color = xmlPullParser.getText().trim();
                                // Only hex digits, at most six characters, are stored. The value
                                // keeps its case, and initMain adds the '#' prefix.
                                if (color.matches("[0-9A-Fa-f]+") && color.length() <= 6){
                                    Conf.NATIVE_TAB_BACKGROUND_COLOR = color;
                                }
                            }
						}
						break;
					}

					eventType = xmlPullParser.next();
				}
				filereader.close();

			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }

		// A native tab bar forces tab mode, portrait only and no slide menu, overriding the
		// orientation and slide-menu properties read above.
		if (Conf.isTabBar) {
			Conf.APP_MODE = "tab";
            Conf.IS_ORIENTATION_PORTRAIT = true;
            Conf.IS_ORIENTATION_LANDSCAPE = false;
			Conf.isSlideMenu = false;
		} else {
			Conf.APP_MODE = "demo";
		}
		
		if(Conf.isSlideMenu) {
			// 保存済みを確認
			String tmp = CommonLib.loadPreferences(this, "slideMenuInfo");
			// A slide menu saved in preferences takes precedence. The config defaults are used
			// when nothing is saved, when the saved text does not parse, or when the saved array
			// is empty.
			if(tmp != null && tmp.length() > 0) {
				try {
					Conf.slideMenuInfo = new JSONArray(tmp);
				} catch(Exception e) {}
			}
	        
			boolean isSaveSlideMenuInfo = true;
			
			if(Conf.slideMenuInfo == null || Conf.slideMenuInfo.length() < 1) {
				isSaveSlideMenuInfo = false;
				Conf.slideMenuInfo = new JSONArray();
			}
			
	        // 新しい値は、画像とURLはデフォルト値を優先する。orgで保存.
	        try{
	        	// Defaults pair images and URLs by index from comma-separated lists, up to
	        	// NATIVE_SLIDE_MENU_DEFAULT_COUNT, skipping indices missing from either list. For
	        	// example, count 3 with images "a,b" and urls "x,y,z" builds two entries. Each
	        	// built entry goes into slideMenuInfoOrg; slideMenuInfo and the saved preference
	        	// receive them only when no saved menu existed.
	        	String[] images = slideMenuDefaultImages.split(",");
                String[] urls = slideMenuDefaultUrls.split(",");
                for (int i = 0; i < slideMenuDefaultCount;i++){
                	if (images.length > i && urls.length > i) {
                		JSONObject obj = new JSONObject();
                    	obj.put("image",images[i]);
                    	obj.put("url", urls[i]);
                    	Conf.slideMenuInfoOrg.put(obj);
                    	if(!isSaveSlideMenuInfo) {
                    		Conf.slideMenuInfo.put(obj);
                    	}
                	}
                }
                if(!isSaveSlideMenuInfo) {
                	CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
                }
            }catch(Exception e){
               _sys.log(e.toString());
            }
	        
	        // バージョンが変更されたか確認
	        String version = CommonLib.loadPreferences(_self, "contents_version");
	        _sys.log("load version 5 : " + version);
	        
	        // With DEFAULT_RESET on, the saved menu is replaced by the defaults when the content
	        // version differs from the one stored on the previous call. The first call only stores
	        // the version, because no earlier value exists yet.
	        if(Conf.isSlideMenuDefaultReset){
		        try{
				    String tmp2 = CommonLib.loadPreferences(_self, "slideMenuDefaultResetVersion");
				    if(tmp2 != null && tmp2.length() > 0) {
				        if(tmp2.equals(version) == false) {
				            _sys.log(">>>>>>>>SlideMenuDefaultReset!!!");
				            // Resetするように上書き
				            Conf.slideMenuInfo = new JSONArray(Conf.slideMenuInfoOrg.toString());
				            CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
				        }
				    }
		        }catch(Exception e){
		        	_sys.log(e.toString());
		        }
	        }
	        // The version is stored on every call while the slide menu is on. The reset therefore
	        // happens once per content version.
	        CommonLib.savePreferences(this, "slideMenuDefaultResetVersion", version);
		}

        // Below API 16, full screen is set through window flags. From API 16,
        // setupSystemUiVisibility applies the flags and adjusts statusBarH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (Conf.IS_FULL_SCREEN) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                _sys.statusBarH = 0;
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                _sys.statusBarH = _sys.statusBarHSave;
            }
        } else {
            setupSystemUiVisibility();
        }

        // 画面の向き
        if (Conf.IS_ORIENTATION_PORTRAIT && Conf.IS_ORIENTATION_LANDSCAPE) {
            // Both orientations allowed gives sensor rotation, landscape alone gives landscape,
            // and every other combination, including neither, gives portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (Conf.IS_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 表示サイズを再取得する
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _sys.initDisplayMetrics(metrics);
    }

	/**
	 * Posts to the UI thread so worker threads can call it. The panel is raised above the tab
	 * content and the other overlays.
	 */
	public void showDownloadError() {
		_handler.post(new Runnable() {
			public void run() {
				_downloadErrorBase.setVisibility(View.VISIBLE);
				_rootLayout.bringChildToFront(_downloadErrorBase);
			}
		});
	}
	
	boolean _isShowError = false;
	/**
	 * _isShowError is set on the calling thread before the dialog is posted. A call made while a
	 * dialog is still open is therefore dropped, which keeps repeated download failures to a
	 * single dialog. Pressing OK or cancelling the dialog clears the flag.
	 */
	public void showErrorDialog(final String title, final String message) {
		if (_isShowError == false) {
			_isShowError = true;
			
			this._handler.post(new Runnable() {
				@Override
				public void run() {

					// アラートダイアログのビルダークラスをインスタンス化
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							_self);

					alertDialogBuilder.setTitle(title);

					alertDialogBuilder.setMessage(message);

					alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									_isShowError = false;
								}
							});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							_isShowError = false;
						}
					});

					// アラートダイアログのビルダークラスからアラートダイアログのインスタンスを取得
					AlertDialog alertDialog = alertDialogBuilder.show();
				}
			});
		}
	}

	/**
	 * Handles results from the web view, debug, AR and billing activities. Choosing a debug
	 * project clears the saved content version and the content folder, then repeats loadConfig,
	 * initMain and initLoad, so the following load behaves like a first download. Cancelling the
	 * debug picker finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == REQUEST_CODE_WEB_VIEW) {
			if (Conf.APP_MODE.equals("demo")) {
				finish();
			}
		} 
		else if(requestCode == REQUEST_CODE_AR)
		{
            try {
            	Bundle extras = intent.getExtras();
            	String filePath = extras.getString("filePath");
            } catch (Exception e) {}
		}
		else if (requestCode == REQUEST_CODE_DEBUG) {
			if (resultCode == RESULT_OK) {
        		Bundle extras = intent.getExtras();
        	    _debugSelectId = extras.getString("projectId");
        	    _debugSelectName = extras.getString("projectName");
        	    
        	    // コンテンツバージョンをクリア
        	    CommonLib.savePreferences(_self,
						"contents_version", "");

        	    // 現在のコンテンツをクリア
        	    try {
                	File dir = new File(_self.getFilesDir()
                			.toString() + "/contents/web/");
                	CommonLib.deleteFile(dir);
        		} catch (Exception e) {
        			_sys.log(e.getMessage());
        		}

        		_backProjectsBase.setVisibility(_backProjectsBase.VISIBLE);
        		
        		// 設定ファイルを読み込み
        		loadConfig();

        		// 画面の初期化
        		initMain();
        		
        		initLoad();
			} else {
				_sys.log("cancel");
				finish();
			}
		} else if(requestCode == REQUEST_CODE_PURCHASE) {
			
			// A billing result counts as a purchase only with RESULT_OK, response code 0 and
			// purchase data present. The data JSON gains os "android", isRestore false, purchaseId
			// from orderId and receipt from purchaseToken. The token is also stored under the
			// order id, so finishPurchase can consume it by purchaseId.
			int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            
            if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
        		try {
        			JSONObject jo = new JSONObject(purchaseData);
        			String orderId = null;
        			String purchaseToken = null;
        			
        			try { orderId = jo.getString("orderId"); } catch(Exception e) {}
        			try { purchaseToken = jo.getString("purchaseToken"); } catch(Exception e) {}
        			
        			// purchaseTokenをreceiptとして追加
        			jo.put("os", "android");
        			jo.put("isRestore", false);
        			
        			if (orderId != null) {
        				jo.put("purchaseId", orderId);
        			}
        			if (purchaseToken != null) {
        				jo.put("receipt", purchaseToken);
        			}
        			_purchaseTokenMap.put(orderId, purchaseToken);
        			
        			sendMakePurchaseSuccess(jo.toString());
        		} catch (JSONException e) {
        			_sys.log("Failed to parse purchase data.");
        			e.printStackTrace();
        			sendMakePurchaseError(PurchaseError.UNKNOWN_ERROR, WebActivity.esc(e.toString()));
        		}
            } else if (resultCode == RESULT_CANCELED) {
            	// A user cancel maps to PurchaseError.CANCELED (4). Any other outcome reports
            	// UNKNOWN_ERROR with the numeric response code in the message.
            	sendMakePurchaseError(PurchaseError.CANCELED, "CANCELED");
            } else {
            	String message = WebActivity.esc("RESPONSE_CODE:" + responseCode);
            	sendMakePurchaseError(PurchaseError.UNKNOWN_ERROR, message);
            }
		}
	}

	/**
	 * Delivers a result only while a makePurchase call is waiting (_purchaseCallWeb set by
	 * PurchaseThread), then clears it, so each purchase answers its page once. The message is
	 * escaped with WebActivity.esc because it goes inside a single-quoted JavaScript string.
	 */
	private void sendMakePurchaseError(int code, String message) {
		if (_purchaseCallWeb != null) {
			String script = "javascript:applican.purchase._makePurchaseError(" +
					"{code:" + code + ",message:'" + WebActivity.esc(message) + "'}" +
					");";
			_purchaseCallWeb.sendResponse(script);
			_purchaseCallWeb = null;
		}
	}
	
	/**
	 * message is inserted unquoted as a JavaScript object literal, so it must already be JSON
	 * text, as produced by JSONObject.toString in onActivityResult.
	 */
	private void sendMakePurchaseSuccess(String message) {
		if (_purchaseCallWeb != null) {
			String script = "javascript:applican.purchase._makePurchaseSuccess(" + message + ");";
			_purchaseCallWeb.sendResponse(script);
			_purchaseCallWeb = null;
		}
	}

    ImageView _imgPfSplash = null;
	
	/**
	 * 画像をタッチを遮るスプラッシュとして表示する
	 */
	public void showPfSplash(Bitmap img) {
		
		// The touch listener returns true for every touch, so the image takes all input meant for
		// the views beneath it until hidePfSplash removes it.
		try {
			_imgPfSplash = new ImageView(this);

			_imgPfSplash.setImageBitmap(img);
		    _imgPfSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
			_imgPfSplash.setOnTouchListener(new View.OnTouchListener() {
	    		public boolean onTouch(View v, MotionEvent event) {
	    			return true;
	    		}
	    	});
			_rootLayout.addView(_imgPfSplash, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			
		} catch(Exception ex) {
		}
	}
	
	/**
	 * 表示中のスプラッシュを削除する
	 */
	public void hidePfSplash() {
		try {
			_rootLayout.removeView(_imgPfSplash);
			_imgPfSplash = null;
		} catch(Exception e) {}
	}

    /**
     * Id of the only options-menu entry, which opens VersionActivity.
     */
    private static final int MENU_ID_MENU1 = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, R.string.LabelVersion);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_MENU1:
                Intent intent = new Intent(_self, VersionActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	public void openTab(int tab, String url) {
		openTab(tab, url, false);
	}

	/**
	 * tab is 1-based and must lie in 1..Conf.tabCount; outside tab mode nothing happens. Unless
	 * isMoveOnly is set, the url is opened in that tab except when it starts with "?" or its query
	 * begins right after the last slash. For "news/?id=3" the last slash is at 4 and the "?" at 5,
	 * so only the tab switches. A non-null url without "?" is opened.
	 */
	public void openTab(int tab, String url, boolean isMoveOnly) {
		try {
			
			if (Conf.APP_MODE.equals("tab")) {
				if (tab >= 1 && tab <= Conf.tabCount) {
                    tabSelect(tab - 1);
					if (! isMoveOnly) {
						int last_slash = url.lastIndexOf("/");
						int queryStart = url.indexOf("?");
						if (queryStart != 0 && last_slash + 1 != queryStart) {
							WebActivity web = getTabActivity(tab - 1);
							web.openUrl(url);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * tab is 1-based. A count of zero or less hides the badge, and counts above 99 show as 99, so
	 * setBadge(2, 150) shows "99" on the second tab. An index outside the badge lists, or lists
	 * that were never built, throws and is logged.
	 */
	public void setBadge(int tab, int num) {

        _sys.log(">>setBadge " + tab + ", " + num);

		try {

			ImageView badgeBg = _tabBadgeBgArr.get(tab - 1);
			TextView badgeNum = _tabBadgeNumArr.get(tab - 1);

			int n = num;
            if (n <= 0) {
                badgeBg.setVisibility(View.GONE);
                badgeNum.setVisibility(View.GONE);
            } else {
                if (n > 99) n = 99;
                badgeBg.setVisibility(View.VISIBLE);
                badgeNum.setVisibility(View.VISIBLE);
                badgeNum.setText("" + n);
            }
		} catch (Exception e) { _sys.log(e.toString()); }
	}

	/**
	 * Swaps the tab and badge images for those in contents/web/<folder>. Each tab whose images
	 * loaded, and every tab widget child's height, is set to the v2r fallback size. The folder is
	 * saved as tab_folder_name, which initMain reads on its next run, only when every image
	 * loaded. Nothing happens unless the native tab bar is on.
	 */
	public void changeTabImage(String folder)  {
		
		if (Conf.isTabBar) {

            boolean isSuccess;

            isSuccess = true;

            int tabH = _sys.v2r(Conf.tabHeight);
            int tabW = _sys.v2r(320 / Conf.tabCount);

            for (int i = 0; i < Conf.tabCount; i++) {
				try {
					// タブ画像を変更
					File srcFile;
					srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/tab_btn_" + (i + 1) + "_off.png");
			    	FileInputStream fis = new FileInputStream(srcFile);
			    	Bitmap icon_off = BitmapFactory.decodeStream(fis);
			    	fis.close();

			    	srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/tab_btn_" + (i+1) + "_on.png");
					fis = new FileInputStream(srcFile);
			    	Bitmap icon_on = BitmapFactory.decodeStream(fis);
			    	fis.close();
					CustomTabContentView tab = _tabArr.get(i);
					tab.setTabImage(this, icon_off, icon_on);
                    tab.setSize(tabW, tabH);
				} catch (Exception e) {
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
                    isSuccess = false;
				}
				try {
					// バッヂ背景画像を変更
					File srcFile;
					srcFile = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/tab_badge_bg.png");
			    	FileInputStream fis = new FileInputStream(srcFile);
			    	Bitmap badgeBgBitmap = BitmapFactory.decodeStream(fis);
			    	fis.close();
					ImageView badgeBg = _tabBadgeBgArr.get(i);
					badgeBg.setImageBitmap(badgeBgBitmap);
				} catch (Exception e) {
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
                    isSuccess = false;
				}
			}

            // タブビューの基盤サイズを変更
            TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
            int tab_count = tw.getChildCount();
            for (int i = 0; i < tab_count; i++) {
                View v = tw.getChildTabViewAt(i);
                v.getLayoutParams().height = tabH;
            }
			if (isSuccess) {
                // タブフォルダを保存
		    	CommonLib.savePreferences(this, "tab_folder_name", folder);
			}
		}
	}

	/**
	 * Loads BGM tracks 0 to 3 from entries that have track and src. It returns 0 on success, 1 at
	 * the first failing entry and 2 for a track outside 0..3; entries before a failing one stay
	 * loaded. A player already on the same track is stopped and released first. prepare is
	 * synchronous, so the call blocks until each source is ready.
	 */
	public int loadBGM(JSONArray list, URL baseUrl) {
		
		int result = 0;
		if (_bgmTrack == null) {
			_bgmTrack = new HashMap<String, MediaPlayer>();
		}
		
		MediaPlayer tmpMp = null;
		
		int cnt = list.length();
		for (int i = 0; i < cnt; i++) {
			try {
				JSONObject dic = list.getJSONObject(i);
				int track = dic.getInt("track");
				String trackId = "track" + track;
				
				if (track >= 0 && track <= 3) {
				} else {
					result = 2;
					return result;
				}
				
				try {
					tmpMp = _bgmTrack.get(trackId);
					if (tmpMp != null) {
						tmpMp.stop();
						tmpMp.reset();
						tmpMp.release();
						_bgmTrack.remove(trackId);
					}
				} catch (Exception e) {}

				// A src not starting with "http" is resolved against baseUrl. If the result is
				// still not http, it is opened as a local file through the URL's path. A relative
				// src under an http base becomes an http URL and is streamed through
				// setDataSource(src).
				String src = dic.getString("src");
				String path = "";
				if (src.startsWith("http") == false) {
					URL newURL = new URL(baseUrl, src);
					src = newURL.toString();
					path = newURL.getPath();
				}

				_sys.log(src);

				tmpMp = new MediaPlayer();
				if (src.startsWith("http") == false) {
					File file = new File(path);
					FileInputStream fis = new FileInputStream(file);
					tmpMp.setDataSource(fis.getFD());
					fis.close();
				} else {
					tmpMp.setDataSource(src);
				}
                tmpMp.prepare();
				if (tmpMp != null) {
					_bgmTrack.put(trackId, tmpMp);
				} else {
					result = 1;
					return result;
				}
				
			} catch (Exception e) {
				_sys.log(e.toString());
				// On failure the half-built player is released, unless it has already been stored
				// in _bgmTrack.
				if (tmpMp != null && !_bgmTrack.containsValue(tmpMp)) tmpMp.release(); // the new player that failed
				result = 1;
				return result;
			}
		}
		
		return result;
	}

	/**
	 * Loads sound effects for tracks 0 to 11 into a shared 12-stream SoundPool, then blocks until
	 * every load has reported back. It returns 0 when all loaded and 2 for a track outside 0..11.
	 * It returns 1 for a bad entry, for a load error reported by the callback, or when loads are
	 * still pending at the end of the wait. Loading a track again unloads its previous sample and
	 * resets its volume to 1.0 and its stream id to -1.
	 */
	public int loadSE(JSONArray list, URL baseUrl) {
		
		int result = 0;
		if (_seSoundPool == null) {
			_seSoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
			_seSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0) {
						_sys.log("LoadComplete " + sampleId + "," + status);
					} else {
						_sys.log("LoadError " + sampleId + "," + status);
						_seLoadError += 1;
					}
					// Each completion, successful or not, lowers the pending count. Errors are
					// counted separately so the wait loop can stop at the first one.
					_seLoadCount += -1;
				}
			});
		}
		if (_seTrack == null) {
			_seTrack = new HashMap<String, Integer>();
		}
		
		int sound_id;
		
		int cnt = list.length();
		// The pending count starts at the number of entries. An empty list sets it to 0, so the
		// wait below ends after a single 50 ms sleep and returns 0.
		_seLoadCount = cnt;
		_seLoadError = 0;

		for (int i = 0; i < cnt; i++) {
			try {
				JSONObject dic = list.getJSONObject(i);
				int track = dic.getInt("track");
				String trackId = "track" + track;
				
				if (track >= 0 && track <= 11) {
				} else {
					result = 2;
					return result;
				}
				
				try {
					Integer tmpSe = _seTrack.get(trackId);
					if (tmpSe != null) {
						sound_id = tmpSe;
						_seSoundPool.unload(sound_id);
						_seTrack.remove(trackId);
					}
				} catch (Exception e) {}

				String src = dic.getString("src");
				if (src.startsWith("http") == false) {
					URL newURL = new URL(baseUrl, src);
					src = newURL.toString();
				}
				// SoundPool.load takes a file system path, so a resolved file: URL has its scheme
				// prefix removed.
				if (src.startsWith("file:")) {
					src = src.replaceAll("file://", "");
					src = src.replaceAll("file:", "");
				}

				sound_id = _seSoundPool.load(src, 1);
				_seTrack.put(trackId, sound_id);
				_seVolume[track] = 1.0f;
				_seStreamId[track] = -1;
			} catch (Exception e) {
				_sys.log(e.toString());
				result = 1;
				return result;
			}
		}
		for (int i = 0; i < 2000; i++) { // 50ms*2000 = 100sec
            try { Thread.sleep(50); } catch (Exception e) {}
			if (_seLoadError > 0) {
				result = 1;
				return result;
			}
			if (_seLoadCount <= 0) {
				break;
			}
		}
		if (_seLoadError > 0 || _seLoadCount > 0) {
			result = 1;
		} else {
			result = 0;
		}
		
		return result;
	}

	/**
	 * Dispatches a sound command from the page by method name. options carries track and, where
	 * relevant, loop or volume. Volume arrives as 0 to 100 and is divided by 100, so 50 becomes
	 * 0.5. Unknown method names do nothing, and any exception, such as a missing option or a track
	 * outside the arrays, is logged.
	 */
	public void gameSoundFunc(String method, JSONObject options) {
		
		MediaPlayer tmpMp;
		Integer tmpSe;
		
		try {
			if (method.equals("playBGM")) {
				
				int track = options.getInt("track");
				String trackId = "track" + track;
				boolean loopFlg = options.getBoolean("loop");

				tmpMp = _bgmTrack.get(trackId);
				if (tmpMp != null) {
					tmpMp.setLooping(loopFlg);
					tmpMp.start();
				}

			} else if (method.equals("stopBGM")) {
				
				int track = options.getInt("track");
				String trackId = "track" + track;
				
				tmpMp = _bgmTrack.get(trackId);
				if (tmpMp != null) {
					if (tmpMp.isPlaying()) {
						tmpMp.pause();
					}
					// Stopping is a pause plus a seek to the start, so the player stays prepared
					// and playBGM can start it again without another loadBGM.
					tmpMp.seekTo(0);
				}
			} else if (method.equals("pauseBGM")) {
				
				int track = options.getInt("track");
				String trackId = "track" + track;
				
				tmpMp = _bgmTrack.get(trackId);
				if (tmpMp != null) {
					if (tmpMp.isPlaying()) {
						tmpMp.pause();
					}
				}
			} else if (method.equals("setBGMVolume")) {
				
				int track = options.getInt("track");
				String trackId = "track" + track;
				float volume = (float)options.getInt("volume") / 100.0f;

				tmpMp = _bgmTrack.get(trackId);
				if (tmpMp != null) {
					tmpMp.setVolume(volume, volume);
				}
			} else if (method.equals("stopAllBGM")) {
			    
				Set<String> keys = _bgmTrack.keySet();
				Iterator<String> iterator = keys.iterator();
				String key;
			    while (iterator.hasNext()){
			    	try {
			    		key = iterator.next();
						tmpMp = _bgmTrack.get(key);
						if (tmpMp != null) {
							if (tmpMp.isPlaying()) {
								tmpMp.pause();
							}
							tmpMp.seekTo(0);
						}
					} catch (Exception e) {
			    	}
			    }
				// Clearing _bgmPaused keeps the next onResume from restarting the tracks stopped
				// here.
				for (int i = 0; i < 4; i++) {
						_bgmPaused[i] = false;
				}

			} else if (method.equals("releaseAllBGM")) {
			    
				Set<String> keys = _bgmTrack.keySet();
				Iterator<String> iterator = keys.iterator();
				String key;
				while (iterator.hasNext()){
					try {
						key = iterator.next();
						tmpMp = _bgmTrack.get(key);
						if (tmpMp != null) {
							if (tmpMp.isPlaying()) {
								tmpMp.stop();
							}
							tmpMp.reset();
							tmpMp.release();
						}
					} catch (Exception e) {
						_sys.log(e.toString());
					}
				}
				_bgmTrack.clear();
				for (int i = 0; i < 4; i++) {
						_bgmPaused[i] = false;
				}
				
			} else if (method.equals("playSE")) {

				int track = options.getInt("track");
				String trackId = "track" + track;

				tmpSe = _seTrack.get(trackId);
				if (tmpSe != null) {
				    // The stream id of the last play is kept per track, so stopSE and setSEVolume
				    // act on that playback.
				    _seStreamId[track] = _seSoundPool.play(tmpSe, _seVolume[track], _seVolume[track], 0, 0, 1.0f);
				}

			} else if (method.equals("stopSE")) {

				int track = options.getInt("track");
				String trackId = "track" + track;

				tmpSe = _seTrack.get(trackId);
				if (tmpSe != null) {
				    _seSoundPool.stop(_seStreamId[track]);
				}

			} else if (method.equals("setSEVolume")) {
				
				int track = options.getInt("track");
				String trackId = "track" + track;
				float volume = (float)options.getInt("volume") / 100.0f;

                // The volume is stored first, so later playSE calls use it, and is then applied to
                // the track's last stream.
                _seVolume[track] = volume;
				tmpSe = _seTrack.get(trackId);
				if (tmpSe != null) {
					_seSoundPool.setVolume(_seStreamId[track], volume, volume);
				}

			} else if (method.equals("stopAllSE")) {
			    
				int cnt = _seStreamId.length;
				for (int i = 0; i < cnt; i++) {
				    _seSoundPool.stop(_seStreamId[i]);
				}

			} else if (method.equals("releaseAllSE")) {
			    
				int cnt = _seStreamId.length;
				for (int i = 0; i < cnt; i++) {
				    _seSoundPool.stop(_seStreamId[i]);
				}
				
				Set<String> keys = _seTrack.keySet();
				Iterator<String> iterator = keys.iterator();
				String key;
			    while (iterator.hasNext()){
			    	try {
			    		key = iterator.next();
						tmpSe = _seTrack.get(key);
						if (tmpSe != null) {
						    _seSoundPool.unload(tmpSe);
						}
					} catch (Exception e) {
			    	}
			    }
				_seTrack.clear();
				
				// After release the pool is set to null. The next loadSE creates a new one;
				// sound-effect commands before that throw and are logged.
				_seSoundPool.release();
				_seSoundPool = null;

			}
		} catch (Exception e) {
			_sys.log(e.toString());
		}
	}
	
	/**
	 * Forwards the id to the WebActivity of the selected tab, if there is one.
	 */
	public void receivedPopinfoId(String popinfoId) {
		WebActivity web = (WebActivity) this.getCurrentActivity();

		if(web != null) {
			web.receivedPopinfoId(popinfoId);
		}
	}
	
	/**
	 * Maps order ids to purchase tokens, filled by completed purchases and restores.
	 * finishPurchase looks up the token to consume and removes the entry on success.
	 */
	HashMap<String, String> _purchaseTokenMap = new HashMap<String, String>();
	/**
	 * The page waiting for a makePurchase result. It is set just before the purchase screen starts
	 * and cleared by sendMakePurchaseSuccess or sendMakePurchaseError.
	 */
	WebActivity _purchaseCallWeb = null;
	
	/**
	 * Runs the billing request on a new PurchaseThread, so the caller is not blocked while the
	 * service calls run.
	 */
	public void purchaseExec(String method, JSONObject options, int callbackId, WebActivity web) {
		PurchaseThread pt = new PurchaseThread(method, options, callbackId, web);
		pt.start();
	}

	/**
	 * Runs one billing command (getProducts, makePurchase, finishPurchase or restorePurchase)
	 * against mService using billing API version 3. It answers by sending a JavaScript call to the
	 * requesting WebActivity. Each known method replies with a success or error call, except a
	 * purchase screen that was started, whose result arrives later in onActivityResult.
	 */
	public class PurchaseThread extends Thread {
		
		String method;
		JSONObject options;
		int callbackId;
		WebActivity web;
	
		public PurchaseThread(String method, JSONObject options, int callbackId, WebActivity web) {
			super();
			
			this.method = method;
			this.options = options;
			this.callbackId = callbackId;
			this.web = web;
		}
		
		public void run() {
			_sys.log(">>>>>" + method);
			
			if (method.equals("getProducts")) {
				try {
					
					JSONArray productIds = options.getJSONArray("productIds");
					String productType = options.getString("productType");
					
					ArrayList<String> skuList = new ArrayList<String> ();
					int len = productIds.length();
					for (int i = 0; i < len; i++) {
						String productId = productIds.getString(i);
						skuList.add(productId);
					}
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), productType, querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");

					// A non-zero RESPONSE_CODE still produces a success call, with an empty
					// product array.
					JSONArray output = new JSONArray();
					
					if (response == 0) {
						
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						
						// Each DETAILS_LIST entry is a JSON string. Only productId, price, title
						// (sent as name) and description are passed on, plus os "android".
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String productId = object.getString("productId");
							String price = object.getString("price");
							String name = object.getString("title");
							String description = object.getString("description");
							_sys.log("productId " + productId + ", price " + price + ">>" + object.toString());

							JSONObject dic = new JSONObject();
							dic.put("productId", productId);
							dic.put("price", price);
							dic.put("name", name);
							dic.put("description", description);
							dic.put("os", "android");

							output.put(dic);
						}
					}

					String script = "javascript:applican.purchase._getProductsSuccess(" + output.toString() + ");";
					web.sendResponse(script);
					
				} catch (Exception e) {
					_sys.log(e.toString());

		        	String script = "javascript:applican.purchase._getProductsError(" +
		        			"{code:0,message:'" + WebActivity.esc(e.toString()) + "'}" +
		        			");";
					web.sendResponse(script);
				}
			} else if (method.equals("makePurchase")) {
		
				try {
					String productId = options.getString("productId");
					String productType = options.getString("productType");

					// On code 0, the returned PendingIntent launches the purchase screen, and its
					// result is handled in onActivityResult under REQUEST_CODE_PURCHASE.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
							productId, productType, "developerPayload");
					
					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					if (responseCode == 0) {
						
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						_purchaseCallWeb = web;
						startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, 
							    new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							    Integer.valueOf(0));

					} else if (responseCode == 7) {
						// Response code 7 becomes PurchaseError.ALREADY_OWNED. Codes 3 to 6 and 8
						// are named in the message, and any other code reports "CODE:" plus the
						// number; all of these use UNKNOWN_ERROR.
						String script = "javascript:applican.purchase._makePurchaseError(" +
		        				"{code:" + PurchaseError.ALREADY_OWNED + ",message:'ALREADY_OWNED'}" +
		        				");";
						web.sendResponse(script);

					} else {
						String message = "CODE:" + responseCode;
						if (responseCode == 3) {
							message = "UNAVAILABLE";
						} else if (responseCode == 4) {
							message = "ITEM_UNAVAILABLE";
						} else if (responseCode == 5) {
							message = "DEVELOPER_ERROR";
						} else if (responseCode == 6) {
							message = "ERROR";
						} else if (responseCode == 8) {
							message = "ITEM_NOT_OWNED";
						}
						String script = "javascript:applican.purchase._makePurchaseError(" +
		        				"{code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + message + "'}" +
		        				");";
						web.sendResponse(script);
					}
					
				} catch (Exception e) {
					_sys.log(e.toString());

		        	String script = "javascript:applican.purchase._makePurchaseError(" +
		        			"{code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'}" +
		        			");";
					web.sendResponse(script);
				}
			} else if (method.equals("finishPurchase")) {
		
				String orderId = null;
				String receipt = null;
				try { orderId = options.getString("purchaseId"); } catch (Exception e) {}
				try { receipt = options.getString("receipt"); } catch (Exception e) {}
				int response = -1;
				
				try {
					// A purchaseId is consumed with the token stored for it; without one, the
					// receipt is used as the token directly. With neither, response stays -1 and
					// the page gets UNKNOWN_ERROR with "CODE:-1". Code 0 reports success and drops
					// the stored token, and code 8 reports NOT_OWNED.
					if (orderId != null) {
                        String token = _purchaseTokenMap.get(orderId);
                        response = mService.consumePurchase(3, getPackageName(), token);
					} else if (receipt != null) {
                        response = mService.consumePurchase(3, getPackageName(), receipt);
                    }
					if (response == 0) {
			        	String script;
						_purchaseTokenMap.remove(orderId);
			        	script = "javascript:applican.purchase._finishPurchaseSuccess('" + orderId + "');";
						web.sendResponse(script);
					} else if (response == 8) {
		        		String script = "javascript:applican.purchase._finishPurchaseError(" +
		        						"{code:" + PurchaseError.NOT_OWNED + ",message:'NOT_OWNED'}" +
		        						");";
						web.sendResponse(script);
					} else {
		        		String script = "javascript:applican.purchase._finishPurchaseError(" +
		        						"{code:" + PurchaseError.UNKNOWN_ERROR + ",message:'CODE:" + response + "'}" +
		        						");";
						web.sendResponse(script);
					}
				} catch (Exception e) {
					_sys.log(e.toString());

					String script = "javascript:applican.purchase._finishPurchaseError(" +
        						"{code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'}" +
        						");";
					web.sendResponse(script);
				}
			} else if (method.equals("restorePurchase")) {
		
				
                // A failure to query owned items is reported at once as a restore error.
                Bundle ownedItems = null;
                int response;
                try {
                    String productType = options.getString("productType");
                    ownedItems = mService.getPurchases(3, getPackageName(), productType, null);
                    response = ownedItems.getInt("RESPONSE_CODE");
                } catch (Exception e) {
                    sendRestorePurchaseSuccessError(PurchaseError.UNKNOWN_ERROR, e.getLocalizedMessage());
                    return;
                }

				JSONObject jo;
				JSONArray output = new JSONArray();
				
				// Owned items and their purchase data are paired by index. Each data JSON is
				// extended like a new purchase but with isRestore true, and its token is stored
				// for finishPurchase. A non-zero response code gives a success call with an empty
				// array.
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				if (response == 0) {
				    
				    int ownedSKUSize = 0;
				    if (ownedSkus != null) ownedSKUSize = ownedSkus.size();

		            try {
			            for (int j = 0; j < ownedSKUSize; j++) {
			                String purchaseData;
			                
			                if (purchaseDataList != null) {
			                	purchaseData = purchaseDataList.get(j);
			                } else {
			                	// Without a data list, the entry parses an empty string, which
			                	// JSONObject rejects, so the whole restore is reported as an
			                	// error.
			                	purchaseData = "";
			                }
			                
			                jo = new JSONObject(purchaseData);
		        			String orderId = null;
		        			String purchaseToken = null;

		        			try { orderId = jo.getString("orderId"); } catch(Exception e) {}
		        			try { purchaseToken = jo.getString("purchaseToken"); } catch(Exception e) {}
		        			
		        			jo.put("isRestore", true);
		        			jo.put("os", "android");
		        			
		        			if (orderId != null) {
		        				jo.put("purchaseId", orderId);
		        			}
		        			if (purchaseToken != null) {
		        				jo.put("receipt", purchaseToken);
		        			}

			                output.put(jo);

			    			_purchaseTokenMap.put(orderId, purchaseToken);
			            }
		        	} catch (Exception e) {
						sendRestorePurchaseSuccessError(PurchaseError.UNKNOWN_ERROR, e.getLocalizedMessage());
						return;
					}
		        }
				sendRestorePurchaseSuccess(output.toString());
			}
		}
		
		/**
		 * The message is escaped because it lands inside a single-quoted JavaScript string. The
		 * success payload is a JSON array and goes in unquoted.
		 */
		private void sendRestorePurchaseSuccessError(int code, String message) {
			String script;
			script = "javascript:applican.purchase._restorePurchaseError(" +
							"{code:" + code + ",message:'" + WebActivity.esc(message) + "'}" +
							");";
			web.sendResponse(script);
		}
		
		private void sendRestorePurchaseSuccess(String message)
        {
			String script;
			script = "javascript:applican.purchase._restorePurchaseSuccess(" + message + ");";
			web.sendResponse(script);
		}
	}
	
    /**
     * Codes 1 and 2 equal the failure values returned by loadBGM and loadSE.
     */
    private class GameSoundError {
    	public static final int INVALID_DATA = 1;
    	public static final int ILLEGAL_TRACK = 2;
    	public static final int NOW_LOADING = 3;
    	@SuppressWarnings("unused")
		public static final int UNKNOWN_ERROR = 4;
	}
	
	/**
	 * Error codes placed in the code field of the purchase error calls sent to the page.
	 */
	private class PurchaseError {
		public static final int UNKNOWN_ERROR = 0;
		@SuppressWarnings("unused")
		public static final int INVALID_ARGUMENT = 1;
		@SuppressWarnings("unused")
		public static final int BUSY = 2;
		@SuppressWarnings("unused")
		public static final int NOT_SUPPORTED = 3;
		public static final int CANCELED = 4;
		public static final int ALREADY_OWNED = 5;
		public static final int NOT_OWNED = 6;
	}

	/**
	 * Background check and fetch of the web content. It runs only while the activity is active and
	 * no other run has set _isDownload; stopProgress clears that flag again. When AUTO_UPDATE is
	 * on or no content version is saved, it either unpacks the bundled asset zip or uses
	 * Conf.ZIP_URL in three steps. Mode=Auth returns a session id, Mode=Info returns JSON with
	 * Version and ZIPFile, and Mode=Download, fetched by DownloadTask, returns the zip.
	 */
	class DownloadDemoBackGround extends Thread {
		public void run() {
			// Testing and setting _isDownload under the activity's lock stops two runs started
			// close together, for example from loadData and onResume, from both getting past this
			// point.
			synchronized (MainActivity.this) {
				if (_isMainActive == false || _isDownload) {
					return;
				}

				_isDownload = true;
			}
			// The retry panel is hidden on the UI thread at the start of each run that gets past
			// the guard.
			_handler.post(new Runnable() {
				public void run() {
					_downloadErrorBase.setVisibility(View.GONE);
				}
			});
			// session_id is reset so that a failed Auth step below shows up as null.
			session_id = null;

			// _downloadDemoFirst is true when no contents_version is saved. It decides whether the
			// progress overlay appears, whether failures raise the retry panel, and whether a
			// newer version downloads directly or asks the user first.
			_downloadDemoFirst = true;
			String tmp = null;
			try {
				tmp = CommonLib.loadPreferences(_self,
						"contents_version");
                _sys.log("load version 3 : " + tmp);

				if (tmp != null && tmp.length() > 0) {
					_downloadDemoFirst = false;
				}
			} catch (Exception e) {
			}

			if (Conf.AUTO_UPDATE || _downloadDemoFirst == true) {

				_handler.post(new Runnable() {
					public void run() {
						_progressBar.setProgress(0);
					}
				});

				String outputDir = _self.getFilesDir().toString()
						+ "/contents/";

				if (_downloadDemoFirst) {
					startProgress(getResources().getString(
							R.string.LabelNowgettingthedata));
				}

				// セッションIDを取得
				String sReturn = null;
				String sUrl = Conf.ZIP_URL;
				int ut;
				String tmpHash;
                boolean isLoadLocalFirst = false;

				// ローカルから読み込み
				if (Conf.LOAD_LOCAL) {
					// Bundled content is preferred only when loaded_local is missing, not a number
					// or negative, because it then parses to a value below 0. In that case a
					// LOCAL_VERSION of -1 or more passes, and the server is only asked whether it
					// has something newer. Once loaded_local holds a version of 0 or more, the
					// server path is taken.
					tmp = CommonLib.loadPreferences(
							_self, "loaded_local");
					int local_version = -1;
					int unzipped_version = -1;
					try {
						local_version = Integer.valueOf(Conf.LOCAL_VERSION);
					} catch (NumberFormatException e) {
					}
					try {
						unzipped_version = Integer.valueOf(tmp);
					} catch (NumberFormatException e) {
					}
					if (local_version >= unzipped_version && unzipped_version < 0) {
						isLoadLocalFirst = true;
					} else {
						isLoadLocalFirst = false;
					}
				}

			// The loop body runs at most once and only serves as a block to break out of. A failed
			// Auth or Info step, or an unreadable reply, keeps the bundled zip; only a server
			// Version greater than LOCAL_VERSION switches to the server. With LOCAL_VERSION "5", a
			// server Version "7" selects the server, while "5" or an unparseable value keeps the
			// bundle.
			while(true) {
				if (isLoadLocalFirst == false) {
					break;
				}

				// hash is the MD5 of the uuid, the current Unix time in seconds and APP_KEY joined
				// together, and ut carries the same time, so the key itself is not in the URL.
				// Parameters are added with "&" when ZIP_URL already has a query, otherwise with
				// "?".
				ut = (int) (System.currentTimeMillis() / 1000L);
				tmpHash = CommonLib.md5(_sys.uuid + ut
						+ Conf.APP_KEY);
				_sys.log(">>hash:" + tmpHash);

				if (Conf.ZIP_URL.indexOf("?") > 0) {
					sUrl += "&Mode=Auth&uuid=" + _sys.uuid + "&ut="
							+ ut + "&hash=" + tmpHash;
				} else {
					sUrl += "?Mode=Auth&uuid=" + _sys.uuid + "&ut="
							+ ut + "&hash=" + tmpHash;
				}
				_sys.log(sUrl);

				try {
					byte[] data = CommonLib.http2data(sUrl);
					session_id = new String(data);
					_sys.log(">>session_id:" + new String(data));
				} catch (Exception e) {
					_sys.log(e.getMessage());
				}

				tmp = session_id;

				// A session id shorter than 2 or longer than 100 characters is treated as a failed
				// reply.
				if (tmp == null || tmp.length() < 2 || tmp.length() > 100) {
					break;
				}

				sUrl = Conf.ZIP_URL;
				if (Conf.ZIP_URL.indexOf("?") > 0) {
					sUrl += "&Mode=Info&uuid=" + _sys.uuid + "&sesid="
							+ session_id;
				} else {
					sUrl += "?Mode=Info&uuid=" + _sys.uuid + "&sesid="
							+ session_id;
				}
				_sys.log(sUrl);

				try {
					// Uses cookie policy null and 30-second connect and read timeouts, and
					// attaches basic credentials for the URL's host and port when Conf.basicId is
					// set. Only status codes below 400 are read, and the body lines are joined
					// without newlines.
					objHttp = new DefaultHttpClient();
					objHttp.getParams().setParameter(
							ClientPNames.COOKIE_POLICY, null);

					HttpParams params = objHttp.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);

					HttpGet objGet = new HttpGet(sUrl);
					if (Conf.basicId.length() > 0) {
						URI uri = objGet.getURI();
						objHttp.getCredentialsProvider().setCredentials(
								new AuthScope(uri.getHost(), uri.getPort()),
								new UsernamePasswordCredentials(Conf.basicId, Conf.basicPw));
					}
					HttpResponse objResponse = objHttp.execute(objGet);
					_sys.log(">>>" + objResponse.getStatusLine().getStatusCode());
					if (objResponse.getStatusLine().getStatusCode() < 400) {
						InputStream objStream = objResponse.getEntity()
								.getContent();
						InputStreamReader objReader = new InputStreamReader(
								objStream);
						BufferedReader objBuf = new BufferedReader(objReader);
						StringBuilder objJson = new StringBuilder();
						String sLine;
						while ((sLine = objBuf.readLine()) != null) {
							objJson.append(sLine);
						}
						sReturn = objJson.toString();
						objStream.close();
					}
				} catch (IOException e) {
					_sys.log(e.getMessage());
				}

				_sys.log(">>>1" + sReturn);

				if (sReturn == null || sReturn.length() < 5)
				{
					break;
				}

				int currentVersion = 0;
				int newVersion = 0;

				try {
					_sys.log(">>>2" + sReturn);
					JSONObject jsonObject = new JSONObject(sReturn);

					String tmpVersion = jsonObject.getString("Version");
					_sys.log(">>>>>" + tmpVersion + ", "
							+ Conf.LOCAL_VERSION);

					try {
						currentVersion = Integer
								.parseInt(Conf.LOCAL_VERSION);
						newVersion = Integer.parseInt(tmpVersion);
					} catch (Exception e) {
					}
					if (newVersion > currentVersion) {
						isLoadLocalFirst = false;
					}
				} catch (Exception e) {
                    break;
				}

                break;
			}

			// The asset contents/web.zip is unpacked into files/contents/, skipping entries whose
			// canonical path leaves that folder. Directories are created as needed, and each file
			// is copied in 1 KB chunks.
			if (isLoadLocalFirst) {

				InputStream objStream = null;

				try {
					AssetManager assetManager = getResources().getAssets();
					objStream = assetManager
							.open("contents/web.zip");
					_sys.log(">>>available:" + objStream.available());
				} catch (Exception e) {
				}

				try {
					ZipEntry ze = null;

					// zipファイルの読み込み。
					ZipInputStream zin = new ZipInputStream(objStream);
					String outputPath = "";

					// zipファイルの解凍
					while ((ze = zin.getNextEntry()) != null) {
						String name = ze.getName();

						outputPath = outputDir + name;
						if (!isInsideDir(new File(outputDir), new File(outputPath))) {
							zin.closeEntry();
							continue;
						}
						if (ze.isDirectory()) {
							File dir = new File(outputPath);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							zin.closeEntry();
							continue;
						}

						File file = new File(outputPath);
						File dir = file.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(file));

						byte[] buffer = new byte[1024];
						int len;
						while ((len = zin.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						zin.closeEntry();

						out.close();
					}
					zin.close();
				} catch (FileNotFoundException ex) {
					_sys.log(ex.getMessage());
				} catch (IOException ex) {
					_sys.log(ex.getMessage());
				} catch (Exception e) {
				}
				stopProgress();

				// 終了処理
				if (isLoadLocalFirst) {
					// loaded_local is written here and again by downloadEnd, which also stores
					// _version as contents_version.
					_version = Conf.LOCAL_VERSION;
					CommonLib.savePreferences(
							_self, "loaded_local", Conf.LOCAL_VERSION);
				}
				downloadEnd();
			} else {

				// Server path: the same Auth and Info steps as above. A session or Info failure
				// shows the error dialog and retry panel only on a first download; an update check
				// just ends with the overlay stopped.
				sUrl = Conf.ZIP_URL;

				ut = (int) (System.currentTimeMillis() / 1000L);
				tmpHash = CommonLib.md5(_sys.uuid + ut
						+ Conf.APP_KEY);
				_sys.log(">>hash:" + tmpHash);

				if (Conf.ZIP_URL.indexOf("?") > 0) {
					sUrl += "&Mode=Auth&uuid=" + _sys.uuid + "&ut="
							+ ut + "&hash=" + tmpHash;
				} else {
					sUrl += "?Mode=Auth&uuid=" + _sys.uuid + "&ut="
							+ ut + "&hash=" + tmpHash;
				}
				_sys.log(sUrl);

				try {
					byte[] data;
					data = CommonLib.http2data(sUrl);
					session_id = new String(data);
					_sys.log(">>session_id:" + new String(data));
				} catch (Exception e) {
					_sys.log(e.getMessage());
				}

				tmp = session_id;

				if (tmp == null || tmp.length() < 2 || tmp.length() > 100) {
					// エラー
					stopProgress();

					// エラー
					if (_downloadDemoFirst) {
						showError();
						showDownloadError();
					}
				} else {
					sUrl = Conf.ZIP_URL;
					if (Conf.ZIP_URL.indexOf("?") > 0) {
						sUrl += "&Mode=Info&uuid=" + _sys.uuid
								+ "&sesid=" + session_id;
					} else {
						sUrl += "?Mode=Info&uuid=" + _sys.uuid
								+ "&sesid=" + session_id;
					}
					_sys.log(sUrl);

					try {
						objHttp = new DefaultHttpClient();
						objHttp.getParams().setParameter(
								ClientPNames.COOKIE_POLICY,
								null);

						HttpParams params = objHttp.getParams();
						HttpConnectionParams.setConnectionTimeout(params, 30000);
						HttpConnectionParams.setSoTimeout(params, 30000);

						HttpGet objGet = new HttpGet(sUrl);
						if (Conf.basicId.length() > 0) {
							URI uri = objGet.getURI();
							objHttp.getCredentialsProvider().setCredentials(
									new AuthScope(uri.getHost(), uri.getPort()),
									new UsernamePasswordCredentials(Conf.basicId, Conf.basicPw));
						}
						HttpResponse objResponse = objHttp.execute(objGet);

						if(_isHttpCancel) {
							stopProgress();
							return;
						}

						_sys.log(">>>" + objResponse.getStatusLine().getStatusCode());
						if (objResponse.getStatusLine().getStatusCode() < 400) {
							InputStream objStream = objResponse.getEntity()
									.getContent();
							InputStreamReader objReader = new InputStreamReader(
									objStream);
							BufferedReader objBuf = new BufferedReader(
									objReader);
							StringBuilder objJson = new StringBuilder();
							String sLine;
							while ((sLine = objBuf.readLine()) != null) {
								objJson.append(sLine);
							}

							sReturn = objJson.toString();
							objStream.close();
						}
					} catch (IOException e) {
						_sys.log(e.getMessage());
					}

					_sys.log(">>>>>" + sReturn);

					if (sReturn == null || sReturn.length() < 5) {
						// エラー
						stopProgress();

						if (_downloadDemoFirst) {

							// エラー
							showError();

							showDownloadError();
						}
					} else {
						try {
							_sys.log(sReturn);
							JSONObject jsonObject = new JSONObject(sReturn);

							// The Info JSON must contain both Version and ZIPFile. If either is
							// missing, the run ends with the overlay stopped and an error dialog,
							// even during an update check.
							_version = jsonObject.getString("Version");
							_zipFile = jsonObject.getString("ZIPFile");
						} catch (Exception e) {
							// エラー
							stopProgress();

							// エラー
							showError();
							return;
						}

						// With content present, a server Version numerically greater than the
						// saved one makes the app ask the user. Yes clears contents_version and
						// starts a new run, which then acts as a first download and fetches the
						// zip. A version that does not parse counts as 0, so an unparseable saved
						// version never triggers the prompt.
						if (_downloadDemoFirst == false) {

							String version = CommonLib
									.loadPreferences(_self,
											"contents_version");
                            _sys.log("load version 4 : " + version);

							int currentVersion = 0;
							int newVersion = 0;

							try {
								currentVersion = Integer.parseInt(version);
								newVersion = Integer.parseInt(_version);
							} catch (Exception e) {
							}

							if (newVersion > currentVersion) {
								_handler.post(new Runnable() {
									public void run() {

										// アラートダイアログのビルダークラスをインスタンス化
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												_self);

										alertDialogBuilder.setTitle(getResources().getString(R.string.LabelInformation));

										alertDialogBuilder.setMessage(getResources().getString(R.string.LabelPleaseupdatethecontents));

										alertDialogBuilder
												.setPositiveButton(getResources().getString(R.string.LabelButtonYes),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																CommonLib
																		.savePreferences(
																				_self,
																				"contents_version",
																				"");
                                                                _sys.log("DownloadDemoBackGround>> 0");
																new DownloadDemoBackGround()
																		.start();
															}
														}).setNegativeButton(getResources().getString(R.string.LabelButtonCancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
															}
														});

										// アラートダイアログのビルダークラスからアラートダイアログのインスタンスを取得
										AlertDialog alertDialog = alertDialogBuilder
												.show();
									}
								});
							}
							// stopProgress clears _isDownload before the user can answer the
							// dialog, so the run started by Yes gets past the guard.
							stopProgress();
						} else {

							// On a first download, a non-empty ZIPFile starts the Mode=Download
							// fetch. An empty one ends with the error dialog and the retry panel.
							if (_zipFile != null
									&& _zipFile.length() >= 1) {
								startProgress(getResources().getString(
										R.string.LabelNowgettingthedata));

								sUrl = Conf.ZIP_URL;
								if (Conf.ZIP_URL.indexOf("?") > 0) {
									sUrl += "&Mode=Download&uuid="
											+ _sys.uuid + "&sesid="
											+ session_id;
								} else {
									sUrl += "?Mode=Download&uuid="
											+ _sys.uuid + "&sesid="
											+ session_id;
								}
								_sys.log(sUrl);

								_isHttpCancel = false;

								// zipファイルを削除
								try {
									// Any old web.zip is deleted and contents/ created before the
									// fetch starts.
									File file = new File(_self
											.getFilesDir()
											.toString()
											+ "/contents/web.zip");
									CommonLib.deleteFile(file);
								} catch (Exception e) {
									_sys.log(e.getMessage());
								}

								// フォルダが無ければ作成
								try {
									File dir = new File(outputDir);
									if (!dir.exists()) {
										dir.mkdirs();
									}
								} catch (Exception e) {
									_sys.log(e.getMessage());
								}

								final String fUrl = sUrl;
								// The AsyncTask is created and executed on the UI thread through
								// _handler, as AsyncTask.execute requires.
								_handler.post(new Runnable() {
									public void run() {
										Integer result = Integer.valueOf(0);
										DownloadTask task = new DownloadTask(
												fUrl);
										task.execute(result);
									}
								});
							} else {
								stopProgress();

								// エラー
								if (_downloadDemoFirst) {
									showError();

									showDownloadError();
								}
							}
						}
					}
				}
			}

			}
		}

		/**
		 * Runs on the UI thread and counts the presence of contents/web/index.html as success. On
		 * success it saves _version as both contents_version and loaded_local, re-reads the config
		 * and clears each tab's web view. It then rebuilds the tabs, loads tab 0's top page, opens
		 * any pending scheme URL and deletes web.zip. On failure it shows the error dialog, plus
		 * the retry panel on a first download.
		 */
		private void downloadEnd() {
			_handler.post(new Runnable() {
				public void run() {

					File file = new File(_self.getFilesDir()
							.toString() + "/contents/web/index.html");
					if (file != null && file.exists()) {
						CommonLib
								.savePreferences(
										_self,
										"contents_version",
										_version);
						CommonLib
								.savePreferences(
										_self,
										"loaded_local",
										_version);

						// loadConfig must run before initMain, because the new config can change
						// APP_MODE, the tab count and the tab settings that initMain builds from.
						loadConfig();

                        int numberOfTabs = _tabHost.getTabWidget().getChildCount();
                        if (numberOfTabs > 0) {
                            for (int i = 0; i < numberOfTabs; i++) {
                                try {
                                    WebActivity web = getTabActivity(i);
                                    web.clearWebView();
                                } catch (Exception e) {}
                            }
                        }

						initMain();

						WebActivity web = getTabActivity(0);
						if (web != null) {
							web.loadTop();
                            _sys.log("WebActivity loadTop 2");
							// スキームで起動された場合はそのURLを開く
							if (_sys.scheme != null) onNewIntent(getIntent());
						}

						try {
							File dir = new File(_self
									.getFilesDir()
									.toString()
									+ "/contents/web.zip");
							CommonLib.deleteFile(dir);
						} catch (Exception e) {
							_sys.log(e.getMessage());
						}
					} else {
						showError();
						if (_downloadDemoFirst) {
							showDownloadError();
						}
					}
				}
			});
		}

		private void showError() {
			showErrorDialog(
					getResources().getString(R.string.LabelError), getResources()
							.getString(R.string.LabelUnabletogetthecontents));
		}

		/**
		 * Fetches the content zip into contents/web.zip.tmp. Inside doInBackground it then renames
		 * the file, replaces contents/web with the zip's entries and calls downloadEnd. A HEAD
		 * request first sets the progress bar's maximum from Content-Length, and each chunk read
		 * raises the progress.
		 */
		private class DownloadTask extends
				AsyncTask<Integer, Integer, Integer> {

			long callbackId;
			String source = "";
			String target = "";
			Integer downloadFileSize = Integer.valueOf(0);
			Integer downloadFileSizeCount = Integer.valueOf(0);

			public DownloadTask(String _downloadSource) {
				source = _downloadSource;
				target = _self.getFilesDir().toString()
						+ "/contents/" + "web" + ".zip";
			}

			public boolean abort() {
				cancel(false);
				return true;
			}

			@Override
			protected void onPreExecute() {

			}

			// バックグラウンド処理
			@Override
			protected Integer doInBackground(Integer... params) {
				int result = 0;
				HttpURLConnection con = null;
				FileOutputStream fo = null;
				InputStream is = null;
				URL url = null;
				boolean downloadResult = false;
				boolean downloadCancel = false;

				// A leftover temp file is deleted and a fresh one created, so the append-mode
				// stream below starts from an empty file.
				File tmpFile = new File(target + ".tmp");
				if(tmpFile.exists()) {
					try {
					tmpFile.delete();
					} catch (Exception e) {}
				}

				int sReadByte = 0; // 読み込んだサイズ
				byte[] buffReadBytes = new byte[4096];
				downloadFileSize = Integer.valueOf(0);
				downloadFileSizeCount = Integer.valueOf(0);
				File file = new File(target + ".tmp");

				// ファイルがなければ作成
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					// Basic認証対応
					if (Conf.basicId.length() > 0) {
						// Basic credentials are installed as the process-wide default
						// Authenticator, which HttpURLConnection consults when the server asks for
						// credentials.
						Authenticator.setDefault(new Authenticator() {
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(
										Conf.basicId, Conf.basicPw.toCharArray());
							}
						});
					}

					// ファイルサイズ取得
					url = new URL(source);
					con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("HEAD");
					con.connect();
					// Only a 200 reply to HEAD sets the size; any other reply leaves it at 0 for
					// the progress maximum.
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						downloadFileSize = con.getContentLength();
					}
					_handler.post(new Runnable() {
						public void run() {
							_progressBar.setMax(downloadFileSize);
						}
					});
					try {
						con.disconnect();
					} catch (Exception e) {
					}

					// ファイルダウンロード
					url = new URL(source);
					con = (HttpURLConnection) url.openConnection();
					con.setReadTimeout(20000);
					con.setConnectTimeout(20000);
					con.setRequestMethod("GET");
					con.connect();

					int responseCode = con.getResponseCode();
					// Both 200 and 206 are accepted. Any other code leaves downloadResult false,
					// which leads to the failure branch in finally.
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
						is = con.getInputStream();
						fo = new FileOutputStream(file, true);

						sReadByte = is.read(buffReadBytes);

						while (sReadByte!=-1) {
							// 先頭4バイトをzipのシグネチャで上書きする
							if(downloadFileSizeCount < 1) {
								// Only the first buffer is patched, because downloadFileSizeCount
								// is still 0 at that point; later chunks are written as received.
								buffReadBytes[0] = (byte)80;
								buffReadBytes[1] = (byte)75;
								buffReadBytes[2] = (byte)3;
								buffReadBytes[3] = (byte)4;
							}

							fo.write(buffReadBytes, 0, sReadByte);

							downloadFileSizeCount = downloadFileSizeCount + sReadByte;
							publishProgress(downloadFileSizeCount);

							// Cancellation is checked after each written chunk. A cancelled
							// download deletes the temp file without showing an error.
							if (isCancelled()) {
								downloadResult = false;
								downloadCancel = true;
								break;
							}
							
							sReadByte = is.read(buffReadBytes);
						}
						downloadResult = true;
					}
				} catch (MalformedURLException e) {
					_sys.log(e.toString());
					downloadResult = false;
				} catch (ProtocolException e) {
					_sys.log(e.toString());
					downloadResult = false;
				} catch (SocketException e) {
					_sys.log(e.toString());
					downloadResult = false;
				} catch (IOException e) {
					_sys.log(e.toString());
					downloadResult = false;
				} finally {
					// All cleanup and the follow-up work run in finally, so they also happen after
					// an IOException. Closing a stream that was never opened throws, and that
					// exception is ignored.
					try {
						fo.close();
					} catch (Exception e) {
					}
					try {
						is.close();
					} catch (Exception e) {
					}
					try {
						con.disconnect();
					} catch (Exception e) {
					}

					// Only a complete, uncancelled download is renamed and unpacked. downloadEnd
					// then judges success by whether web/index.html exists after extraction.
					if (true == downloadResult && !downloadCancel) {

						File srcFile = new File(target + ".tmp");
						File newFile = new File(target);

						srcFile.renameTo(newFile);

						FileInputStream objStream = null;

						try {
				    		objStream = new FileInputStream(_self.getFilesDir().toString() + "/contents/web.zip");
				    		_sys.log(">>>available:" + objStream.available());

				    	} catch (Exception e) {
				    		_sys.log(e.getMessage());
				    	}
				    	
						ZipEntry ze = null;
				        // zipファイルの読み込み。
				        ZipInputStream zin = new ZipInputStream(objStream); 
				        String outputPath = "";
				        // zipファイルの解凍
				        try {
				        	// The existing contents/web folder is deleted before extraction, so no
				        	// files from the previous content version remain.
				        	if (zin != null) {
				        		try {
				        			// 既存のコンテンツを削除
				        			File dir = new File(_self.getFilesDir().toString() + "/contents/web/");
				        			CommonLib.deleteFile(dir);
				        		} catch (Exception e) {
				        			_sys.log(e.getMessage());
				        		}
				        	}

				            // Entries go under files/contents/, with the same outside-folder check
				            // as the asset extraction. Each output file is closed in finally, even
				            // if a read fails.
				            while ((ze = zin.getNextEntry()) != null) {
				                outputPath = _self.getFilesDir().toString() + "/contents/" + ze.getName();
				                if (!isInsideDir(new File(_self.getFilesDir().toString() + "/contents/"), new File(outputPath))) {
				                    zin.closeEntry();
				                    continue;
				                }
				                if (ze.isDirectory()) {
				                	File dir = new File(outputPath);
				    				if (!dir.exists()) {
				    					dir.mkdirs();
				    				}
				                    zin.closeEntry();
				                    continue;
				                }
				                File outFile = new File(outputPath);
				                File dir = outFile.getParentFile();
				    			if (!dir.exists()) {
				    				dir.mkdirs();
				    			}
				                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

				                byte[] buffer = new byte[1024];
				                int len;
				                try {
				                    while ((len = zin.read(buffer)) != -1) {
				                        out.write(buffer, 0, len);
				                    }
				                } finally {
				                    out.close();
				                }
				                zin.closeEntry();
				            }
				            zin.close();
					    } catch(FileNotFoundException ex) {
							_sys.log(ex.getMessage());
					    } catch(IOException ex){
							_sys.log(ex.getMessage());
					    }
					    stopProgress();

						downloadEnd();
					} else {
						
						try {
							tmpFile.delete();
						} catch (Exception e) {}
						stopProgress();
						
						// A failure other than a cancel shows the error dialog. The retry panel is
						// added only when no content version has been saved yet.
						if(downloadCancel == false) {
							showError();
							
							String tmp = CommonLib.loadPreferences(_self,
									"contents_version");
							if (tmp == null || tmp.length() < 1) {
								showDownloadError();
							}
						}
					}
				}
				return result;
			}

			/**
			 * Reads the running totals kept in the task's fields rather than the published values,
			 * and posts the bar update through _handler.
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				final long total = downloadFileSize;
				final long loaded = downloadFileSizeCount;

				_handler.post(new Runnable() {
					public void run() {
						_progressBar.setProgress((int) loaded);
					}
				});
			}

			public void onPostExecute(Integer result) {
			}
		}
	}
}
