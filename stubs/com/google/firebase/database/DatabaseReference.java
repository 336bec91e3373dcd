package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree.
 * Writes apply at once; the returned tasks are already complete.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, Collections.unmodifiableList(path), null, 0);
    }

    /**
     * Path characters are not checked, unlike Firebase, which rejects '.', '#', '$', '[' and ']'.
     */
    public DatabaseReference child(String subPath) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : subPath.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; keys sort in the order push made them. */
    public DatabaseReference push() {
        return child(database.newKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Maps, lists, strings, numbers, booleans and beans; null removes. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
