/*
 * Receives Firebase token refreshes, fetches the current token and passes it to
 * sendRegistrationToServer, which only logs it.
 */
package nordarex.com;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService{
    private static final String TAG = "FirebaseIdService";

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refresh token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }
    private void sendRegistrationToServer(String token) {
        //TODO Implement this method to send token to your app server.
        Log.d(TAG, "Some: " + token);

    }
}
