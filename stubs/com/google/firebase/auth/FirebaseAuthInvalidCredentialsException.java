/*
 * Stand-in for the Firebase Auth sign-in service, which is not served here: accounts live in
 * memory for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.auth;

/**
 * Extends Exception directly, not FirebaseAuthException as in Firebase.
 */
public class FirebaseAuthInvalidCredentialsException extends Exception {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
