// Stand-in for Firebase Installations (Google's servers are not reachable here): generates a
// random auth token, kept until a forced refresh; the Task completes later on the main thread,
// as a server's answer would.
package com.google.firebase.installations;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations sInstance;
    private String token;

    public static FirebaseInstallations getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstallations();
        }
        return sInstance;
    }

    public Task<InstallationTokenResult> getToken(final boolean forceRefresh) {
        final TaskCompletionSource<InstallationTokenResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || forceRefresh) {
                    token = UUID.randomUUID().toString().replace("-", "");
                }
                System.out.println("FirebaseInstallations token " + token);
                source.setResult(new InstallationTokenResult(token));
            }
        });
        return source.getTask();
    }
}
