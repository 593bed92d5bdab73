// Stand-in for Firebase Authentication's FacebookAuthProvider (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
