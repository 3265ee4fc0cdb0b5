// Stands in for com.google.firebase.appcheck.AppCheckProviderFactory (Firebase App Check). A small
// replacement written for this project: App Check has no server to attest to here, so a factory
// is only a value that FirebaseAppCheck accepts.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
