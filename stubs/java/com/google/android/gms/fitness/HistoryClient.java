package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's History API (play-services-fitness is not served; on a phone the
 * history is a service of the device). It keeps every inserted point, one history for the running
 * app, and answers aggregate reads by summing the stored points of the input type per bucket.
 */
public class HistoryClient {
    private static final Map<Context, List<DataPoint>> HISTORIES = new WeakHashMap<>();

    private final List<DataPoint> history;

    HistoryClient(Context context) {
        synchronized (HISTORIES) {
            history = HISTORIES.computeIfAbsent(context.getApplicationContext(), c -> new ArrayList<>());
        }
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (history) {
            history.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /**
     * Each bucket of the range gets, per aggregate, a data set of one point spanning the bucket
     * within the range: for each field of the aggregate type, the sum of the stored points of the
     * input type that end inside it.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long bucket = request.getBucketDuration(TimeUnit.MILLISECONDS);
        long size = bucket > 0 ? bucket : end - start;
        List<Bucket> buckets = new ArrayList<>();
        for (long from = start; from < end; from += size) {
            long to = Math.min(from + size, end);
            List<DataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < request.getAggregatedDataSources().size(); i++) {
                dataSets.add(aggregate(request.getAggregatedDataSources().get(i),
                        request.getAggregatedDataTypes().get(i), from, to));
            }
            buckets.add(new Bucket(dataSets));
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }

    private DataSet aggregate(DataSource input, DataType aggregateType, long from, long to) {
        DataPoint.Builder point = DataPoint.builder(aggregateType, input)
                .setTimeInterval(from, to, TimeUnit.MILLISECONDS);
        for (Field field : aggregateType.getFields()) {
            double sum = 0;
            synchronized (history) {
                for (DataPoint stored : history) {
                    long storedEnd = stored.getEndTime(TimeUnit.MILLISECONDS);
                    // Points are matched by data type only, so every stored source counts.
                    if (stored.getDataType() == input.getDataType() && storedEnd > from && storedEnd <= to) {
                        sum += stored.getValue(field).asFloat();
                    }
                }
            }
            // A bucket with no matching points still gets a point of 0 here, where Google Fit
            // gives a data set with no points.
            point.setField(field, (float) sum);
        }
        return DataSet.builder(input).add(point.build()).build();
    }
}
