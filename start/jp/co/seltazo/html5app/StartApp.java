package jp.co.seltazo.html5app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.android.vending.billing.StandInStore;
import java.io.File;
import java.io.FileOutputStream;
import jp.co.seltazo.html5app.stub.PlatformServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: does the host's part. It starts the platform stand-in with the sample
 * content, binds the stand-in store for the billing intent, launches the app from its launcher
 * intent, lets splash, download and unzip run, prints what the screen shows and writes
 * target/start-screen.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", StandInStore.class.getName()), new StandInStore());
        MainActivity main = AppHost.launch(null).get();
        PlatformServer server = AppHost.platform(AppHost.SAMPLE_CONTENT);
        try {
            AppHost.waitFor(() -> AppHost.loadedUrl(main, 0) != null
                    || (main._downloadErrorBase != null && main._downloadErrorBase.getVisibility() == View.VISIBLE));
        } finally {
            server.stop();
        }

        System.out.println("Activity: " + main.getClass().getName());
        for (int i = 0; i < main.getTabHost().getTabWidget().getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + AppHost.loadedUrl(main, i));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        View decor = main.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric ends the splash's fade (its listener ran) without drawing its frames, so
        // the faded view would still be drawn: drop it as the last frame would.
        main._rootLayout.clearDisappearingChildren();
        decor.draw(new Canvas(bmp));
        File png = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
