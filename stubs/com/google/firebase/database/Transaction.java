// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

/** A read-modify-write of one location that no other write can come between (runTransaction). */
public class Transaction {

    /** Told the current data to change, then whether the change was written. */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /** What doTransaction returns: write the changed data, or leave the location as it is. */
    public static class Result {
        /** The data to write, or null for abort. */
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    private Transaction() {}

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }

    public static Result abort() {
        return new Result(null);
    }
}
