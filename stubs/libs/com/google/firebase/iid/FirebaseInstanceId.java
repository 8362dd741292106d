// Stand-in: com.google.firebase.iid.FirebaseInstanceId (push token source). No push service is
// reachable from this device, so no token has been issued: getToken answers null, as the real
// one does before registration completes.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return null;
    }
}
