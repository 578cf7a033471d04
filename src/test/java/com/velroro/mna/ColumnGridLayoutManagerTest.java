/*
 * Checks, through Start.columns, the span count that a ColumnGridLayoutManager reaches after its
 * first layout when it starts from three columns.
 */
package com.velroro.mna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void aNormalScreenKeepsTheBaseColumnCount() {
        // Null qualifiers leave Robolectric's default device configuration in place.
        assertEquals(3, Start.columns(3, null));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aListAsWideAsALargeLandscapeScreenGetsMoreColumns() {
        assertTrue(Start.columns(3, null) > 3);
    }
}
