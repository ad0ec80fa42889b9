/*
 * Adds to a named sequence twice through sequenceTask and reads it back, checking that additions
 * accumulate on the rule's server.
 */
package com.talrora;

import static com.talrora.DataStoreRule.sequenceTask;
import static org.junit.Assert.assertEquals;

import jp.co.seltazo.html5app.AppTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TalroraSequenceTest {
    @Rule
    public final DataStoreRule dataStore = new DataStoreRule();

    @Test
    public void addsThenReads() throws Exception {
        assertEquals("200", sequenceTask(task -> task.addSequence(5L, "tickets")).getResponseCode());
        sequenceTask(task -> task.addSequence(3L, "tickets"));
        // The additions of 5 and 3 sum to 8, which comes back as an Integer under _value.
        assertEquals(8, sequenceTask(task -> task.getSequenceValue("tickets")).getResponseData().get("_value"));
    }
}
