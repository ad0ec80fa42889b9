package jp.co.seltazo.html5app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.stub.PlatformServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the host's part, as the start does it: platform stand-in, launch, looper. */
public final class AppHost {
    public static final File SAMPLE_CONTENT = new File("stubs/content/web");

    private AppHost() {}

    /** Launches the app as the launcher does; the platform stand-in must be up before the splash ends. */
    public static ActivityController<jp.ac.bribemex.proen.voting.MainActivity> launch(Intent intent) {
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        return Robolectric.buildActivity(jp.ac.bribemex.proen.voting.MainActivity.class, intent).setup();
    }

    /** The stand-in, knowing the key that the app's own settings make. */
    public static PlatformServer platform(File content) throws Exception {
        return new PlatformServer(Conf.APP_KEY, content);
    }

    /** Runs the main looper (splash animation, posts from threads) until the condition holds, 20 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    public static WebActivity tab(MainActivity main, int index) {
        return (WebActivity) main.getLocalActivityManager().getActivity("" + index);
    }

    public static String loadedUrl(MainActivity main, int index) {
        WebActivity web = tab(main, index);
        return web == null || web._webView == null ? null : shadowOf(web._webView).getLastLoadedUrl();
    }
}
