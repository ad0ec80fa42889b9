package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.o2soft.lib.CommonLib;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's screens and the settings of applican-config.xml / whitelist.xml, on content the test writes. */
@RunWith(AppTestRunner.class)
public class ScreensTest {
    /**
     * Three scopes: default allows localhost pages inside the WebView, launch_url limits what a
     * launch link may open in tab 0, and launch_browser lists URLs handed to an outside browser;
     * launchUrlWhitelistAndBack relies on each pattern.
     */
    private static final String WHITELIST = "<applican-whitelist>"
            + "<rules scope=\"default\"><allowed>http://localhost*</allowed></rules>"
            + "<rules scope=\"launch_url\"><allowed>https://ok.example/*</allowed>"
            + "<allowed>https://*.ok.example/*</allowed></rules>"
            + "<rules scope=\"launch_browser\"><allowed>https://*</allowed></rules></applican-whitelist>";

    private final File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web");
    private final String base = "file://" + web + "/";

    /** Installs content (properties as name=value) as a finished download does. */
    private void install(String... properties) throws Exception {
        StringBuilder config = new StringBuilder("<applican-config>");
        for (String p : properties) {
            // Splitting at the first = only lets a value contain = itself; a property without =
            // throws ArrayIndexOutOfBoundsException on nv[1].
            String[] nv = p.split("=", 2);
            config.append("<property name=\"").append(nv[0]).append("\">").append(nv[1]).append("</property>");
        }
        web.mkdirs();
        Files.writeString(new File(web, "applican-config.xml").toPath(), config + "</applican-config>");
        Files.writeString(new File(web, "whitelist.xml").toPath(), WHITELIST);
        Files.writeString(new File(web, "index.html").toPath(), "<html></html>");
        // The stored version 7 is what the version screen later shows.
        CommonLib.savePreferences(RuntimeEnvironment.getApplication(), "contents_version", "7");
    }

    private static void png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x20 PNG has a 2:1 shape, which the tab image's height is checked against.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A tap: the tab's touch listener sees ACTION_UP, then the tab host selects the tab. */
    private static void tap(MainActivity main, int index) {
        TabHost host = main.getTabHost();
        // ACTION_UP is dispatched before setCurrentTab, so the touch listener runs while the
        // previous tab is still selected.
        host.getTabWidget().getChildTabViewAt(index)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.setCurrentTab(index);
    }

