// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth): the result of a sign-in.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
