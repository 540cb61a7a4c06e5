/*
 * Stand-in for the Firebase Auth sign-in service, which is not served here: accounts live in
 * memory for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
