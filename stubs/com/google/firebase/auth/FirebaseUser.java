/*
 * Stand-in for the Firebase Auth sign-in service, which is not served here: accounts live in
 * memory for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!auth.passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("The user account has been deleted."));
        }
        if (!email.equals(credential.email) || !auth.passwords.get(email).equals(credential.password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return Tasks.forResult(null);
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        // Always succeeds here; Firebase may refuse without a recent sign-in.
        auth.passwords.remove(email);
        if (auth.currentUser == this) {
            auth.currentUser = null;
        }
        return Tasks.forResult(null);
    }
}
