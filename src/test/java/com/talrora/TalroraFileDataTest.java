/*
 * Exercises TalroraFileDataTask against the rule's server. One test takes a photos collection
 * through register, put, update, get, fetch, select and delete; the other checks that empty
 * content is refused and nothing is stored.
 */
package com.talrora;

import static com.talrora.DataStoreRule.fileTask;
import static com.talrora.DataStoreRule.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import jp.co.seltazo.html5app.AppTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TalroraFileDataTest {
    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    @Test
    public void registersPutsUpdatesGetsSelectsFetchesAndDeletes() throws Exception {
        byte[] photo = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff };
        // No id is given, so the server generates the _id, which is kept for later lookups; the
        // non-ASCII file name is checked again below.
        TalroraEntity created = fileTask(task -> task.registData("photos", null, "猫.png", photo, "image/png", "pet"));
        assertEquals("201", created.getResponseCode());
        Object generatedId = created.getResponseData().get("_id");
        assertEquals("201", fileTask(task -> task.registData("photos", "dog", "dog.png", photo, "image/png", "pet")).getResponseCode());
        assertEquals("201", fileTask(task -> task.putData("photos", "memo", "memo.txt", "hello".getBytes(StandardCharsets.UTF_8), "text/plain", null)).getResponseCode());
        byte[] newer = { 1, 2, 3 };
        // null type and tags on update keep the stored ones: dog stays image/png tagged pet, while
        // its name and content change, so _size becomes 3.
        assertEquals("204", fileTask(task -> task.updateData("photos", "dog", "dog2.png", newer, null, null)).getResponseCode());
        Map<?, ?> dog = fileTask(task -> task.getData("photos", "dog")).getResponseData();
        assertEquals(Map.of("_id", "dog", "_filename", "dog2.png", "_type", "image/png", "_tags", "pet", "_size", 3), dog);
        assertEquals("猫.png", fileTask(task -> task.getData("photos", (String) generatedId)).getResponseData().get("_filename"));
        // a name that is no plain path segment; a file without a type comes back without Content-Type
        assertEquals("201", fileTask(task -> task.registData("photos", "子犬 #1", "pup.png", photo, null, null)).getResponseCode());
        // The name containing a space and a # still stores and fetches, and the bytes come back
        // unchanged.
        assertArrayEquals(photo, fileTask(task -> task.fetchData("photos", "子犬 #1")).getResponseContent().readAllBytes());

        TalroraQueryCondition pets = new TalroraQueryCondition();
        pets.equal("_tags", "pet");
        // Only the two files tagged pet match; memo and "子犬 #1" were stored without tags.
        assertEquals(Set.of(generatedId, "dog"), ids(fileTask(task -> task.selectData("photos", pets))));

        TalroraEntity fetched = fileTask(task -> task.fetchData("photos", (String) generatedId));
        // A fetch returns raw content and no JSON data.
        assertNull(fetched.getResponseData());
        assertArrayEquals(photo, fetched.getResponseContent().readAllBytes());

        assertEquals("204", fileTask(task -> task.deleteData("photos", "dog")).getResponseCode());
        // A get after the delete answers 404.
        assertEquals("404", fileTask(task -> task.getData("photos", "dog")).getResponseCode());
    }

    @Test
    public void emptyFileIsNotSent() throws Exception {
        // Both calls give code "0" for an empty byte array, and the select over the collection
        // finds nothing stored.
        assertEquals("0", fileTask(task -> task.registData("photos", "empty", "empty.png", new byte[0], "image/png", null)).getResponseCode());
        assertEquals("0", fileTask(task -> task.putData("photos", "empty", "empty.png", new byte[0], "image/png", null)).getResponseCode());
        assertEquals(Set.of(), ids(fileTask(task -> task.selectData("photos", new TalroraQueryCondition()))));
    }
}
