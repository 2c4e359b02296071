package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Fit's Recording API: keeps the running app's subscriptions, one per data
 * type. A subscription is listed as its data type.
 */
public class RecordingClient {
    private static final Map<Context, Set<DataType>> SUBSCRIPTIONS = new WeakHashMap<>();

    private final Set<DataType> subscriptions;

    RecordingClient(Context context) {
        synchronized (SUBSCRIPTIONS) {
            subscriptions = SUBSCRIPTIONS.computeIfAbsent(context.getApplicationContext(), c -> new LinkedHashSet<>());
        }
    }

    /**
     * Succeeds at once for any data type, with no check of the account's permissions, which Google
     * Fit requires.
     */
    public Task<Void> subscribe(DataType dataType) {
        synchronized (subscriptions) {
            subscriptions.add(dataType);
        }
        return Tasks.forResult(null);
    }

    public Task<List<DataType>> listSubscriptions(DataType dataType) {
        List<DataType> listed = new ArrayList<>();
        synchronized (subscriptions) {
            if (subscriptions.contains(dataType)) {
                listed.add(dataType);
            }
        }
        return Tasks.forResult(listed);
    }

    /** Fails when the data type has no subscription. */
    public Task<Void> unsubscribe(DataType dataType) {
        synchronized (subscriptions) {
            return subscriptions.remove(dataType) ? Tasks.forResult(null)
                    : Tasks.forException(new IllegalStateException("Not subscribed: " + dataType));
        }
    }
}
