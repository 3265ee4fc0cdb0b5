// Stands in for com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
// (Firebase App Check with Play Integrity). A small replacement written for this project: there is
// no Play Integrity service here, so the factory is a plain marker object.
package com.google.firebase.appcheck.playintegrity;

import androidx.annotation.NonNull;

import com.google.firebase.appcheck.AppCheckProviderFactory;

public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {
    private static final PlayIntegrityAppCheckProviderFactory INSTANCE = new PlayIntegrityAppCheckProviderFactory();

    private PlayIntegrityAppCheckProviderFactory() {
    }

    @NonNull
    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }
}
