/*
 * Tests user accounts through userTask against the rule's server, and the session state that
 * TalroraUser keeps. The first test runs the whole life of one account, and each step relies on
 * the session the one before left. It covers registration, login with auto-login saving the user
 * id and token to the default shared preferences, reading and changing the own record, logout and
 * deletion. The other tests show that a failed login and a new registration both end a session.
 * They also show that restartProcess followed by TalroraUser.initialize restores a session only
 * when it was saved with auto-login.
 */
package com.talrora;

import static com.talrora.DataStoreRule.APPLICATION_ID;
import static com.talrora.DataStoreRule.APPLICATION_TOKEN;
import static com.talrora.DataStoreRule.DATA_STORE_ID;
import static com.talrora.DataStoreRule.userTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.Map;
import jp.co.seltazo.html5app.AppTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TalroraUserTest {
    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    @Test
    public void registersLogsInUpdatesLogsOutAndDeletes() throws Exception {
        // Before any login, the own-information call is refused with ERROR_NOT_LOGIN.
        assertEquals(TalroraEntity.ERROR_NOT_LOGIN, userTask(TalroraUserTask::getOwnInformation).getResponseCode());
        assertEquals("201", userTask(task -> task.registUser("taro", "secret", "taro@example.com", Map.of("nickname", "Taro"))).getResponseCode());
        // The third argument true turns on auto-login, so the session is written to the
        // preferences checked below.
        TalroraEntity login = userTask(task -> task.login("taro", "secret", true));
        assertEquals("201", login.getResponseCode());
        assertTrue(TalroraUser.isLogined());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DataStoreRule.context());
        assertTrue(preferences.getBoolean("talrora_auto_login", false));
        assertEquals(login.getResponseData().get("user_id"), preferences.getString("talrora_user_id", null));
        assertEquals(login.getResponseData().get("_token"), preferences.getString("talrora_store_token", null));

        Map<?, ?> own = userTask(TalroraUserTask::getOwnInformation).getResponseData();
        // The own record holds the id, login id, email and the extra fields given at registration;
        // the exact match shows the password is not returned.
        assertEquals(Map.of("_id", TalroraUser.getUserId(), "login_id", "taro", "email", "taro@example.com", "nickname", "Taro"), own);
        // updateUser sets the password and email and adds level; deleteUserParameter then removes
        // nickname, so the record below has the new email, level added and nickname gone.
        userTask(task -> task.updateUser("secret2", "taro@example.org", Map.of("level", 2)));
        userTask(task -> task.deleteUserParameter(new String[] { "nickname" }));
        own = userTask(TalroraUserTask::getOwnInformation).getResponseData();
        assertEquals(Map.of("_id", TalroraUser.getUserId(), "login_id", "taro", "email", "taro@example.org", "level", 2), own);

        assertEquals("204", userTask(TalroraUserTask::logout).getResponseCode());
        assertFalse(TalroraUser.isLogined());
        // Logging in with the new password shows that updateUser changed it.
        assertEquals("201", userTask(task -> task.login("taro", "secret2", false)).getResponseCode());
        // Deleting the user also ends the session, and a later login is refused with 401.
        assertEquals("204", userTask(TalroraUserTask::deleteUser).getResponseCode());
        assertFalse(TalroraUser.isLogined());
        assertEquals("401", userTask(task -> task.login("taro", "secret2", false)).getResponseCode());
    }

    @Test
    public void wrongPasswordAndNewRegistrationEndTheSession() throws Exception {
        userTask(task -> task.registUser("taro", "secret", null, null));
        userTask(task -> task.login("taro", "secret", false));
        // A wrong password not only fails but also ends the session opened on the line before.
        assertEquals(TalroraEntity.RESPONSE_CODE_AUTH_ERROR, userTask(task -> task.login("taro", "wrong", false)).getResponseCode());
        assertFalse(TalroraUser.isLogined());

        userTask(task -> task.login("taro", "secret", false));
        // Registering another user while logged in succeeds but ends the current session.
        assertEquals("201", userTask(task -> task.registUser("hanako", "secret", null, null)).getResponseCode());
        assertFalse(TalroraUser.isLogined());
        // Registering a login id that already exists gives the duplicate code.
        assertEquals(TalroraEntity.RESPONSE_CODE_DUPLICATE_OBJECT, userTask(task -> task.registUser("hanako", "other", null, null)).getResponseCode());
    }

    @Test
    public void autoLoginRestoresTheSessionInANewProcess() throws Exception {
        userTask(task -> task.registUser("taro", "secret", null, null));
        userTask(task -> task.login("taro", "secret", true));
        String userId = TalroraUser.getUserId();
        // After the restart, initialize must rebuild the session from the saved preferences: the
        // same user id, and a token the server still accepts.
        DataStoreRule.restartProcess();
        TalroraUser.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, DataStoreRule.context());
        assertEquals(userId, TalroraUser.getUserId());
        assertEquals("200", userTask(TalroraUserTask::getOwnInformation).getResponseCode());

        // Logging in again without auto-login leaves nothing to restore, so after the next restart
        // the user is not logged in.
        userTask(task -> task.login("taro", "secret", false));
        DataStoreRule.restartProcess();
        TalroraUser.initialize(DATA_STORE_ID, APPLICATION_ID, APPLICATION_TOKEN, DataStoreRule.context());
        assertFalse(TalroraUser.isLogined());
    }
}
