package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Fit's FitnessOptions: the data types an app asks to read, as the OAuth
 * scopes that the real GoogleSignIn checks and asks consent for.
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    private static final String ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
    private static final String LOCATION_READ = "https://www.googleapis.com/auth/fitness.location.read";

    private final Set<Scope> scopes = new LinkedHashSet<>();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final FitnessOptions options = new FitnessOptions();

        /** Distance is location data; steps, calories and activities are activity data. */
        public Builder addDataType(DataType dataType, int access) {
            boolean location = dataType == DataType.TYPE_DISTANCE_DELTA || dataType == DataType.AGGREGATE_DISTANCE_DELTA;
            options.scopes.add(new Scope(location ? LOCATION_READ : ACTIVITY_READ));
            return this;
        }

        public FitnessOptions build() {
            return options;
        }
    }
}
