/*
 * Drives MainActivity through content download cases against a PlatformServer started by
 * AppHost.platform. Each test checks the files written under the app's files dir, the URL shown in
 * tab 0 and the stored "contents_version" preference. Tests launch the activity before starting
 * the server and poll with AppHost.waitFor until the expected state appears, so they do not depend
 * on a fixed order of events. The server's version, content and breakAfter fields are changed
 * after creation to vary what the app sees. The server field is shared with the @After hook, which
 * stops it.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import jp.ac.bribemex.proen.voting.R;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.stub.PlatformServer;
import jp.o2soft.lib.CommonLib;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class DownloadTest {
    /**
     * Holds the replacement content folder used by the update test; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test that starts a server so stop() can shut it down; it stays null until a test
     * starts one, and the retry test starts it late.
     */
    private PlatformServer server;

    @After
    public void stop() {
        // The null check covers tests that end or fail before any server was started.
        if (server != null) server.stop();
    }

    /**
     * Reads the installed index.html as UTF-8 so a test can tell which content is on disk, the
     * bundled page or the server's.
     */
    private static String index(MainActivity main) throws Exception {
        return new String(Files.readAllBytes(new File(main.getFilesDir(), "contents/web/index.html").toPath()), StandardCharsets.UTF_8);
    }

    private static boolean showsIndex(MainActivity main) {
        // String.valueOf turns a not-yet-loaded null URL into "null", so while waitFor polls the
        // check returns false instead of throwing.
        return String.valueOf(AppHost.loadedUrl(main, 0)).endsWith("/contents/web/index.html");
    }

    @Test
    public void firstStartDownloadsAndShowsIndex() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> showsIndex(main));
        assertTrue(new File(main.getFilesDir(), "contents/web/whitelist.xml").exists());
        assertTrue(index(main).contains("served by the platform stand-in"));
        // With version left unset, the server's version is stored as the string "1".
        assertEquals("1", CommonLib.loadPreferences(main, "contents_version"));
    }

    @Test
    public void firstStartByLaunchLinkOpensItOnceTheContentIsIn() throws Exception {
        MainActivity main = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("proenvoting://open?url=local://ballot.html?id=9"))).get();
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> String.valueOf(AppHost.loadedUrl(main, 0)).endsWith("/contents/web/ballot.html?id=9"));
        assertTrue(index(main).contains("served by the platform stand-in"));
    }

    @Test
    public void downloadBrokenOffIsNotTakenForTheContent() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        // breakAfter = 100 makes the server cut the transfer short; the test expects the error
        // view and no stored contents_version, so a partial download is never recorded as
        // installed.
        server.breakAfter = 100;
        AppHost.waitFor(() -> main._downloadErrorBase != null && main._downloadErrorBase.getVisibility() == View.VISIBLE);
        assertEquals("", CommonLib.loadPreferences(main, "contents_version"));
    }

    @Test
    public void bundleIsUsedUnlessTheServerHasANewerVersion() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        // With LOAD_LOCAL set and the server not newer, the bundled page is installed and
        // "loaded_local" becomes "1".
        Conf.LOAD_LOCAL = true;
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> showsIndex(main));
        assertTrue(index(main).contains("Bundled content"));
        assertEquals("1", CommonLib.loadPreferences(main, "loaded_local"));
    }

    @Test
    public void newerServerVersionIsDownloadedInsteadOfTheBundle() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        Conf.LOAD_LOCAL = true;
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        // Version 2 is newer than the bundle, so the server's content replaces it and "2" is
        // stored.
        server.version = 2;
        AppHost.waitFor(() -> showsIndex(main));
        assertTrue(index(main).contains("served by the platform stand-in"));
        assertEquals("2", CommonLib.loadPreferences(main, "contents_version"));
    }

    @Test
    public void laterStartOffersTheUpdateCancelKeepsYesDownloads() throws Exception {
        // The first run installs version 1 and is torn down fully, so the next launch is a fresh
        // start rather than a resume.
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> first = AppHost.launch(null);
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> showsIndex(first.get()));
        first.pause().stop().destroy();
        // The server is pointed at a one-file folder marked version 2, so the later start finds an
        // update.
        File v2 = tmp.newFolder("web");
        Files.write(new File(v2, "index.html").toPath(), "<p>Version 2</p>".getBytes(StandardCharsets.UTF_8));
        server.content = v2;
        server.version = 2;

        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> later = AppHost.launch(null);
        MainActivity main = later.get();
        // On a later start the app asks before updating, with the please-update label as the
        // dialog message.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.LabelPleaseupdatethecontents), shadowOf(offer).getMessage());
        // Cancel leaves both the installed files and the version 1 preference untouched.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(index(main).contains("served by the platform stand-in"));
        assertEquals("1", CommonLib.loadPreferences(main, "contents_version"));

        // Pausing and resuming makes the app offer the update again; waiting for a dialog other
        // than the cancelled one avoids clicking the stale dialog.
        later.pause().resume();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        // Accepting downloads version 2; the wait checks both the stored version and the page in
        // tab 0 before reading the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> "2".equals(CommonLib.loadPreferences(main, "contents_version")) && showsIndex(main));
        assertTrue(index(main).contains("Version 2"));
    }

    @Test
    public void downloadErrorShowsRetryWhichLoadsOnceTheServerIsUp() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        // No server has been started, so the download fails and both the error view and an error
        // dialog appear.
        AppHost.waitFor(() -> main._downloadErrorBase != null && main._downloadErrorBase.getVisibility() == View.VISIBLE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.LabelUnabletogetthecontents), shadowOf(error).getMessage());
        // Dismissing the dialog alone loads nothing.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(showsIndex(main));

        // The server starts only now; the third child of the error view's first child is the retry
        // control clicked next.
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        ((ViewGroup) main._downloadErrorBase.getChildAt(0)).getChildAt(2).performClick();
        AppHost.waitFor(() -> showsIndex(main));
        // After a successful retry the error view is hidden with GONE.
        assertEquals(View.GONE, main._downloadErrorBase.getVisibility());
    }
}
