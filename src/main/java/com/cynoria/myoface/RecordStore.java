/*
 * Keeps a list of JSON records in memory and mirrors each one as a JSON string in a string set
 * stored in the private "records" SharedPreferences file. load must run first, because it obtains
 * the preferences and the editor that every later write uses. It either seeds five placeholder
 * records with ids -1 to -5 or rebuilds the list from the stored strings. The add and replace
 * methods fill a slot whose id is oid or -oid, or append a new record, and each change rewrites
 * the stored set and commits it at once. getSortedRecords orders the list by absolute id.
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

public class RecordStore {

    /**
     * Both stay null until load runs; every add and replace writes through editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private Context context = null;
    private String prefsName = "myoface";
    /**
     * JSON strings of the records, saved under the key "stringset". Methods swap this reference
     * for a fresh copy instead of editing the instance already handed to the editor.
     */
    public Set<String> recordSet = new HashSet<String>();
    public List<JSONObject> records = new ArrayList<JSONObject>();

    public void load(){
        // The in-memory list is rebuilt from scratch on each call to load.
        records.clear();
        prefs=context.getSharedPreferences("records", Context.MODE_PRIVATE);
        editor = prefs.edit();
        int version = prefs.getInt("version",0);
        // A missing "version" key reads as 0, which marks a first run. The seeded placeholders are
        // saved and version is set to 1, so later runs take the other branch.
        if(version==0){
            // first run: create five empty placeholder slots with negative ids
            for(int i=1;i<=5;i++){
                JSONObject newJObj = new JSONObject();
                try {
                    newJObj.put("id",(-i));
                    records.add(newJObj);
                    recordSet.add(newJObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            editor.putStringSet("stringset", recordSet);
            editor.putInt("version",1);
            editor.commit();
        }
        else if(version==1){
            // The set from getStringSet is copied before use, since SharedPreferences does not
            // allow that instance to be modified. HashSet order is unspecified, so records are
            // rebuilt in no fixed order, and getSortedRecords restores an order by id. Strings
            // that fail to parse are skipped.
            recordSet = new HashSet<String>(prefs.getStringSet("stringset", recordSet));
            for (Iterator<String> it = recordSet.iterator(); it.hasNext(); ) {
                try {
                    JSONObject tmp = new JSONObject(it.next().toString());
                    records.add(tmp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Orders records by the absolute value of "id", so a placeholder -3 and a filled record 3 rank
     * the same. For ids -5, 2, -1 the result is -1, 2, -5. If reading an id fails, any id not yet
     * read counts as 0.
     */
    public class RecordComparator implements Comparator{
        @Override
        public int compare(Object o1,Object o2){
            JSONObject person1=(JSONObject)o1;
            JSONObject person2=(JSONObject)o2;
            int p1,p2;
            p1=p2=0;
            try {
                p1=person1.getInt("id");
                p2=person2.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(p1<0)
                p1=-p1;
            if(p2<0)
                p2=-p2;
            if(p1<p2)
                return -1;
            else if(p1>p2)
                return 1;
            else
                return 0;
        }
    }

    /**
     * The context is only read by load, so the store cannot read or write preferences until load
     * has been called.
     */
    RecordStore(Context cont){
        this.context = cont;
    }

    /**
     * Returns the first record whose "id" equals id exactly, so a placeholder is found only by its
     * negative id. It returns null when nothing matches, because the loop then ends with idx equal
     * to the list size.
     */
    JSONObject findRecord(int id){
        int idx=0;
        JSONObject ret=new JSONObject();
        for(idx=0;idx<records.size();idx++){
            JSONObject person = records.get(idx);
            try {
                if(person.getInt("id")==id){
                    ret=person;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(idx==records.size())
            return null;
        return ret;
    }

    // returns 1 if no record with id oid (or -oid) was found, otherwise 0
    int replaceRecord(int oid,int id, JSONObject person_tag_a){
        int idx=0;
        for(idx=0;idx<records.size();idx++){
            JSONObject person = records.get(idx);
            try {
                // Matching both signs lets oid 3 fill the placeholder -3 as well as overwrite an
                // existing record 3. The replacement stores oid as its id, id as its type, one tag
                // and count 1. For example, oid 3 and id 7 turn the slot -3 into id 3, type 7.
                if(person.getInt("id")==oid||person.getInt("id")==(-oid)){
                    JSONObject newJObj = new JSONObject();
                    newJObj.put("id", oid);
                    newJObj.put("type",id);
                    newJObj.put("personTagA",person_tag_a);
                    newJObj.put("count",1);
                    records.set(idx,newJObj);
                    // The stored string is found by the old record's id, not the new one, then
                    // removed. The new string is added to a fresh copy of the set, which is then
                    // committed, so the stored set changes along with the list.
                    for (Iterator<String> it = recordSet.iterator(); it.hasNext(); ) {
                        String str = it.next();
                        JSONObject tmp = null;
                        try {
                            tmp = new JSONObject(str);
                            if(tmp.getInt("id")==person.getInt("id")){
                                it.remove();
                                Set<String> set = new HashSet<String>(recordSet);
                                set.add(newJObj.toString());
                                recordSet = set;
                                editor.putStringSet("stringset",recordSet);
                                editor.commit();
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reaching the end of the loop means no slot matched; a match leaves by break with idx
        // below the size.
        if(idx==records.size())
            return 1;
        return 0;
    }

    // returns 1 if no record with id oid (or -oid) was found, otherwise 0
    int replacePairRecord(int oid,int id, JSONObject person_tag_a,JSONObject person_tag_b){
        int idx=0;
        for(idx=0;idx<records.size();idx++){
            JSONObject person = records.get(idx);
            try {
                // Same slot rule as replaceRecord, but the new record holds two tags under
                // personTagA and personTagB with count 2.
                if(person.getInt("id")==oid||person.getInt("id")==(-oid)){
                    JSONObject newJObj = new JSONObject();
                    newJObj.put("id", oid);
                    newJObj.put("type",id);
                    newJObj.put("personTagA",person_tag_a);
                    newJObj.put("personTagB",person_tag_b);
                    newJObj.put("count",2);
                    records.set(idx,newJObj);
                    for (Iterator<String> it = recordSet.iterator(); it.hasNext(); ) {
                        String str = it.next();
                        JSONObject tmp = null;
                        try {
                            tmp = new JSONObject(str);
                            if(tmp.getInt("id")==person.getInt("id")){
                                it.remove();
                                Set<String> set = new HashSet<String>(recordSet);
                                set.add(newJObj.toString());
                                recordSet = set;
                                editor.putStringSet("stringset",recordSet);
                                editor.commit();
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(idx==records.size())
            return 1;
        return 0;
    }

    /**
     * With oid 0 the record is always appended. Otherwise replaceRecord first tries the slot oid
     * or -oid, and a new record is appended only when it reports 1. Appended records take their id
     * from the id argument, not oid: oid 9 with no slot 9 or -9 and id 2 appends a record with id
     * 2 and type 2. Returns -1 on every path.
     */
    int addRecord(int oid,int id, JSONObject person_tag_a){
        if(oid==0){
            try {
                JSONObject newJObj = new JSONObject();
                newJObj.put("id", id);
                newJObj.put("type",id);
                newJObj.put("personTagA",person_tag_a);
                newJObj.put("count",1);
                records.add(newJObj);
                // Copying the set before adding gives putStringSet a new instance rather than the
                // one it already holds.
                Set<String> set = new HashSet<String>(recordSet);
                set.add(newJObj.toString());
                recordSet = set;
                editor.putStringSet("stringset",recordSet);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }
        else{
            if(replaceRecord(oid,id,person_tag_a)==1){
                try {
                    JSONObject newJObj = new JSONObject();
                    newJObj.put("id", id);
                    newJObj.put("type",id);
                    newJObj.put("personTagA",person_tag_a);
                    newJObj.put("count",1);
                    records.add(newJObj);
                    Set<String> set = new HashSet<String>(recordSet);
                    set.add(newJObj.toString());
                    recordSet = set;
                    editor.putStringSet("stringset",recordSet);
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Pair form of addRecord: the same oid rules apply, both tags are stored with count 2, and it
     * also returns -1 on every path.
     */
    int addPairRecord(int oid,int id, JSONObject person_tag_a,JSONObject person_tag_b){
        if(oid==0){
            try {
                JSONObject newJObj = new JSONObject();
                newJObj.put("id", id);
                newJObj.put("type",id);
                newJObj.put("personTagA",person_tag_a);
                newJObj.put("personTagB",person_tag_b);
                newJObj.put("count",2);
                records.add(newJObj);
                Set<String> set = new HashSet<String>(recordSet);
                set.add(newJObj.toString());
                recordSet = set;
                editor.putStringSet("stringset",recordSet);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }
        else{
            if(replacePairRecord(oid,id,person_tag_a,person_tag_b)==1){
                try {
                    JSONObject newJObj = new JSONObject();
                    newJObj.put("id", id);
                    newJObj.put("type", id);
                    newJObj.put("personTagA", person_tag_a);
                    newJObj.put("personTagB", person_tag_b);
                    newJObj.put("count",2);
                    records.add(newJObj);
                    Set<String> set = new HashSet<String>(recordSet);
                    set.add(newJObj.toString());
                    recordSet = set;
                    editor.putStringSet("stringset",recordSet);
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sorts the shared list in place and returns that same list, so changes the caller makes to it
     * change the store's records.
     */
    public List<JSONObject> getSortedRecords(){
        RecordComparator cmp = new RecordComparator();
        Collections.sort(records,cmp);
        return records;
    }
}
