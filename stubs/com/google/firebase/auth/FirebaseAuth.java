/*
 * Stand-in for the Firebase Auth sign-in service, which is not served here: accounts live in
 * memory for the life of the process. Tasks are the served gms Tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Password of each registered email. */
    final Map<String, String> passwords = new HashMap<>();
    FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // An empty email gives a failed task here, whereas Firebase throws at once.
        if (badlyFormatted(email)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        }
        // Any password is accepted here; Firebase refuses one under six characters.
        passwords.put(email, password);
        return signedIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (badlyFormatted(email)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record for this email."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signedIn(email);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record for this email."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    /** An address with white space, or not of the form name@domain, is refused as the service does. */
    private static boolean badlyFormatted(String email) {
        return !email.matches("[^\\s@]+@[^\\s@]+");
    }

    private Task<AuthResult> signedIn(String email) {
        currentUser = new FirebaseUser(this, email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
