/*
 * Holds app-wide settings as static fields shared by the whole process: fixed constants, debug
 * values and mutable options. SystemController.initApplican overwrites many of the public options
 * from string resources at startup, so the initial values here hold only until that call. Several
 * differ from the fallbacks it uses: POPINFO and APPC start true here but are reset to false
 * there.
 */
package jp.co.seltazo.html5app.common;

import org.json.JSONArray;

public class Conf {
	public static final boolean IS_DEBUG_APP = false;

    /**
     * Fixes the length of tabUrl and tabReload, so tab indexes must stay below 5; tabCount is not
     * checked against it here.
     */
    public static final int MAX_NATIVE_TABS_ALLOWED = 5;
        
	public static final String basicId = "";
	public static final String basicPw = "";

	// debug var
    public static JSONArray slideMenuInfo;
	public static JSONArray slideMenuInfoOrg;
    public static String APPLICAN_VER = "1.14.1";
    /**
     * Numeric form of APPLICAN_VER, with three decimal digits each for minor and patch: 1.14.1
     * becomes 1 + 0.014 + 0.000001 = 1.014001, so both fields must be changed together.
     */
    public static double APPLICAN_VER_NUM = 1.014001;
	public static final String DEBUG_GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
	public static final String DEBUG_DEFAULT_URL = "http://user.platform.example/";
	public static String debugSession = "";
	public static String debugUrl = "";
	public static String debugId = "";
	public static String debugPw = "";
	public static JSONArray debugProjects = null;

	// public var
	public static String APP_MODE = "demo";
	public static String ZIP_URL = "";
	public static String REG_URL = "";
	public static String APP_KEY = "";
	public static boolean REMOTE_PUSH = false;
	public static boolean LOAD_LOCAL = false;
	public static String LOCAL_VERSION = "1";
	/**
	 * initApplican keeps this true unless the resource reads exactly "false".
	 */
	public static boolean AUTO_UPDATE = true;
	public static boolean POPINFO = true;
	public static String POPINFO_APPLICATION_ID = "";
	/**
	 * initApplican falls back to this value when the LOADING_SPLASH_WAIT resource is missing or
	 * not an integer.
	 */
	public static int LOADING_SPLASH_WAIT = 1000;
	public static boolean APPC = true;
	public static String APPC_KEY = "";
	public static String APPC_TYPE = "";
	public static boolean IS_NAVI_BAR = true;
	public static boolean IS_PULL_TO_REFRESH = true;
	public static boolean IS_FULL_SCREEN = false;
	public static boolean IS_ORIENTATION_PORTRAIT = true;
	public static boolean IS_ORIENTATION_LANDSCAPE = false;
    public static boolean IS_RESUME_RELOAD = false;
    public static boolean IS_KEEP_SCREEN_ON = false;
    public static boolean IS_WEBVIEW_BACK= true;
    public static boolean IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
    public static boolean IS_SYSTEM_UI_KEEP_IMMERSIVE = false;
    public static boolean STATUS_BAR_OVERLAY = false;
	public static boolean isTabBar = false;

    public static int tabCount = 0;
    public static String[] tabUrl = new String[MAX_NATIVE_TABS_ALLOWED];
    public static String tabDefaultUrl = null;
    public static boolean[] tabReload = new boolean[MAX_NATIVE_TABS_ALLOWED];
	public static String tabPosition = "bottom";
	public static int tabHeight = 50;
	public static boolean isTabTapReload = true;
	public static boolean isSlideMenu = false;
	public static String slideMenuPosition = "top";
	public static int slideMenuWidth = 80;
	public static int slideMenuHeight = 30;
	public static boolean isSlideMenuDefaultReset = false;
	public static String UA_ADD_PARAM = " APP_CLINET/WEBVIEW/APPLICAN";
	public static String WEBVIEW_USER_AGENT = null;
	public static String WEBVIEW_USER_AGENT_ORG = null;
	public static boolean isHardwareBack = true;
	public static String GCM_SENDER_ID = "";
	public static boolean MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;
	public static String BEACON_CONFIG_FILENAME = "";
    public static String NATIVE_TAB_BACKGROUND_COLOR = "7F7F7F";
}
