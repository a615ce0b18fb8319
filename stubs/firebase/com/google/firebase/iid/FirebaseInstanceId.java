/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId, which no registry that this
 * project reaches serves. Only what the app calls: getInstance() and getToken(), which gives one
 * token made for this process (the real one comes from Google's push service, a sign-in host that
 * is not rebuilt here).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
