/*
 * JUnit rule that runs a DataStoreServer for each test after clearing the SDK's static session,
 * plus helpers that run one SDK task to completion. before resets TalroraAuthorityBase's static
 * fields and then starts the server with the application token; after stops the server. Each task
 * helper builds a task whose onPostExecute stores its result, initializes it with the fixed ids
 * and token, and lets the test make one call. finish then waits up to ten seconds for the
 * background work and drains the main looper, so onPostExecute has run before the result is
 * returned.
 */
package com.talrora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import com.talrora.stub.DataStoreServer;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a data-store stand-in with fresh data for each test, the SDK as a new process has
 * it, and the SDK's tasks run as an app runs them: initialize, one call, the result in onPostExecute.
 */
public class DataStoreRule extends ExternalResource {
    /**
     * APPLICATION_TOKEN is the value the server starts with and the value every task is
     * initialized with, alongside these two ids.
     */
    static final String DATA_STORE_ID = "store1";
    static final String APPLICATION_ID = "app1";
    static final String APPLICATION_TOKEN = "application-token-1";

    final DataStoreServer server = new DataStoreServer();

    @Override
    protected void before() throws Throwable {
        // The reset happens before the server starts, so no session left by an earlier test is
        // carried into this one.
        restartProcess();
        server.start(APPLICATION_TOKEN);
    }

    @Override
    protected void after() {
        server.stop();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The SDK keeps its session for the process in static fields, the preferences of the first
     * Context included; Robolectric keeps static fields from test to test.
     */
    static void restartProcess() throws ReflectiveOperationException {
        for (String name : new String[] { "mUserId", "mStoreToken", "mSharedPreferences" }) {
            Field field = TalroraAuthorityBase.class.getDeclaredField(name);
            field.setAccessible(true);
            // mSharedPreferences becomes null, and mUserId and mStoreToken become empty strings.
            field.set(null, name.equals("mSharedPreferences") ? null : "");
        }
    }

    static TalroraEntity jsonTask(Consumer<TalroraJsonDataTask> call) throws Exception {
        // A one-element array lets the anonymous subclass store the result in a local that is
        // effectively final.
        TalroraEntity[] posted = new TalroraEntity[1];
        TalroraJsonDataTask task = new TalroraJsonDataTask() {
            @Override
            protected void onPostExecute(TalroraEntity result) {
                posted[0] = result;
            }
        };
        // Every helper has this same shape; only the task class differs.
        task.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context());
        call.accept(task);
        return finish(task, posted);
    }

    static TalroraEntity fileTask(Consumer<TalroraFileDataTask> call) throws Exception {
        TalroraEntity[] posted = new TalroraEntity[1];
        TalroraFileDataTask task = new TalroraFileDataTask() {
            @Override
            protected void onPostExecute(TalroraEntity result) {
                posted[0] = result;
            }
        };
        task.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context());
        call.accept(task);
        return finish(task, posted);
    }

    static TalroraEntity userTask(Consumer<TalroraUserTask> call) throws Exception {
        TalroraEntity[] posted = new TalroraEntity[1];
        TalroraUserTask task = new TalroraUserTask() {
            @Override
            protected void onPostExecute(TalroraEntity result) {
                posted[0] = result;
            }
        };
        task.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context());
        call.accept(task);
        return finish(task, posted);
    }

    static TalroraEntity sequenceTask(Consumer<TalroraSequenceTask> call) throws Exception {
        TalroraEntity[] posted = new TalroraEntity[1];
        TalroraSequenceTask task = new TalroraSequenceTask() {
            @Override
            protected void onPostExecute(TalroraEntity result) {
                posted[0] = result;
            }
        };
        task.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context());
        call.accept(task);
        return finish(task, posted);
    }

    static TalroraEntity pushTask(Consumer<TalroraPushTask> call) throws Exception {
        TalroraEntity[] posted = new TalroraEntity[1];
        TalroraPushTask task = new TalroraPushTask() {
            @Override
            protected void onPostExecute(TalroraEntity result) {
                posted[0] = result;
            }
        };
        task.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context());
        call.accept(task);
        return finish(task, posted);
    }

    /** The _id of each object a select answered. */
    static Set<Object> ids(TalroraEntity selected) {
        Set<Object> ids = new HashSet<Object>();
        // Expects the response data to hold an _objs list of maps. Each map's _id goes into a set,
        // so order and duplicates don't matter.
        for (Object object : (List<?>) selected.getResponseData().get("_objs")) {
            ids.add(((Map<?, ?>) object).get("_id"));
        }
        return ids;
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static TalroraEntity finish(AsyncTask<?, ?, ?> task, TalroraEntity[] posted) throws Exception {
        // get blocks until doInBackground finishes and throws TimeoutException after ten seconds.
        // onPostExecute is only queued on the main looper, which is why the looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if onPostExecute never ran.
        return posted[0];
    }
}
