package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataPoint: field values over a time interval. An aggregated point has
 * the aggregate's type and keeps the source it was read from as its original data source.
 */
public final class DataPoint {
    private final DataType dataType;
    private final DataSource originalDataSource;
    private final Map<Field, Double> values = new HashMap<>();
    private long endNanos;

    private DataPoint(DataType dataType, DataSource originalDataSource) {
        this.dataType = dataType;
        this.originalDataSource = originalDataSource;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(new DataPoint(dataSource.getDataType(), dataSource));
    }

    /** The point of an aggregate read: of the aggregate type, read from the given source. */
    public static Builder builder(DataType aggregateType, DataSource originalDataSource) {
        return new Builder(new DataPoint(aggregateType, originalDataSource));
    }

    public DataType getDataType() {
        return dataType;
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    /** A field the point has no value for reads as 0. */
    public Value getValue(Field field) {
        return new Value(values.getOrDefault(field, 0d));
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public static final class Builder {
        private final DataPoint point;

        private Builder(DataPoint point) {
            this.point = point;
        }

        public Builder setField(Field field, int value) {
            point.values.put(field, (double) value);
            return this;
        }

        public Builder setField(Field field, float value) {
            point.values.put(field, (double) value);
            return this;
        }

        /** The history places a point by its end. */
        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            // The start time is dropped and only the end is kept, unlike Google Fit's DataPoint,
            // which keeps both.
            point.endNanos = unit.toNanos(endTime);
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}
