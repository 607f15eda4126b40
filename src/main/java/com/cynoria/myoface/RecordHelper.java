/*
 * Keeps a list of JSON records in memory and mirrors each one as a JSON string in a set saved
 * under "stringset" in the private "records" SharedPreferences. init must run first, because it
 * creates the preferences and editor that every add and edit method writes through. Records are
 * matched by "id": negative ids mark the placeholders seeded on first run, and an edit fills the
 * record whose id equals the given id with either sign. Every change replaces the list entry and
 * its string, then commits the whole set.
 */
package com.cynoria.myoface;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordHelper {
    private Context mContext = null;

    private String LOG_TAG = "myoface";

    /**
     * One JSON string per record, kept in step with listJSON and always written to preferences as
     * a whole.
     */
    public Set<String> setString = new HashSet<String>();
    /**
     * In-memory records; the order is insertion or set iteration order until getList sorts it.
     */
    public List<JSONObject> listJSON = new ArrayList<JSONObject>();


    RecordHelper(Context context) {
        mContext = context;
    }

    /**
     * Both are null until init runs, so calling any add or edit method before init throws a
     * NullPointerException at the editor.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public void init() {
        // Only the list is cleared; at version 1 setString is replaced from preferences below, so
        // reloading does not duplicate records.
        listJSON.clear();

        pref = mContext.getSharedPreferences("records", mContext.MODE_PRIVATE);
        editor = pref.edit();
        // A missing "version" key reads as 0, meaning nothing has been stored yet.
        int version = pref.getInt("version", 0);
        if (version == 0) {
            // first run: seed five placeholder records with negative ids
            for (int i=1; i<=5; i++) {
                try {
                    JSONObject placeholder = new JSONObject();
                    // Seeds ids -1 to -5, so a later edit with id 3 fills the slot holding -3.
                    placeholder.put("id", -i);
                    listJSON.add(placeholder);
                    setString.add(placeholder.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            editor.putStringSet("stringset", setString);
            editor.putInt("version", 1);
            editor.commit();
        }
        else if (version == 1) {
            // The stored set is copied because the set returned by getStringSet must not be
            // modified; if the key is missing, the current setString is used as the default.
            setString = new HashSet<String>(pref.getStringSet("stringset", setString));
            // Load order follows HashSet iteration, not the order records were added; getList
            // sorts by absolute id.
            for (Iterator it = setString.iterator(); it.hasNext();) {
                try {
                    String sjson = (String)it.next();
                    JSONObject jObject = new JSONObject(sjson);
                    listJSON.add(jObject);
                } catch (JSONException ex) {
                    // A string that is not valid JSON is skipped and stays in setString.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the first record whose id is id or -id with a new one-tag record carrying id, and
     * returns 0; returns 1 when no record matches. Example: with a record {"id":-2},
     * editRecord1(2, 4, tag) stores {"id":2,"type":4,"personTagA":tag,"count":1} in that slot and
     * swaps its string in the set.
     */
    int editRecord1(int id, int type, JSONObject jpersonTagA) {
        int i = 0;
        for (i=0; i<listJSON.size(); i++) {
            try {
                JSONObject jRule = listJSON.get(i);
                int ruleId = jRule.getInt("id");
                if (ruleId == id || ruleId == -id) {
                    JSONObject jNewRule = new JSONObject();
                    jNewRule.put("id", id);
                    jNewRule.put("type", type);
                    jNewRule.put("personTagA", jpersonTagA);
                    jNewRule.put("count", 1);
                    listJSON.set(i, jNewRule);

                    // The set is searched for the old id (-2 in the example above), not the new
                    // one, since that is what the stored string holds.
                    for (Iterator it = setString.iterator(); it.hasNext();) {
                        try {
                            String sjson = (String) it.next();
                            JSONObject jObject = new JSONObject(sjson);
                            int rid = jObject.getInt("id");
                            if (rid == ruleId) {
                                it.remove();
                                // A new set instance is handed to the editor each time; the break
                                // right after is needed, because the iterator still walks the old
                                // set that setString no longer points to.
                                setString = new HashSet<String>(setString);
                                setString.add(jNewRule.toString());
                                editor.putStringSet("stringset", setString);
                                editor.commit();
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Leaving the loop here keeps i below the list size, which makes the check
                    // below return 0.
                    break;
                }
            } catch (JSONException ex) {
                // A record without an integer "id" is skipped and cannot be matched.
                ex.printStackTrace();
            }
        }

        // 1 means no record with this id was found
        if (i == listJSON.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * With id 0 a new one-tag record is always appended; otherwise editRecord1 is tried and a
     * record is appended only when nothing matched. The appended record's "id" is set to type, not
     * to the given id: addRecord1(7, 3, tag) with no record ±7 appends
     * {"id":3,"type":3,"count":1}. The return value is always -1.
     */
    int addRecord1(int id, int type, JSONObject jpersonTagA) {
        if (id == 0) {
            try {
                JSONObject jRule = new JSONObject();
                jRule.put("id", type);
                jRule.put("type", type);
                jRule.put("personTagA", jpersonTagA);
                // "count" is the number of person tags stored: 1 in the one-tag methods and 2 in
                // the two-tag methods.
                jRule.put("count", 1);
                listJSON.add(jRule);
                setString = new HashSet<String>(setString);
                setString.add(jRule.toString());
                editor.putStringSet("stringset", setString);
                editor.commit();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            if (editRecord1(id, type, jpersonTagA) == 1) {
                try {
                    JSONObject jRule = new JSONObject();
                    jRule.put("id", type);
                    jRule.put("type", type);
                    jRule.put("personTagA", jpersonTagA);
                    jRule.put("count", 1);
                    listJSON.add(jRule);
                    setString = new HashSet<String>(setString);
                    setString.add(jRule.toString());
                    editor.putStringSet("stringset", setString);
                    editor.commit();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Same matching and return values as editRecord1, but the new record holds personTagA and
     * personTagB with count 2.
     */
    int editRecord2(int id, int type, JSONObject jpersonTagA, JSONObject jpersonTagB) {
        int i = 0;
        for (i=0; i<listJSON.size(); i++) {
            try {
                JSONObject jRule = listJSON.get(i);
                int ruleId = jRule.getInt("id");
                if (ruleId == id || ruleId == -id) {
                    JSONObject jNewRule = new JSONObject();
                    jNewRule.put("id", id);
                    jNewRule.put("type", type);
                    jNewRule.put("personTagA", jpersonTagA);
                    jNewRule.put("personTagB", jpersonTagB);
                    jNewRule.put("count", 2);
                    listJSON.set(i, jNewRule);

                    for (Iterator it = setString.iterator(); it.hasNext();) {
                        try {
                            String sjson = (String) it.next();
                            JSONObject jObject = new JSONObject(sjson);
                            int rid = jObject.getInt("id");
                            if (rid == ruleId) {
                                it.remove();
                                setString = new HashSet<String>(setString);
                                setString.add(jNewRule.toString());
                                editor.putStringSet("stringset", setString);
                                editor.commit();
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // 1 means no record with this id was found
        if (i == listJSON.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Same as addRecord1 but for two-tag records; an appended record again takes type as its id,
     * and -1 is always returned.
     */
    int addRecord2(int id, int type, JSONObject jpersonTagA, JSONObject jpersonTagB) {
        if (id == 0) {
            try {
                JSONObject jRule = new JSONObject();
                jRule.put("id", type);
                jRule.put("type", type);
                jRule.put("personTagA", jpersonTagA);
                jRule.put("personTagB", jpersonTagB);
                jRule.put("count", 2);
                listJSON.add(jRule);
                setString = new HashSet<String>(setString);
                setString.add(jRule.toString());
                editor.putStringSet("stringset", setString);
                editor.commit();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            if (editRecord2(id, type, jpersonTagA, jpersonTagB) == 1) {
                try {
                    JSONObject jRule = new JSONObject();
                    jRule.put("id", type);
                    jRule.put("type", type);
                    jRule.put("personTagA", jpersonTagA);
                    jRule.put("personTagB", jpersonTagB);
                    jRule.put("count", 2);
                    listJSON.add(jRule);
                    setString = new HashSet<String>(setString);
                    setString.add(jRule.toString());
                    editor.putStringSet("stringset", setString);
                    editor.commit();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Sorts listJSON in place and returns the same list object, so a caller's changes to it change
     * this helper's records but are not saved to preferences.
     */
    public List<JSONObject> getList() {
        ComparatorUser comp = new ComparatorUser();
        Collections.sort(listJSON, comp);
        return listJSON;
    }

    /**
     * Orders records by absolute id ascending, so ids [4, -1, 2] sort to [-1, 2, 4]; -3 and 3
     * compare equal, and Collections.sort is stable, so their order between each other is kept.
     */
    @SuppressWarnings("rawtypes")
    public class ComparatorUser implements Comparator{
        public int compare(Object arg0, Object arg1) {
            JSONObject user0 = (JSONObject) arg0;
            JSONObject user1 = (JSONObject) arg1;

            // A record without an integer id counts as 0; if only the second lookup fails, id0
            // keeps its value and id1 stays 0.
            int id0 = 0, id1 = 0;
            try {
                id0 = user0.getInt("id");
                id1 = user1.getInt("id");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            id0 = id0>=0 ? id0 : -id0;
            id1 = id1>=0 ? id1 : -id1;

            //升序
            if (id0 < id1 ) {
                return -1;
            } else if (id0 > id1) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Unlike the edit methods, this matches the exact signed id, so 2 does not find a record
     * stored as -2. It returns the stored object itself, or null when no record matches.
     */
    JSONObject getJSONObjectById(int id) {
        int i = 0;
        JSONObject jRule = new JSONObject();
        for (i=0; i<listJSON.size(); i++) {
            try {
                jRule = listJSON.get(i);
                int ruleId = jRule.getInt("id");
                if (ruleId == id) {
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Reaching the end without a break means no match; a match on the last record still leaves
        // i below the size.
        if (i == listJSON.size()) {
            return null;
        } else {
            return jRule;
        }
    }
}
