/*
 * Checks RecordStore persistence. A fresh store holds placeholder records -1 to -5, saves land in
 * their slot and replace what was there, and records without a slot are appended. Listing is
 * ordered by absolute id.
 */
package com.cynoria.myoface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    /**
     * A new instance that reads back what earlier stores saved, so assertions on it test
     * persistence, not memory.
     */
    private static RecordStore loaded() {
        RecordStore store = new RecordStore(RuntimeEnvironment.getApplication());
        store.load();
        return store;
    }

    private static List<Integer> ids(List<JSONObject> records) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject record : records) {
            ids.add(record.getInt("id"));
        }
        return ids;
    }

    @Test
    public void savesFillTheirPlaceholderSlotAndReplaceThemselves() throws Exception {
        RecordStore store = loaded();
        assertEquals(List.of(-1, -2, -3, -4, -5), ids(store.getSortedRecords()));

        store.addRecord(2, 2, new JSONObject().put("hair", 111));
        // The second save to slot 2 replaces the first, so one record with hair 112 remains.
        store.addRecord(2, 2, new JSONObject().put("hair", 112));
        store.addPairRecord(4, 4, new JSONObject().put("hair", 1), new JSONObject().put("hair", 2));

        RecordStore reread = loaded();
        assertEquals(List.of(-1, 2, -3, 4, -5), ids(reread.getSortedRecords()));
        JSONObject single = reread.findRecord(2);
        assertEquals(2, single.getInt("type"));
        // count is 1 for a single record and 2 for a pair.
        assertEquals(1, single.getInt("count"));
        assertEquals(112, single.getJSONObject("personTagA").getInt("hair"));
        JSONObject pair = reread.findRecord(4);
        assertEquals(2, pair.getInt("count"));
        assertEquals(2, pair.getJSONObject("personTagB").getInt("hair"));
        // Slot 1 still holds only placeholder -1, so id 1 finds nothing while -1 finds the
        // placeholder.
        assertNull(reread.findRecord(1));
        assertEquals(-1, reread.findRecord(-1).getInt("id"));
    }

    @Test
    public void recordsWithoutASlotAreAppendedAndSortedByAbsoluteId() throws Exception {
        RecordStore store = loaded();
        store.addRecord(0, 7, new JSONObject());
        // Neither has a slot among 1 to 5, so both are appended after the placeholders; the pair
        // is found under id 6 with type 6.
        store.addPairRecord(9, 6, new JSONObject(), new JSONObject());

        assertEquals(List.of(-1, -2, -3, -4, -5, 6, 7), ids(loaded().getSortedRecords()));
        assertEquals(6, store.findRecord(6).getInt("type"));

        RecordStore.RecordComparator byAbsoluteId = store.new RecordComparator();
        JSONObject six = store.findRecord(6);
        assertEquals(0, byAbsoluteId.compare(six, six));
        // The comparator ignores sign: -6 and 6 compare equal.
        assertEquals(0, byAbsoluteId.compare(new JSONObject().put("id", -6), six));
    }
}
