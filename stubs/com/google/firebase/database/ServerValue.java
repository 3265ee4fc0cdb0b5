// Small in-process stand-in for Firebase Realtime Database, written for the HeShe project (not Firebase's code).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Placeholder values filled in when written; TIMESTAMP becomes System.currentTimeMillis(). */
public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}
}
