package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for Google Fit's entry point: the clients of the running app's history and recordings. */
public final class Fitness {
    private Fitness() {
    }

    /**
     * The account is ignored here, unlike Google Fit's clients.
     */
    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return new RecordingClient(context);
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context);
    }
}
