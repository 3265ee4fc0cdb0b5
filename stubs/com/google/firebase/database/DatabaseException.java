// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

/** Thrown for invalid paths or values, and by DatabaseError.toException(). */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
