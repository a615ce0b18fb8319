/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService, which no registry that
 * this project reaches serves: a plain Service whose onTokenRefresh() the push service (a host, not
 * rebuilt here) calls when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
