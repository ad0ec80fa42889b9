package jp.co.seltazo.html5app;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric ships fake shadows for TabActivity, ActivityGroup, TabHost and TabHost.TabSpec
 * (tabs never start their Intent content). These empty shadows replace them, so the real
 * framework code (LocalActivityManager, IntentContentStrategy) runs.
 */
@SuppressWarnings("deprecation")
public final class RealTabShadows {
    private RealTabShadows() {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * SDK 34+ ActivityThread.performLaunchActivity (reached via LocalActivityManager.startActivity ->
     * ActivityThread.startActivityNow) calls this with ActivityThread.mSystemContext, which is null
     * under Robolectric -> NullPointerException. No app intent is an SDK-sandbox intent.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
