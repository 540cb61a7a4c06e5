/*
 * Stand-in for the Firebase Auth sign-in service, which is not served here: accounts live in
 * memory for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {
    /** Refuses an empty email or password, as the service's client does. */
    public static AuthCredential getCredential(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new AuthCredential(email, password);
    }
}
