package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's GenericTypeIndicator: subclassed anonymously so that
 * DataSnapshot.getValue can read the type argument, e.g. List&lt;String&gt;.
 */
public abstract class GenericTypeIndicator<T> {
}
