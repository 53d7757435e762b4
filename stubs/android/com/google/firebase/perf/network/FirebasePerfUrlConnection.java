// Stand-in for Firebase Performance Monitoring's URL connection wrapper (its service can't be
// reached here): measures nothing and gives back the connection it gets.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
