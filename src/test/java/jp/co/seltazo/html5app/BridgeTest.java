/*
 * Drives the page's JavaScript bridge end to end. start writes a two-tab content with a whitelist
 * into the app's files, binds the given billing store and launches the main activity, then waits
 * until tab 0 has loaded its index page. Each test calls WebActivity.Bridge.exec on a separate
 * thread with an API name, method, call id and JSON parameters. It then waits for the answer the
 * app sends back as a javascript: URL: a success or fail callback for that id, or a purchase
 * callback. Between calls the tests check app state through MainActivity and WebActivity fields
 * and through Robolectric shadows of the players, sound pool, tabs and started activities.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import com.android.vending.billing.StandInStore;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import jp.o2soft.lib.CommonLib;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The page's JS API: each group called through the tab's applicanNative object, as the page calls it. */
@RunWith(AppTestRunner.class)
public class BridgeTest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the pause and resume test does.
     */
    private ActivityController<jp.ac.bribemex.proen.voting.MainActivity> controller;
    private MainActivity main;
    private WebActivity web;
    /**
     * The content root under the app's files dir; write and png resolve paths against it, so start
     * must set it before writing.
     */
    private File content;
    /**
     * Only the HTTP test sets this; stop shuts it down after each test.
     */
    private HttpServer http;

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing its port.
        if (http != null) http.stop(0);
    }

    /** A two-tab content, the given store bound for billing, the app started on it. */
    private void start(IBinder store) throws Exception {
        // Binding the billing intent connects to the given store, which is how each test chooses
        // the store's answers.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInStore"), store);
        content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web");
        write("index.html", "<html></html>");
        // The config turns on the native tab bar with two tabs, which the tab test needs for tabs
        // 1 and 2.
        write("applican-config.xml", "<applican-config><property name='NATIVE_TAB_BAR'>true</property>"
                + "<property name='NATIVE_TAB_COUNT'>2</property></applican-config>");
        // The api rule allows http.get only for URLs starting with the loopback address, so the
        // HTTP test's call by host name fails with code 1.
        write("whitelist.xml", "<applican-whitelist><rules scope='default'><allowed>local://*</allowed></rules>"
                + "<rules scope='api' api='applican.http.get'><allowed>http://127.0.0.1*</allowed></rules></applican-whitelist>");
        CommonLib.savePreferences(RuntimeEnvironment.getApplication(), "contents_version", "1");
        controller = AppHost.launch(null);
        main = controller.get();
        // String.valueOf turns a null URL into "null", so the check can run before tab 0 exists.
        AppHost.waitFor(() -> String.valueOf(AppHost.loadedUrl(main, 0)).endsWith("/contents/web/index.html"));
        web = AppHost.tab(main, 0);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private void png(String path) throws Exception {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        // An 8x8 RGB image, enough to be a decodable PNG for the tab and splash calls.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** Calls the bridge on another thread, as the page's JavaScript thread does; ' stands for ". */
    private void exec(String api, String method, int id, String params) {
        // The bridge is the object the page sees as applicanNative, taken from the interfaces
        // registered on the WebView shadow.
        WebActivity.Bridge bridge = (WebActivity.Bridge) shadowOf(web._webView).getJavascriptInterface("applicanNative");
        // The thread is not joined; the answer is seen only through the page URL that expect
        // polls.
        new Thread(() -> bridge.exec(api, method, id, params.replace('\'', '"'))).start();
    }

    /** Waits until this script is the last one the page was sent. */
    private void expect(String script) throws InterruptedException {
        try {
            // waitFor runs the main looper, so answers the app posts to the main thread are
            // delivered while waiting.
            AppHost.waitFor(() -> script.equals(shadowOf(web._webView).getLastLoadedUrl()));
        } catch (AssertionError e) {
            // On timeout, this assertion fails with the expected and actual scripts instead of
            // waitFor's bare message.
            assertEquals(script, shadowOf(web._webView).getLastLoadedUrl());
        }
    }

    private void ok(int id, String result) throws InterruptedException {
        expect("javascript:applican._successCallback(" + id + ", " + result + ");");
    }

    private void failed(int id, int code) throws InterruptedException {
        expect("javascript:applican._failCallback(" + id + ", {code:" + code + "});");
    }

    @Test
    public void soundLoadsAndPlaysBgmAndSe() throws Exception {
        start(new StandInStore());
        // Every media source reports 1000 ms with no prepare delay, so the players accept a file
        // whose bytes are not real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        write("snd/bgm.mp3", "mp3");
        exec("gamesound", "loadBGM", 1, "[{'track':0,'src':'snd/bgm.mp3'}]");
        ok(1, "true");
        exec("gamesound", "playBGM", 2, "{'track':0,'loop':true}");
        ok(2, "true");
        assertTrue(main._bgmTrack.get("track0").isPlaying());
        exec("gamesound", "pauseBGM", 3, "{'track':0}");
        ok(3, "true");
        assertFalse(main._bgmTrack.get("track0").isPlaying());
        // Track 4 is refused with code 2, where track 0 was accepted.
        exec("gamesound", "loadBGM", 4, "[{'track':4,'src':'snd/bgm.mp3'}]");
        failed(4, 2);

        String se = new File(content, "snd/se.wav").getPath();
        exec("gamesound", "loadSE", 5, "[{'track':0,'src':'snd/se.wav'}]");
        // notifyPathLoaded throws until the pool has been asked to load the file, so this retries
        // until loadSE has reached the pool, then reports the load as done.
        AppHost.waitFor(() -> { // loadSE waits for the pool to report the load
            try {
                shadowOf(main._seSoundPool).notifyPathLoaded(se, true);
                return true;
            } catch (RuntimeException notYetLoaded) {
                return false;
            }
        });
        ok(5, "true");
        exec("gamesound", "playSE", 6, "{'track':0}");
        ok(6, "true");
        assertTrue(shadowOf(main._seSoundPool).wasPathPlayed(se));
        // A remote URL for a sound effect is refused with code 1.
        exec("gamesound", "loadSE", 7, "[{'track':1,'src':'http://example.com/se.wav'}]");
        failed(7, 1);
    }

    @Test
    public void purchasesAnswerUnpaid() throws Exception {
        start(new StandInStore());
        // With StandInStore nothing is owned or sold: product and restore lists are empty, a
        // purchase is UNAVAILABLE and finishing is NOT_OWNED, each answered through the purchase
        // API's own callbacks instead of _successCallback or _failCallback.
        exec("purchase", "getProducts", 1, "{'productIds':['p1'],'productType':'inapp'}");
        expect("javascript:applican.purchase._getProductsSuccess([]);");
        exec("purchase", "makePurchase", 2, "{'productId':'p1','productType':'inapp'}");
        expect("javascript:applican.purchase._makePurchaseError({code:0,message:'UNAVAILABLE'});");
        exec("purchase", "finishPurchase", 3, "{'receipt':'token'}");
        expect("javascript:applican.purchase._finishPurchaseError({code:6,message:'NOT_OWNED'});");
        exec("purchase", "restorePurchase", 4, "{'productType':'inapp'}");
        expect("javascript:applican.purchase._restorePurchaseSuccess([]);");
    }

    /** Test only: a store that takes the payment and consumes what it sold. */
    static class PaidStore extends StandInStore {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Only the token that the paid test returns can be consumed; any other gives 8.
            return "token".equals(purchaseToken) ? 0 : 8;
        }
    }

    @Test
    public void paidPurchaseComesBackAndIsFinished() throws Exception {
        start(new PaidStore());
        exec("purchase", "makePurchase", 1, "{'productId':'p1','productType':'inapp'}");
        // The purchase flow starts as an intent sender request, and its request code is needed to
        // route the result back.
        AppHost.waitFor(() -> shadowOf((Activity) main).getLastIntentSenderRequest() != null);
        shadowOf((Activity) main).callOnActivityResult(shadowOf((Activity) main).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token\"}"));
        // The success data is the returned purchase JSON with os, isRestore, purchaseId (the
        // orderId) and receipt (the purchaseToken) added.
        expect("javascript:applican.purchase._makePurchaseSuccess({\"orderId\":\"GPA.1\",\"purchaseToken\":\"token\","
                + "\"os\":\"android\",\"isRestore\":false,\"purchaseId\":\"GPA.1\",\"receipt\":\"token\"});");
        // Finishing by purchaseId succeeds only if the app consumes with the earlier purchase's
        // token, the one token PaidStore accepts.
        exec("purchase", "finishPurchase", 2, "{'purchaseId':'GPA.1'}");
        expect("javascript:applican.purchase._finishPurchaseSuccess('GPA.1');");
    }

    @Test
    public void tabsOpenTakeBadgesAndChangeImages() throws Exception {
        start(new StandInStore());
        // Tab numbers in the API start at 1, so tab 2 is index 1 in the TabHost and in the tab
        // activities.
        exec("tab", "openTab", 1, "{'tab':2,'url':'page2.html'}");
        ok(1, "true");
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertTrue(AppHost.loadedUrl(main, 1).endsWith("/contents/web/page2.html"));
        // A remote URL for a tab is refused with code 1.
        exec("tab", "openTab", 2, "{'tab':2,'url':'http://example.com/'}");
        failed(2, 1);
        // moveOnly switches to tab 1 without loading a URL.
        exec("tab", "openTab", 3, "{'tab':1,'moveOnly':true}");
        ok(3, "true");
        assertEquals(0, main.getTabHost().getCurrentTab());

        // A count of 150 shows as 99; tab 1 is index 0 in the badge lists.
        exec("tab", "setBadge", 4, "{'tab':1,'num':150}");
        ok(4, "true");
        assertEquals("99", main._tabBadgeNumArr.get(0).getText().toString());
        assertEquals(View.VISIBLE, main._tabBadgeBgArr.get(0).getVisibility());
        // A count of 0 hides the badge number.
        exec("tab", "setBadge", 5, "{'tab':1,'num':0}");
        ok(5, "true");
        assertEquals(View.GONE, main._tabBadgeNumArr.get(0).getVisibility());

        // The folder gets both images for each of the two tabs plus the badge background.
        for (String name : new String[] {"tab_btn_1_off", "tab_btn_1_on", "tab_btn_2_off", "tab_btn_2_on", "tab_badge_bg"}) {
            png("alt/" + name + ".png");
        }
        exec("tab", "changeTabImage", 6, "{'folder':'alt'}");
        ok(6, "true");
        assertEquals("alt", CommonLib.loadPreferences(main, "tab_folder_name"));
        assertEquals(1, main._tabArr.get(0).getChildCount()); // the new images are set on the tab's own image view
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs the app
    public void splashShowsContentImageAndHides() throws Exception {
        start(new StandInStore());
        png("img/splash.png");
        exec("splash", "showPfSplash", 1, "{'src':'img/splash.png'}");
        ok(1, "true");
        // The splash image is attached straight to the root layout.
        assertSame(main._rootLayout, main._imgPfSplash.getParent());
        exec("splash", "hidePfSplash", 2, "{}");
        ok(2, "true");
        // Hiding removes the view and clears the field.
        assertNull(main._imgPfSplash);
        write("img/bad.png", "not an image");
        // A file that does not decode as an image fails with code 1.
        exec("splash", "showPfSplash", 3, "{'src':'img/bad.png'}");
        failed(3, 1);
    }

    @Test
    public void httpGetAnswersBodyForAllowedUrls() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("X-Test") + "\nsato,12\r\n").getBytes("UTF-8");
            // The path /missing answers 404, which the bridge passes on as the fail code.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        int port = http.getAddress().getPort();
        start(new StandInStore());
        exec("http", "get", 1, "{'url':'http://127.0.0.1:" + port + "/a','timeout':5000,'headers':{'X-Test':'yes'}}");
        // The body comes back as a JSON string literal, with the header value echoed and the
        // newline and CRLF escaped.
        ok(1, "\"hello yes\\nsato,12\\r\\n\"");
        exec("http", "get", 2, "{'url':'http://127.0.0.1:" + port + "/missing'}");
        failed(2, 404);
        exec("http", "get", 3, "{'url':'http://localhost:" + port + "/a'}");
        failed(3, 1);
    }

    @Test
    public void listPickerAnswersTappedValueAndFailsOnClose() throws Exception {
        start(new StandInStore());
        // show starts MyListActivity for a result; the test builds that activity from the started
        // intent and hands its result back to the tab.
        exec("list", "show", 1, "{'type':3,'title':'Pick','data':[{'title':'A','value':'a'},{'title':'B','value':'b'}]}");
        AppHost.waitFor(() -> shadowOf((Activity) main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        MyListActivity list = Robolectric.buildActivity(MyListActivity.class, started).setup().get();
        // Position 1 is the second item, so its value b is answered as a JSON string.
        list.getListView().performItemClick(null, 1, 1);
        // receiveResult on the web tab's shadow delivers the list's result as if the list had
        // returned to that tab.
        shadowOf(web).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ok(1, "\"b\"");

        exec("list", "show", 2, "{'data':[]}");
        AppHost.waitFor(() -> shadowOf((Activity) main).peekNextStartedActivityForResult() != null);
        started = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        list = Robolectric.buildActivity(MyListActivity.class, started).setup().get();
        // The left button closes the list without a choice, which the page gets as a fail with
        // code 0.
        list.findViewById(jp.ac.bribemex.proen.voting.R.id.btn_left).performClick();
        assertTrue(list.isFinishing());
        shadowOf(web).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        failed(2, 0);

        png("img/pic.png"); // a picture list's local image: its file is read and closed again
        exec("list", "show", 3, "{'type':5,'data':[{'title':'P','value':'p','picture':'img/pic.png'}]}");
        AppHost.waitFor(() -> shadowOf((Activity) main).peekNextStartedActivityForResult() != null);
        started = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        list = Robolectric.buildActivity(MyListActivity.class, started).setup().get();
        // Building the first row loads the local picture.
        list.getListAdapter().getView(0, null, list.getListView());
        // Checks each open file descriptor of the test process: none may still resolve to the
        // picture after the row is built.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("pic.png"));
        }
    }

    @Test
    public void pageHearsAdvertisingIdPopinfoAndPauseResume() throws Exception {
        start(new StandInStore());
        exec("device", "getAdvertisingId", 1, "{}");
        failed(1, 1);
        // The id reaches the page as a single-quoted JS string, so its quote comes back escaped.
        main.receivedPopinfoId("pop'1");
        expect("javascript:applican._receivedPopinfoId('pop\\'1');");
        // The pause event is already the last script when pause returns, so it needs no wait; the
        // resume event is waited for.
        controller.pause();
        assertTrue(shadowOf(web._webView).getLastLoadedUrl().contains("initEvent('pause'"));
        controller.resume();
        AppHost.waitFor(() -> shadowOf(web._webView).getLastLoadedUrl().contains("initEvent('resume'"));
    }
}
