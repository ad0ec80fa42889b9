/*
 * Exercises the SDK's JSON data calls against the server held by DataStoreRule. Each call runs
 * through jsonTask and is judged by the response code and data on the returned TalroraEntity. The
 * first test walks one collection through register, put, partial update, get, select by condition,
 * field delete, batch delete and object delete, so each step depends on the state the earlier ones
 * left. The other tests cover how an explicit object name overrides an _id in the body, and how a
 * duplicate or an unreachable server comes back as a code in an entity.
 */
package com.talrora;

import static com.talrora.DataStoreRule.ids;
import static com.talrora.DataStoreRule.jsonTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;
import jp.co.seltazo.html5app.AppTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TalroraJsonDataTest {
    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    @Test
    public void registersPutsUpdatesGetsSelectsAndDeletes() throws Exception {
        TalroraEntity created = jsonTask(task -> task.registJsonData("scores", null, Map.of("player", "太郎", "score", 120)));
        assertEquals(TalroraEntity.RESPONSE_CODE_SUCCESS_REGIST_DATA, created.getResponseCode());
        // A null object name lets the store choose the id; it is read back from the response data
        // and must be the last segment of the Location.
        Object generatedId = created.getResponseData().get("_id");
        assertTrue(created.getLocation().endsWith("/v1/dat/store1/app1/scores/" + generatedId));
        assertEquals("201", jsonTask(task -> task.registJsonData("scores", "hanako", Map.of("player", "花子", "score", 80))).getResponseCode());
        assertEquals("201", jsonTask(task -> task.putJsonData("scores", "jiro", Map.of("player", "次郎", "score", 95, "team", "red"))).getResponseCode());
        // updateJsonData merges: only score changes, so the get on the next line still sees
        // player, with 150 in place of 80.
        assertEquals("204", jsonTask(task -> task.updateJsonData("scores", "hanako", Map.of("score", 150))).getResponseCode());
        assertEquals(Map.of("_id", "hanako", "player", "花子", "score", 150), jsonTask(task -> task.getJsonData("scores", "hanako")).getResponseData());

        TalroraQueryCondition over100 = new TalroraQueryCondition();
        over100.greaterThan("score", 100);
        // Only the generated record (120) and the updated one (150) pass score > 100; the put
        // record at 95 does not.
        assertEquals(Set.of(generatedId, "hanako"), ids(jsonTask(task -> task.selectJsonData("scores", over100))));

        // Passing a field name removes only that field and keeps the object, as the next get
        // shows.
        assertEquals("204", jsonTask(task -> task.deleteJsonData("scores", "jiro", "team")).getResponseCode());
        assertFalse(jsonTask(task -> task.getJsonData("scores", "jiro")).getResponseData().containsKey("team"));
        // Deleting by condition removes both records over 100 and reports how many in _count, with
        // its own success code rather than 204.
        TalroraEntity deleted = jsonTask(task -> task.deleteJsonData("scores", over100));
        assertEquals(TalroraEntity.RESPONSE_CODE_SUCCESS_DELETE_BATCH_DATA, deleted.getResponseCode());
        assertEquals(2, deleted.getResponseData().get("_count"));
        assertEquals("204", jsonTask(task -> task.deleteJsonData("scores", "jiro")).getResponseCode());
        // With the last object deleted, an empty condition selects everything and finds nothing.
        assertEquals(Set.of(), ids(jsonTask(task -> task.selectJsonData("scores", new TalroraQueryCondition()))));
    }

    @Test
    public void objectNameReplacesTheIdInTheData() throws Exception {
        // The explicit name wins over the _id in the body; with a null name, the body's _id
        // becomes the object name.
        assertTrue(jsonTask(task -> task.registJsonData("votes", "named", Map.of("_id", "inData"))).getLocation().endsWith("/votes/named"));
        assertTrue(jsonTask(task -> task.registJsonData("votes", null, Map.of("_id", "inData"))).getLocation().endsWith("/votes/inData"));
    }

    @Test
    public void failuresComeBackAsCodes() throws Exception {
        jsonTask(task -> task.registJsonData("votes", "first", Map.of()));
        TalroraEntity duplicate = jsonTask(task -> task.registJsonData("votes", "first", Map.of()));
        assertEquals(TalroraEntity.RESPONSE_CODE_DUPLICATE_OBJECT, duplicate.getResponseCode());
        assertEquals(409, duplicate.getResponseData().get("_code"));
        // After the server stops, the call still returns an entity, with response code "0" for a
        // request that got no answer.
        dataStore.server.stop();
        assertEquals("0", jsonTask(task -> task.getJsonData("votes", "first")).getResponseCode());
    }
}
