package com.google.android.gms.fitness.data;

/** Stand-in for Google Fit's Value: one field's number in a data point. */
public final class Value {
    private final double value;

    Value(double value) {
        this.value = value;
    }

    public int asInt() {
        // Truncates any value; Google Fit throws for a non-int field.
        return (int) value;
    }

    public float asFloat() {
        return (float) value;
    }
}
