// Stands in for com.google.firebase.auth.AuthResult (Firebase Authentication). A small replacement
// written for this project: the result of a successful sign-in or account creation; the app
// reads the user from FirebaseAuth.getCurrentUser instead.
package com.google.firebase.auth;

public interface AuthResult {
}
