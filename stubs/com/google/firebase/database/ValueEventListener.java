// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

/** Receives the data at a location (or query); called on the main looper. */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
