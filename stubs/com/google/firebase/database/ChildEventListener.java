package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's ChildEventListener: the callbacks a child listener
 * gets for the children of a reference or query window. onChildMoved and onCancelled are never
 * called by the in-memory database.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
