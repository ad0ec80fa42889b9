/*
 * Exercises push registration, push messages and local notifications of MainActivity without any
 * real push service. gcm() sends the broadcast a push delivery would send, and runGcmService()
 * then runs the GCMIntentService that the app's receiver queued, directly on the test thread.
 * Notifications are read from the shadow NotificationManager and "tapped" by handing their saved
 * content intent to the activity through ActivityController.newIntent. Local notifications are
 * scheduled through the page's JavaScript bridge, fired by sending the alarm's PendingIntent, and
 * looked up in the alarm managers of both the application and the page. The server field is shared
 * with the @After hook that stops it.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.android.gcm.GCMRegistrar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jp.ac.bribemex.proen.voting.GCMIntentService;
import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.stub.PlatformServer;
import jp.o2soft.lib.CommonLib;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * The URL that push and local notifications point at; the tests expect tab 0 to open it.
     */
    private static final String NEWS = "http://localhost/news.html";
    /**
     * Application context that receives the broadcasts, records started services and owns the
     * notification manager and one of the two alarm managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The system's part: run the GCMIntentService that the manifest's GCM receiver started. */
    private Intent runGcmService() {
        // Idling the main looper delivers the pending broadcast, so the receiver's service start
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Started intents without a component are skipped until the explicit one for
        // GCMIntentService is reached.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent.getComponent() == null) { // the billing service's bind comes first
            intent = shadowOf(app).getNextStartedService();
        }
        // onHandleIntent is called directly on the built service, so its work finishes before this
        // method returns instead of on a worker thread.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
        return intent;
    }

    /** What the push service sends: a broadcast to the app's category with extras. */
    private void gcm(String action, String... extras) {
        // Clearing first lets runGcmService see only the services started by this broadcast.
        shadowOf(app).clearStartedServices();
        // The intent is scoped to the app's package and carries the package name as its category,
        // as the receiver's filter expects.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
        // Extras are alternating key/value pairs, e.g. ("message","News","uri",NEWS) gives
        // message=News and uri=NEWS; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        runGcmService();
    }

    /**
     * Returns only once tab 0 shows the downloaded index, so later steps run with content
     * installed.
     */
    private ActivityController<jp.ac.bribemex.proen.voting.MainActivity> startWithContent() throws Exception {
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> c = AppHost.launch(null);
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> String.valueOf(AppHost.loadedUrl(c.get(), 0)).endsWith("/contents/web/index.html"));
        return c;
    }

    private Intent tapLatest() {
        // The last notification in the list is the most recently posted; its PendingIntent's saved
        // intent is what a tap would deliver.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void startRegistersAndSendsTokenOncePerStart() throws Exception {
        AppHost.launch(null);
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        // The registration id given to GCMIntentService is expected to be saved as gcm_id, then
        // sent to the server, after which send_device_token becomes "YES".
        String id = runGcmService().getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        assertEquals(id, CommonLib.loadPreferences(app, "gcm_id"));
        AppHost.waitFor(() -> "YES".equals(CommonLib.loadPreferences(app, "send_device_token")));
        assertEquals(List.of(id), server.deviceTokens);

        // A second start sends the same token again but must not register anew: across both starts
        // only one registration broadcast is recorded.
        AppHost.launch(null);
        AppHost.waitFor(() -> server.deviceTokens.size() == 2);
        assertEquals(id, server.deviceTokens.get(1));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> GCMRegistrar.INTENT_REGISTRATION.equals(i.getAction())).count());
    }

    @Test
    public void pushMessageTapOpensUrlOrUpdates() throws Exception {
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> c = startWithContent();
        // A push with message and uri posts a notification; tapping it opens the uri in tab 0.
        gcm(GCMRegistrar.INTENT_RECEIVE, "message", "News", "uri", NEWS);
        Intent news = new Intent(tapLatest()); // the PendingIntent's own is updated by the next push
        c.newIntent(news);
        AppHost.waitFor(() -> NEWS.equals(AppHost.loadedUrl(c.get(), 0)));
        // Replacing the url extra with one the app must refuse leaves tab 0 where it was.
        c.newIntent(new Intent(news).putExtra("url", "http://other.example/")); // not in the whitelist
        assertEquals(NEWS, AppHost.loadedUrl(c.get(), 0));

        // A uri of update:contents asks for a content update instead of opening a page; with
        // server version 2 the please-update dialog appears and tab 0 stays on NEWS.
        server.version = 2;
        gcm(GCMRegistrar.INTENT_RECEIVE, "message", "Update", "uri", "update:contents");
        c.newIntent(tapLatest());
        String ask = app.getString(R.string.LabelPleaseupdatethecontents);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ask.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(NEWS, AppHost.loadedUrl(c.get(), 0));

        // A start from the notification: the initial load is skipped and tab 0 opens the url.
        MainActivity cold = AppHost.launch(news).get();
        // Waits until tab 0's activity exists before reading its URL.
        AppHost.waitFor(() -> AppHost.tab(cold, 0) != null);
        assertEquals(NEWS, AppHost.loadedUrl(cold, 0));
        // _isInit false confirms the usual initial load did not run.
        assertFalse(cold._isInit);
    }

    @Test
    public void gcmErrorIsShownOnceOnNextStart() throws Exception {
        // An unregistration is only recorded in the GCMIntentService preference, with the old id
        // after the colon.
        gcm(GCMRegistrar.INTENT_REGISTRATION, GCMRegistrar.EXTRA_UNREGISTERED, "APA91old");
        assertEquals("onUnregistered:APA91old", CommonLib.loadPreferences(app, "GCMIntentService"));
        // A registration error is kept and shown on the next start.
        gcm(GCMRegistrar.INTENT_REGISTRATION, GCMRegistrar.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");

        startWithContent(); // initMain runs at the start and again after the download
        List<CharSequence> shown = new ArrayList<>();
        // Collects the messages of every shown dialog titled GCM Message; exactly one entry proves
        // the error appears once even though initMain runs twice.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "GCM Message".equals(String.valueOf(shadowOf(d).getTitle()))) {
                shown.add(shadowOf((AlertDialog) d).getMessage());
            }
        }
        assertEquals(List.of("onError:SERVICE_NOT_AVAILABLE"), shown);
    }

    /** Robolectric keeps alarms per context: the receiver's (application) first, then the page's. */
    private List<ScheduledAlarm> alarms(Context page) {
        // Both contexts' alarms are merged, so alarm() finds an entry whichever manager it was set
        // on.
        List<ScheduledAlarm> all = new ArrayList<>();
        for (Context context : List.of(app, page)) {
            all.addAll(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        }
        return all;
    }

    private ScheduledAlarm alarm(Context page, int alertId) {
        for (ScheduledAlarm a : alarms(page)) {
            // Alarms are matched by the alertId extra of their PendingIntent's saved intent; the
            // default of -1 cannot equal the ids 1 to 4 used here.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("alertId", -1) == alertId) return a;
        }
        // Null when no alarm carries the id.
        return null;
    }

    private String schedule(WebActivity web, int callbackId, String params) {
        // Calls the object the page registered as applicanNative, just as page JavaScript would.
        WebActivity.Bridge bridge = (WebActivity.Bridge) shadowOf(web._webView).getJavascriptInterface("applicanNative");
        bridge.exec("localnotification", "schedule", callbackId, params);
        // Idling runs the callback, so the last loaded URL is the success or fail JavaScript call
        // for callbackId.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web._webView).getLastLoadedUrl();
    }

    @Test
    public void localNotificationFiresPrunesRepeatsAndSurvivesBoot() throws Exception {
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> c = startWithContent();
        WebActivity web = AppHost.tab(c.get(), 0);
        // Seconds, the unit fireDate is given in.
        long now = System.currentTimeMillis() / 1000;
        Calendar monthEnd = Calendar.getInstance();
        // January 31 of last year: a past monthly start on a day that not every month has.
        monthEnd.set(monthEnd.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31);
        assertEquals("javascript:applican._successCallback(1, true);",
                schedule(web, 1, "{alertId:1, fireDate:" + (now + 60) + ", alertBody:'Hi', uri:'" + NEWS + "'}"));
        // Entry 2 starts in the past and repeats monthly, so it has to be armed at its next future
        // time.
        schedule(web, 2, "{alertId:2, fireDate:" + monthEnd.getTimeInMillis() / 1000 + ", alertBody:'Monthly', repeatInterval:'month'}");
        schedule(web, 3, "{alertId:3, fireDate:" + (now + 3600) + ", alertBody:'Later'}");
        // An unknown repeatInterval is answered with the fail callback and code 1.
        assertEquals("javascript:applican._failCallback(4, {code:1});",
                schedule(web, 4, "{alertId:4, fireDate:" + (now + 60) + ", repeatInterval:'fortnight'}"));
        // triggerAtTime is in milliseconds, so now + 60 seconds becomes (now + 60) * 1000.
        assertEquals((now + 60) * 1000, alarm(web, 1).triggerAtTime);

        // The alarm posts the notification, whose tap opens the uri; 1 is pruned, 2 re-armed.
        alarm(web, 1).operation.send();
        // Idling lets the fired alarm post its notification before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        c.newIntent(tapLatest());
        AppHost.waitFor(() -> NEWS.equals(AppHost.loadedUrl(c.get(), 0)));
        // The stored list keeps only entries 2 and 3: the fired one-shot entry 1 is dropped, while
        // the repeating entry 2 stays.
        JSONArray stored = new JSONArray(CommonLib.loadPreferences(app, "localNotification"));
        assertEquals("[2,3]", "[" + stored.getJSONObject(0).getInt("alertId") + "," + stored.getJSONObject(1).getInt("alertId") + "]");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm(web, 2).triggerAtTime);
        // The next monthly time lies within 31 days from now, on day 31 or on the month's last day
        // when the month is shorter, e.g. day 30 in April or 28 or 29 in February.
        assertTrue(next.getTimeInMillis() > now * 1000 && next.getTimeInMillis() <= (now + 31 * 86400) * 1000);
        assertEquals(Math.min(31, next.getActualMaximum(Calendar.DAY_OF_MONTH)), next.get(Calendar.DAY_OF_MONTH));

        // Reboot: alarms are gone; BOOT_COMPLETED re-arms the future entry 3 and the repeating 2
        // at its next time; when 3 fires, 2 is re-armed with its own text, and 3's tap opens nothing.
        for (ScheduledAlarm a : alarms(web)) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
            ((AlarmManager) web.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
            // Cancelling on both alarm managers and cancelling the PendingIntent itself mimics the
            // loss of every alarm at reboot.
            a.operation.cancel();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 2 is re-armed at exactly the time computed before the reboot.
        assertEquals(next.getTimeInMillis(), alarm(web, 2).triggerAtTime);
        assertEquals((now + 3600) * 1000, alarm(web, 3).triggerAtTime);
        alarm(web, 3).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the saved intent of entry 2's new PendingIntent.
        assertEquals("Monthly", shadowOf(alarm(web, 2).operation).getSavedIntent().getStringExtra("alertBody"));
        c.newIntent(tapLatest());
        assertEquals(NEWS, AppHost.loadedUrl(c.get(), 0));
    }
}
