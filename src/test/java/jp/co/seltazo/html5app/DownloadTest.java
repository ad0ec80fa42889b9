package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import jp.co.seltazo.html5app.stub.PlatformServer;
import jp.o2soft.lib.CommonLib;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class DownloadTest {
    private PlatformServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void firstStartDownloadsAndShowsIndex() throws Exception {
        ActivityController<jp.ac.bribemex.proen.voting.MainActivity> c = AppHost.launch(null);
        MainActivity main = c.get();
        server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        AppHost.waitFor(() -> String.valueOf(AppHost.loadedUrl(main, 0)).endsWith("/contents/web/index.html"));
        assertTrue(new File(main.getFilesDir(), "contents/web/whitelist.xml").exists());
        assertEquals("1", CommonLib.loadPreferences(main, "contents_version"));
    }
}
