package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Google Fit's DataType: the kinds of data the SDK records and reads, with their fields. */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("step_count_delta", Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("distance_delta", Field.FIELD_DISTANCE);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("calories_expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("activity_segment", Field.FIELD_ACTIVITY);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("aggregate_step_count_delta", Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("aggregate_distance_delta", Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("aggregate_calories_expended", Field.FIELD_CALORIES);
    /**
     * Only the activity field, unlike Google Fit's activity summary, which also has duration and
     * segment count.
     */
    public static final DataType AGGREGATE_ACTIVITY_SUMMARY = new DataType("aggregate_activity_summary", Field.FIELD_ACTIVITY);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
