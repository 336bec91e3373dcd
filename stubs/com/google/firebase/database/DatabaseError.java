package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's DatabaseError, handed to onCancelled (which the
 * in-memory database never cancels).
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
