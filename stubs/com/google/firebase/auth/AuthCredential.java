// Stand-in for Firebase Authentication's AuthCredential (com.google.firebase:firebase-auth): a provider's sign-in token.
package com.google.firebase.auth;

public class AuthCredential {
    final String accessToken;

    AuthCredential(String accessToken) {
        this.accessToken = accessToken;
    }
}
