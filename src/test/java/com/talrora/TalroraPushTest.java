/*
 * Tests push registration against the rule's server: sending a registration id with attributes,
 * reporting an open of a push id, and removing the registration. After each step the test checks
 * the server's recorded targets and open counts. The second test stops the server to show that a
 * registration equal to the last one sent still gets 204 without the server. Any change in
 * attributes or id needs the server, so it fails with "0".
 */
package com.talrora;

import static com.talrora.DataStoreRule.APPLICATION_ID;
import static com.talrora.DataStoreRule.DATA_STORE_ID;
import static com.talrora.DataStoreRule.pushTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import jp.co.seltazo.html5app.AppTestRunner;
import jp.o2soft.lib.CommonLib;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TalroraPushTest {
    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    @Test
    public void registersReportsAnOpenAndRemoves() throws Exception {
        assertEquals(TalroraEntity.RESPONSE_CODE_SUCCESS_PUSH, pushTask(task -> task.sendRegistrationID("registration-1", Map.of("lang", "ja"))).getResponseCode());
        assertEquals(Map.of("lang", "ja"), dataStore.server.pushTarget(DATA_STORE_ID, APPLICATION_ID, "registration-1"));
        // Goes through the static TalroraPush call instead of a task, for the id already
        // registered above.
        assertEquals(TalroraEntity.RESPONSE_CODE_SUCCESS_PUSH, TalroraPush.sendRegistrationID("registration-1", null).getResponseCode()); // the SDK's call allows null
        assertEquals("204", pushTask(task -> task.sendOpened(42)).getResponseCode());
        assertEquals(1, dataStore.server.opens(DATA_STORE_ID, APPLICATION_ID, 42));
        // contents_version is an unrelated preference; the test checks that removeRegistrationID
        // leaves it as it was.
        CommonLib.savePreferences(DataStoreRule.context(), "contents_version", "3");
        assertEquals("204", pushTask(TalroraPushTask::removeRegistrationID).getResponseCode());
        assertEquals("3", CommonLib.loadPreferences(DataStoreRule.context(), "contents_version"));
        assertNull(dataStore.server.pushTarget(DATA_STORE_ID, APPLICATION_ID, "registration-1"));
        // After removal the SDK holds no registration id.
        assertNull(TalroraPush.getRegistrationID());
    }

    @Test
    public void onlyAChangedRegistrationIsSent() throws Exception {
        pushTask(task -> task.sendRegistrationID("registration-1", Map.of("lang", "ja", "os", "android")));
        dataStore.server.stop();
        // Nothing can be sent now: "0" is the entity of a request that failed.
        assertEquals("204", pushTask(task -> task.sendRegistrationID("registration-1", Map.of("os", "android", "lang", "ja"))).getResponseCode());
        // Dropping the os attribute counts as a change even though lang is the same, so a request
        // is tried and fails.
        assertEquals("0", pushTask(task -> task.sendRegistrationID("registration-1", Map.of("lang", "ja"))).getResponseCode());
        assertEquals("0", pushTask(task -> task.sendRegistrationID("registration-1", Map.of("lang", "en"))).getResponseCode());
        // A new registration id with the same attributes is also a change.
        assertEquals("0", pushTask(task -> task.sendRegistrationID("registration-2", Map.of("lang", "ja"))).getResponseCode());
    }
}
