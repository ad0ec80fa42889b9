/*
 * Example for app developers: the com.talrora SDK against the data-store stand-in. It registers a
 * user, logs in, stores a JSON object and selects it, and prints what came back. Run it with
 *   mvn -q test -Dtest=TalroraExample -Dsurefire.failIfNoSpecifiedTests=false
 * (the name keeps it out of a plain mvn test). An app calls the static classes off the UI thread, or
 * the *Task classes from it, reading the result in onPostExecute as the last call here does.
 */
package com.talrora.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talrora.TalroraEntity;
import com.talrora.TalroraJsonData;
import com.talrora.TalroraJsonDataTask;
import com.talrora.TalroraQueryCondition;
import com.talrora.TalroraUser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.seltazo.html5app.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TalroraExample {
    private static final String DATA_STORE_ID = "example-store";
    private static final String APPLICATION_ID = "example-app";
    private static final String APPLICATION_TOKEN = "example-application-token";

    @Test
    public void registerLogInStoreAndSelect() throws Exception {
        DataStoreServer server = new DataStoreServer();
        server.start(APPLICATION_TOKEN);
        try {
            Context context = RuntimeEnvironment.getApplication();
            TalroraUser.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context);
            TalroraJsonData.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, context);

            print("registUser", TalroraUser.registUser("taro", "secret", "taro@example.com", new HashMap<String, Object>()));
            // Later requests carry the user's store token; with auto-login it is kept for the next start.
            print("login", TalroraUser.login("taro", "secret", true));

            Map<String, Object> score = new HashMap<String, Object>();
            score.put("player", "taro");
            score.put("score", 120);
            print("registJsonData", TalroraJsonData.registJsonData("scores", "taro-1", score));
            TalroraQueryCondition condition = new TalroraQueryCondition();
            condition.greaterThan("score", 100);
            print("selectJsonData " + condition, TalroraJsonData.selectJsonData("scores", condition));

            TalroraJsonDataTask task = new TalroraJsonDataTask() {
                @Override
                protected void onPostExecute(TalroraEntity result) {
                    print("TalroraJsonDataTask.getJsonData", result);
                }
            };
            task.getJsonData("scores", "taro-1");
            // In an app the UI thread's looper runs onPostExecute; here the test runs it.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    private static void print(String call, TalroraEntity entity) {
        System.out.println(call + ": " + entity.getResponseCode() + " " + entity.getResponseMessage() + " " + entity.getLocation());
    }
}
