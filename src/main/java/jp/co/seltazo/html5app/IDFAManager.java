/*
 * Answers advertising-ID requests from a WebActivity by loading a JavaScript callback back into
 * it. getAdvertisingId cancels any earlier request, then runs an AsyncTask. The task's background
 * step fills a Result, and onPostExecute builds the callback script on the UI thread. With the
 * shown proc, every request ends in the fail callback with code Device_IDFA_IDFA_API_DISABLED.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class IDFAManager {

    /**
     * Error codes handed to JavaScript as {code:N} in the fail callback.
     */
    public static final int Device_IDFA_UNKNOWN_ERROR = 0;
    public static final int Device_IDFA_IDFA_API_DISABLED = 1;
    public static final int Device_IDFA_IDFA_NOT_ALLOWED = 2;
    public static final int Device_IDFA_IDFA_GOOGLE_PLAY_NOT_INSTALLED = 3;
    public static final int Device_IDFA_IDFA_CANNOT_CONNECT_GOOGLE_PLAY_SERVICES = 4;
    public static final int Device_IDFA_IDFA_GOOGLE_PLAY_RECOVERABLE_ERROR = 5;

    public static IDFAManager getInstance() {
        return IDFAManagerHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * loading guarantees a single instance.
     */
    private static class IDFAManagerHolder {
        private static final IDFAManager INSTANCE = new IDFAManager();
    }

    private IDFAManager() {
    }

    private class AdvertisingIdCheckTask extends AsyncTask<AdvertisingIdCheckTask.Params, Void, AdvertisingIdCheckTask.Result> {
        private final Context context;

        AdvertisingIdCheckTask(final Context context) {
            this.context = context;
        }

        @Override
        protected Result doInBackground(Params... params) {
            final Result result = new Result();
            for (final Params p : params) {
                proc(p, result);
            }
            return result;
        }

        /**
         * Always reports Device_IDFA_IDFA_API_DISABLED with no ID. Given several Params, the last
         * one's activity and callbackId win, since each writes the same Result.
         */
        private void proc(final Params p, Result result) {
            result.activity = p.activity;
            result.callbackId = p.callbackId;
            result.errorCode = IDFAManager.Device_IDFA_IDFA_API_DISABLED;
            result.advertisingId = null;
        }

        @Override
        protected void onPostExecute(final Result result) {
            // The weak reference lets the activity be collected while the task runs; if it has
            // been, no script is sent.
            final WebActivity activity = result.activity.get();
            if (null != activity) {
                String script;
                if (null != result.advertisingId) {
                    script = "javascript:applican._successCallback(" + result.callbackId + ", \"" + result.advertisingId + "\");";
                } else {
                    // With callbackId 7 and errorCode 1 this gives
                    // javascript:applican._failCallback(7, {code:1});
                    script = "javascript:applican._failCallback(" + result.callbackId + ", {code:" + result.errorCode + "});";
                }
                activity.sendResponse(script);
            }
        }

        class Params {
            WeakReference<WebActivity> activity;
            int callbackId;
        }

        class Result {
            WeakReference<WebActivity> activity;
            int callbackId;
            String advertisingId;
            int errorCode;
        }
    }

    private AdvertisingIdCheckTask task = null;

    public void getAdvertisingId(final WebActivity a, final int callbackId) {
        if (null != task) {
            // cancel(false) lets a running background step finish, but AsyncTask then skips
            // onPostExecute, so only the newest request answers.
            task.cancel(false);
            task = null;
        }
        // The application context is stored rather than the activity, so the task holds no strong
        // reference to the screen.
        task = new AdvertisingIdCheckTask(a.getApplicationContext());
        AdvertisingIdCheckTask.Params p = task.new Params();
        p.activity = new WeakReference<WebActivity>(a);
        p.callbackId = callbackId;
        task.execute(p);
    }
}
