// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth): in-memory accounts of this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    /** Accounts by email, or by "facebook:" + access token. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Creates the account and signs it in; an email already in use, or a password under 6 characters, fails. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return finish(new Exception("The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return finish(new Exception("The given password is too weak: it should be at least 6 characters."));
        }
        accounts.put(email, new FirebaseUser(newUid()));
        passwords.put(email, password);
        return signIn(email);
    }

    /** An unknown email or a wrong password fails. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email)) {
            return finish(new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!passwords.get(email).equals(password)) {
            return finish(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(email);
    }

    /** A Facebook access token maps to one account, created on its first sign-in. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String key = "facebook:" + credential.accessToken;
        if (!accounts.containsKey(key)) {
            accounts.put(key, new FirebaseUser(newUid()));
        }
        return signIn(key);
    }

    private Task<AuthResult> signIn(String key) {
        currentUser = accounts.get(key);
        return finish(null);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /** Completes on the main looper, like the service's callbacks. */
    private static Task<AuthResult> finish(Exception error) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(new AuthResult());
            else source.setException(error);
        });
        return source.getTask();
    }
}