    @Test
    public void tabModeLoadsEachTabsUrlSwitchesAndReloads() throws Exception {
        new File(web, "tab").mkdirs();
        // Off and on images for four tabs plus the badge background, all under tab/.
        for (String name : new String[] {"btn_1_off", "btn_1_on", "btn_2_off", "btn_2_on", "btn_3_off", "btn_3_on",
                "btn_4_off", "btn_4_on", "badge_bg"}) {
            png(new File(web, "tab/tab_" + name + ".png"));
        }
        // Tab 4 has no NATIVE_TAB_URL4, so it falls back to NATIVE_TAB_DEFAULT_URL.
        install("NATIVE_TAB_BAR=true", "NATIVE_TAB_COUNT=4", "NATIVE_TAB_URL1=page1.html",
                "NATIVE_TAB_URL2=http://localhost/two", "NATIVE_TAB_URL3=local://three.html?x=1",
                "NATIVE_TAB_DEFAULT_URL=def.html", "NATIVE_TAB_POSITION=top", "NATIVE_TAB_HEIGHT=60",
                "NATIVE_TAB_BACKGROUND_COLOR=336699", "NATIVE_TAB_AUTO_RELOAD2=true",
                "SCREEN_ORIENTATION_LANDSCAPE=true");
        MainActivity main = AppHost.launch(null).get();
        AppHost.waitFor(() -> (base + "page1.html").equals(AppHost.loadedUrl(main, 0)));

        TabWidget tabs = main.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        // In tab mode, a landscape setting alone still yields portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // NATIVE_TAB_POSITION=top puts the TabWidget first in the tab base layout.
        assertEquals(tabs, ((ViewGroup) main.findViewById(jp.ac.bribemex.proen.voting.R.id.tab_base_layout)).getChildAt(0));
        View tab0 = tabs.getChildTabViewAt(0);
        // NATIVE_TAB_BACKGROUND_COLOR is read as RGB hex with full alpha added, 336699 becoming
        // 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) tab0.getBackground()).getColor());
        // the image's height follows the PNG's shape at a quarter of the screen's width
        LinearLayout.LayoutParams size = (LinearLayout.LayoutParams) ((ViewGroup) ((ViewGroup) tab0).getChildAt(0))
                .getChildAt(0).getLayoutParams();
        // For the 40x20 image, a width of w gives a height of w / 2.
        assertEquals(size.width / 2, size.height);

        String[] urls = {null, "http://localhost/two", base + "three.html?x=1", base + "def.html"};
        for (int i = 1; i < 4; i++) {
            tap(main, i);
            assertEquals(urls[i], AppHost.loadedUrl(main, i));
        }
        // the current tab tapped again goes back to its top
        AppHost.tab(main, 3).openUrl(base + "other.html");
        tap(main, 3);
        assertEquals(urls[3], AppHost.loadedUrl(main, 3));
        // switching reloads a tab with NATIVE_TAB_AUTO_RELOADn only
        AppHost.tab(main, 1).openUrl(base + "other.html");
        AppHost.tab(main, 2).openUrl(base + "other.html");
        tap(main, 1);
        tap(main, 2);
        // Only tab 1 has NATIVE_TAB_AUTO_RELOAD, so it returns to its URL while tab 2 keeps
        // other.html.
        assertEquals(urls[1], AppHost.loadedUrl(main, 1));
        assertEquals(base + "other.html", AppHost.loadedUrl(main, 2));
    }

