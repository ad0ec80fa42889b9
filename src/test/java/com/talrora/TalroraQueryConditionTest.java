/*
 * Checks the string form of TalroraQueryCondition. It starts with "-;" and appends one
 * "field.operator.value;" term per added condition, in call order. The tests pin down which values
 * get an n suffix, which empty values drop their term, and how the geo conditions lay out their
 * float arguments.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class TalroraQueryConditionTest {
    private final TalroraQueryCondition condition = new TalroraQueryCondition();

    @Test
    public void onlyIntegersAreTaggedAsNumbers() {
        condition.lessThan("count", 0);
        condition.lessThanEqual("total", 100L);
        condition.greaterThan("score", 100);
        condition.greaterThanEqual("rate", 1.5);
        condition.in("id", Arrays.asList(1, "a", 2L));
        // Only Integer values get the n suffix: 0, 100 and 1 do, while the Long 100, the Long 2
        // and the double 1.5 are written bare.
        assertEquals("-;count.lt.0n;total.lte.100;score.gt.100n;rate.gte.1.5;id.in.1n,a,2;", condition.toString());
    }

    @Test
    public void emptyValuesAreDropped() {
        assertEquals("-;", condition.toString());
        condition.exist("photo", false);
        condition.equal("name", null);
        condition.notEqual("team", "");
        condition.is("open", null);
        condition.isn("closed", false);
        condition.startWith("title", "");
        condition.notStartWith("code", "x");
        condition.in("tags", Arrays.asList("a", null));
        // Null values, empty strings and null list elements drop out; false is kept, with exist
        // writing it as 0 and isn as false.
        assertEquals("-;photo.exist.0;closed.isn.false;code.nsw.x;tags.in.a;", condition.toString());
    }

    @Test
    public void geoFormsFollowTheArgumentOrder() {
        condition.withInCircle(139.76f, 35.68f, 2000f);
        condition.withInBox(1f, 2f, 3f, 4f);
        condition.withInPolygon(Arrays.asList(1f, 2f, 5f), Arrays.asList(3f, 4f, 6f));
        // Polygon points interleave the two lists, so (1,2,5) and (3,4,6) become 1,3,2,4,5,6;
        // floats print with float toString, so 2000f is 2000.0.
        assertEquals("-;_coord.wic.139.76,35.68,2000.0;_coord.wib.1.0,2.0,3.0,4.0;_coord.wip.1.0,3.0,2.0,4.0,5.0,6.0;", condition.toString());
    }
}
