package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataReadRequest: aggregates (an input source and the aggregate type it
 * is summed into) over a time range, in buckets of a fixed length.
 */
public final class DataReadRequest {
    private final List<DataSource> aggregatedDataSources = new ArrayList<>();
    private final List<DataType> aggregatedDataTypes = new ArrayList<>();
    private long bucketMillis;
    private long startMillis;
    private long endMillis;

    public List<DataSource> getAggregatedDataSources() {
        return aggregatedDataSources;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataSource input, DataType aggregateType) {
            request.aggregatedDataSources.add(input);
            request.aggregatedDataTypes.add(aggregateType);
            return this;
        }

        /** Reads the input type from every source, as one derived source. */
        public Builder aggregate(DataType inputType, DataType aggregateType) {
            return aggregate(new DataSource.Builder().setDataType(inputType)
                    .setType(DataSource.TYPE_DERIVED).build(), aggregateType);
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            request.bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            // No checks of range or bucketing here, unlike Google Fit, which throws when the range
            // is empty or an aggregate has no bucketing.
            return request;
        }
    }
}
