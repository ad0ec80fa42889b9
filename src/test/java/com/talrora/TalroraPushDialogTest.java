/*
 * Tests the dialog shown for a received push. TalroraPush.showPushDialog turns a receive intent
 * carrying title, message, push id, URL, start activity and a TalroraPushConfiguration into a
 * start of TalroraDialogActivty, which the tests then build with Robolectric. Views are reached by
 * child positions under the content root, so the part helper encodes the dialog's layout tree and
 * breaks if that tree is reordered. The tests check title colours per dialog type and with custom
 * settings, that close only finishes, that open reports the push open to the rule's server and
 * views the URL, and that with implicit intents off, open starts the named activity instead.
 */
package com.talrora;

import static com.talrora.DataStoreRule.APPLICATION_ID;
import static com.talrora.DataStoreRule.APPLICATION_TOKEN;
import static com.talrora.DataStoreRule.DATA_STORE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.talrora.push.TalroraDialogActivty;
import com.talrora.push.TalroraPushConfiguration;
import jp.co.seltazo.html5app.AppTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TalroraPushDialogTest {
    private static final String MAIN_ACTIVITY = "jp.ac.bribemex.proen.voting.MainActivity";
    private static final String URL = "https://example.com/votes/1";

    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    /** Shows the dialog for a received push, as the app's push receiver does, and returns the intent it started. */
    private static Intent showPushDialog(TalroraPushConfiguration configuration, String pushId, String url) {
        // The extras mirror a push payload: STARTACTIVITY names the activity that open launches
        // when implicit intents are off, and CONFIG carries the dialog's look.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "News").putExtra("message", "A new vote is open").putExtra("pushId", pushId)
                .putExtra("url", url).putExtra("STARTACTIVITY", MAIN_ACTIVITY).putExtra("CONFIG", configuration);
        TalroraPush.showPushDialog(DataStoreRule.context(), received);
        // showPushDialog starts the dialog from the application context, so the start is read from
        // the application's shadow, not from an activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static TalroraDialogActivty dialog(TalroraPushConfiguration configuration, String pushId, String url) {
        // setup runs create, start and resume, so the dialog's views exist when part looks them
        // up.
        return Robolectric.buildActivity(TalroraDialogActivty.class, showPushDialog(configuration, pushId, url)).setup().get();
    }

    /** The dialog's part at the given child positions: title bar 0 (title text 0,1), buttons 2 (close 2,0, open 2,2). */
    private static View part(Activity dialog, int... positions) {
        // The content view's first child holds the frame that the positions start from; part with
        // no positions returns that frame, whose background is the body fill.
        View view = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int position : positions) {
            view = ((ViewGroup) view).getChildAt(position);
        }
        return view;
    }

    private static Integer fill(View view) {
        GradientDrawable background = (GradientDrawable) view.getBackground();
        // Returns null when the drawable has no fill colour, as the FLAT title has; otherwise it
        // returns the fill's default colour as an ARGB int.
        return background.getColor() == null ? null : background.getColor().getDefaultColor();
    }

    @Test
    public void showPushDialogStartsTheDialogWithTheReceivedExtras() {
        Intent started = showPushDialog(new TalroraPushConfiguration(), "42", URL);
        assertEquals(TalroraDialogActivty.class.getName(), started.getComponent().getClassName());
        // The dialog is started from a non-activity context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(URL, started.getStringExtra("url"));
        TalroraDialogActivty dialog = Robolectric.buildActivity(TalroraDialogActivty.class, started).setup().get();
        assertEquals("News", ((TextView) part(dialog, 0, 1)).getText().toString());
        assertEquals("A new vote is open", ((TextView) part(dialog, 1, 0)).getText().toString());
        // a message under 40 characters is 50 dp high
        assertEquals((int) (50 * dialog.getResources().getDisplayMetrics().density + 0.5f), part(dialog, 1, 0).getLayoutParams().height);
    }

    @Test
    public void titleLooksFollowTheDialogTypeOrTheCustomConfiguration() {
        // type, title fill (none for FLAT), title text color; an unknown type looks SIMPLE
        Object[][] looks = { { TalroraPushConfiguration.DIALOG_SIMPLE, "#3e3a39", "#ffffff" }, { TalroraPushConfiguration.DIALOG_POP, "#ec6866", "#ffffff" },
                { TalroraPushConfiguration.DIALOG_FLAT, null, "#3e3a39" }, { TalroraPushConfiguration.DIALOG_COOL, "#444d6d", "#ffffff" }, { 3, "#3e3a39", "#ffffff" } };
        TalroraPushConfiguration configuration = new TalroraPushConfiguration();
        // One configuration object is reused: each row sets only the type and builds a fresh
        // dialog from it.
        for (Object[] look : looks) {
            configuration.setDialogType((Integer) look[0]);
            TalroraDialogActivty dialog = dialog(configuration, null, null);
            // For FLAT the expected fill is null, which fill returns for a drawable without a
            // colour.
            assertEquals(look[1] == null ? null : Color.parseColor((String) look[1]), fill(part(dialog, 0)));
            assertEquals(Color.parseColor((String) look[2]), ((TextView) part(dialog, 0, 1)).getCurrentTextColor());
        }

        configuration.setDialogType(TalroraPushConfiguration.DIALOG_POP);
        // With the custom flag on, the title drawable's colour and text settings and the choice
        // labels override what POP gives, while the body keeps POP's white fill.
        configuration.setCustomFlg(true);
        configuration.getTitleGradientDrawable().setColor("#123456");
        configuration.getTitleGradientDrawable().setText(20f, "#abcdef");
        configuration.setChoicesYes("Read");
        configuration.setChoicesNo("Later");
        TalroraDialogActivty dialog = dialog(configuration, null, null);
        assertEquals((Integer) Color.parseColor("#123456"), fill(part(dialog, 0)));
        assertEquals(Color.parseColor("#abcdef"), ((TextView) part(dialog, 0, 1)).getCurrentTextColor());
        assertEquals("POP's body fill stays", (Integer) Color.parseColor("#ffffff"), fill(part(dialog)));
        // Positions 2,0 and 2,2 are the close and open buttons: the "no" label goes on close and
        // the "yes" label on open.
        assertEquals("Later", ((TextView) part(dialog, 2, 0)).getText().toString());
        assertEquals("Read", ((TextView) part(dialog, 2, 2)).getText().toString());
    }

    @Test
    public void closeFinishes() {
        TalroraDialogActivty dialog = dialog(new TalroraPushConfiguration(), "42", URL);
        // Close must finish without starting anything, even though a push id and URL are present.
        part(dialog, 2, 0).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void openReportsTheOpenAndViewsTheUrl() throws Exception {
        // Open reports the open through TalroraPush, which therefore needs the store ids and token
        // before the click.
        TalroraPush.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, DataStoreRule.context());
        TalroraPushConfiguration configuration = new TalroraPushConfiguration();
        configuration.setOpenFlg(true);
        TalroraDialogActivty dialog = dialog(configuration, "42", URL);
        part(dialog, 2, 2).performClick();
        assertTrue(dialog.isFinishing());
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        // Polls the server's open count for push 42 every 100 ms, up to 100 tries (about 10 s), so
        // a report that lands after the click has returned is still seen; the assertion then
        // requires exactly one.
        for (int waited = 0; dataStore.server.opens(DATA_STORE_ID, APPLICATION_ID, 42) == 0 && waited < 100; waited++) {
            Thread.sleep(100);
        }
        assertEquals(1, dataStore.server.opens(DATA_STORE_ID, APPLICATION_ID, 42));
    }

    @Test
    public void openWithoutImplicitIntentStartsTheAppWithTheUrl() {
        TalroraPushConfiguration configuration = new TalroraPushConfiguration();
        // With implicit intents off, open does not view the URL; it starts the STARTACTIVITY class
        // from the received extras and passes the URL under TalroraEntity.PUSH_URL.
        configuration.setImplicitIntent(false);
        part(dialog(configuration, "42", URL), 2, 2).performClick();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MAIN_ACTIVITY, launch.getComponent().getClassName());
        assertEquals(URL, launch.getStringExtra(TalroraEntity.PUSH_URL));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
