// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

/** The data a transaction reads and changes, as plain Java (see DataSnapshot.getValue()). */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the data (null deletes it); written only if doTransaction returns success. */
    public void setValue(Object value) {
        this.value = value;
    }
}