    @Test
    public void launchUrlWhitelistAndBack() throws Exception {
        install();
        // launch by URL, at start and while running: opened in tab 0 when launch_url allows it
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> c = AppHost.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=local://page.html")));
        MainActivity main = c.get();
        AppHost.waitFor(() -> (base + "page.html").equals(AppHost.loadedUrl(main, 0)));
        WebView view = AppHost.tab(main, 0)._webView;
        // Without WEBVIEW_USER_AGENT, Conf.UA_ADD_PARAM is appended to the original agent string.
        assertEquals(Conf.WEBVIEW_USER_AGENT_ORG + Conf.UA_ADD_PARAM, view.getSettings().getUserAgentString());
        // localhost is allowed only in the default scope, not in launch_url, so this link is
        // ignored.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=http://localhost/x")));
        assertEquals(base + "page.html", AppHost.loadedUrl(main, 0));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=https://ok.example/a")));
        assertEquals("https://ok.example/a", AppHost.loadedUrl(main, 0));
        // a host's * stops at the first /: another host with the name in its path is not allowed
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=https://other.example/A.OK.EXAMPLE/b")));
        assertEquals("https://ok.example/a", AppHost.loadedUrl(main, 0));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=https://www.ok.example/b")));
        assertEquals("https://www.ok.example/b", AppHost.loadedUrl(main, 0));

        // navigation: default rules stay in the WebView, launch_browser opens outside, the rest nowhere
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false keeps a default-scope URL in the WebView; true means the app took the URL, either
        // starting an ACTION_VIEW activity or dropping it.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/"));
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.com/", outside.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.example.com/"));
        // The http URL does not match launch_browser's https rule, so no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Back goes back in the WebView's history while it can
        shadowOf(view).pushEntryToHistory(base + "a.html");
        shadowOf(view).pushEntryToHistory(base + "b.html");
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        }
        // Two Back presses with two history entries lead to exactly one goBack.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void settingsApplyToWebViewWindowAndOrientation() throws Exception {
        install("WEBVIEW_USER_AGENT=MyAgent/2.0", "MEDIA_PLAYBACK_REQUIRES_USER_ACTION=false",
                "STATUS_BAR=false", "SYSTEM_UI_NAVIGATION_BAR=false", "SYSTEM_UI_KEEP_IMMERSIVE=true",
                "SCREEN_ORIENTATION_PORTRAIT=true", "SCREEN_ORIENTATION_LANDSCAPE=true");
        MainActivity main = AppHost.launch(null).get();
        AppHost.waitFor(() -> AppHost.loadedUrl(main, 0) != null);
        WebSettings settings = AppHost.tab(main, 0)._webView.getSettings();
        assertEquals("MyAgent/2.0" + Conf.UA_ADD_PARAM, settings.getUserAgentString());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        // STATUS_BAR and SYSTEM_UI_NAVIGATION_BAR set to false with SYSTEM_UI_KEEP_IMMERSIVE set
        // to true map to fullscreen, hide-navigation and immersive-sticky flags together.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                main.getWindow().getDecorView().getSystemUiVisibility());
        // Allowing both orientations gives SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
    }

    @Test
    public void versionMenuOpensVersionScreen() throws Exception {
        install();
        MainActivity main = AppHost.launch(null).get();
        // RoboMenu lets the options menu be built and its item selected without the system showing
        // a menu.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("バージョン情報", item.getTitle().toString());
        main.onOptionsItemSelected(item);
        // Selecting the item starts VersionActivity; the recorded intent is used to build that
        // activity and read its text.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        String text = ((TextView) ((ViewGroup) version.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The app version, Conf.APPLICAN_VER and the stored contents version 7 appear on three
        // lines.
        assertEquals("App Version : 1.0\nApplican Version : " + Conf.APPLICAN_VER + "\nContents Version : 7", text);
    }

    @Test
    public void consoleListsPageMessagesClearsOnConfirmAndCloses() throws Exception {
        AppHost.launch(null); // the screen's sizes come from the display that MainActivity measured
        // consoleArray is a shared singleton list, cleared so that only this test's messages
        // count.
        List<String> log = SystemController.getInstance().consoleArray;
        log.clear();
        WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
        // The WebChromeClient receives page console messages; the test expects each to be added to
        // the shared list.
        shadowOf(page._webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "file:///p.html", 3, ConsoleMessage.MessageLevel.LOG));
        shadowOf(page._webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("window.onerror: boom", "file:///p.html", 9, ConsoleMessage.MessageLevel.ERROR));

        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        ListView list = console._list;
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals(log.get(1), row.getText().toString());
        // The ERROR row gets a pink background and the LOG row white.
        assertEquals(Color.rgb(248, 242, 243), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        // title bar (spanning the list's width), title, Close, Clear, list
        ViewGroup screen = (ViewGroup) list.getParent();
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) screen.getChildAt(0).getLayoutParams();
        assertEquals(0, bar.leftMargin);
        assertEquals(list.getLayoutParams().width, bar.width);
        // Clear (child 3) only asks first: the log stays intact until the dialog's positive button
        // is clicked.
        screen.getChildAt(3).performClick();
        assertEquals(2, log.size());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, log.size());
        assertEquals(0, list.getAdapter().getCount());
        // Close (child 2) finishes the console screen.
        screen.getChildAt(2).performClick();
        assertTrue(console.isFinishing());
    }

    @Test
    public void passwordsComeBackThroughEncryptor() throws Exception {
        install();
        MainActivity main = AppHost.launch(null).get();
        SystemController sys = SystemController.getInstance();
        sys.savePw("pw", "秘密 secret");
        // The stored preference must not contain the plain text, yet loadPw returns the original.
        assertFalse(CommonLib.loadPreferences(main, "pw").contains("secret"));
        assertEquals("秘密 secret", sys.loadPw("pw"));
        // A key that was never saved comes back as an empty string.
        assertEquals("", sys.loadPw("never"));
    }
}
