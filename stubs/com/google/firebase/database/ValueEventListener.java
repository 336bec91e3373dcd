package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's ValueEventListener: gets the value at a path now and
 * after every change under it. onCancelled is never called by the in-memory database.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
