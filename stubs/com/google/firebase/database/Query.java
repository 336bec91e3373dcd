package com.google.firebase.database;

import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's Query: the children of a path, ordered by one child
 * value (orderByChild) and cut to the last n (limitToLast), watched by child listeners.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, limit);
    }

    public Query limitToLast(int n) {
        // Any n is taken and a second call replaces the first; Firebase throws for both.
        return new Query(database, path, orderBy, n);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    /** Removes the listener from every reference and query on this path. */
    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
