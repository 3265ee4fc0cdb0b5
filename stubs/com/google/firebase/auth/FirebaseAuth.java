// Stands in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication). A small
// replacement written for this project: email/password accounts live in this process's memory
// (gone when the process ends). Every call completes its Task at once through
// TaskCompletionSource, so listeners run on the main thread as with Firebase.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Accounts sit in two maps keyed by lower-cased email, and each call completes its task before
 * returning; failures are plain Exceptions, unlike Firebase, which uses typed ones such as
 * FirebaseAuthUserCollisionException.
 */
public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in. */
    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        // No email format or password strength check is made here, unlike Firebase, which rejects
        // a password under six characters with FirebaseAuthWeakPasswordException.
        String key = normalize(email);
        synchronized (this) {
            if (users.containsKey(key)) {
                return failed("The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(newUid(), key);
            users.put(key, user);
            passwords.put(key, password);
            currentUser = user;
            return succeeded();
        }
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String key = normalize(email);
        synchronized (this) {
            FirebaseUser user = users.get(key);
            if (user == null) {
                return failed("There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            if (!password.equals(passwords.get(key))) {
                return failed("The password is invalid or the user does not have a password.");
            }
            currentUser = user;
            return succeeded();
        }
    }

    /** No mail leaves this process; the task only reports whether the account exists. */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        String key = normalize(email);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            if (!users.containsKey(key)) {
                source.setException(new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
            } else {
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String normalize(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }

    private static Task<AuthResult> succeeded() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
        });
        return source.getTask();
    }
}
